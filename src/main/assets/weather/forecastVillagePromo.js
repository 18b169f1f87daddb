{
  "intervals": [
    {"startTime": 0, "sky": "clear", "precipitation": {"mode": "no", "probability": 0}},
    {"startTime": 21600000, "sky": "partlyCloudy", "precipitation": {"mode": "no", "probability": 0.1}},
    {"startTime": 43200000, "sky": "mostlyCloudy", "precipitation": {"mode": "rain", "probability": 0.4, "intensity": "light"}},
    {"startTime": 64800000, "sky": "clear", "precipitation": {"mode": "no", "probability": 0}}
  ]
}
