package app.grandpa

/** What an activity started with a callback hands back when it finishes: the activity itself. */
class ActivityResult(val activity: GrandpaScene)
