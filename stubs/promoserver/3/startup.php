{
    "package_version": "1",
    "icon_url": "VAR_SERVER/packages/bfgads_bundlepackage.zip?package=icons",
    "ad_url": "VAR_SERVER/packages/bfgads_bundlepackage.zip?package=ads",
    "prompts": [
        {
            "messageId": 1,
            "modifiedDateTime": "2025-06-01 12:00:00",
            "showOncePerUser": true,
            "title": "New from Telvator",
            "message": "Seasons 2 is out now. Take a look?",
            "cancelButtonTitle": "Later",
            "otherButtonTitle": { "Show me": { "link": "market://details?id=com.telvator.seas2googfull", "linkType": "external" } }
        }
    ],
    "weekly_specials": {
        "default": {
            "icon": "icon_deal.png",
            "url": "market://details?id=com.telvator.seas2googfull",
            "title": "Deal of the week",
            "gametitle": "Seasons 2",
            "description": "The second season, with new islands to explore.",
            "savings": 50,
            "start": "2025-01-01 00:00:00",
            "end": "2030-12-31 23:59:59"
        }
    },
    "review_url": "market://details?id=com.telvator.seas1googfull",
    "rating_url": "market://details?id=com.telvator.seas1googfull",
    "newsletter": { "newsletter_subscribed": "false", "MID": "1001" },
    "allowed_ad_types": ["bfg"],
    "dashboard_active": 1,
    "dashboard_display_type": "paid"
}
