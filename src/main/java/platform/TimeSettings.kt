package platform

/** Timing scale of the timed steps (debug slow motion): their waits are multiplied, their rates divided by it. */
object TimeSettings {
    var scale = 1f
}
