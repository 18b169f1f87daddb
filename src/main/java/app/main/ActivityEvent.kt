package app.main

/** The host activity came back from the background; the window re-reads its data. */
class ActivityEvent
