package rs.core.event

open class Event {
    /**
     * Set by a listener that has handled the event.
     */
    var consumed = false
}
