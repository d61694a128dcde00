{ "status": "ERROR" }
