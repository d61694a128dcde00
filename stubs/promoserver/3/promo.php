{
    "status": "OK",
    "basepath": "VAR_SERVER/3/promo/",
    "image": "promo-portrait.png",
    "image-landscape": "promo-landscape.png",
    "pic_time": 1700000000,
    "url": "market://search?q=pub:Telvator"
}
