{"status": "OK"}
