{
  "startTime": 0,
  "sky": "clear",
  "precipitation": {"mode": "no", "probability": 0}
}
