package rs.core.event

/**
 * A signal without a payload: dispatch() calls every listener added with onComplete.
 */
class EventDispatcher {
    private val listeners = ArrayList<() -> Unit>()

    fun onComplete(listener: () -> Unit) {
        listeners.add(listener)
    }

    fun clearListeners() {
        listeners.clear()
    }

    fun dispatch() {
        for (listener in listeners.toList()) {
            listener()
        }
    }
}
