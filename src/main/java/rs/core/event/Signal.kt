package rs.core.event

/**
 * Listeners are called in the order they were added. A listener is an EventListener, a (T) -> Unit
 * function or a () -> Unit function; remove finds it by equals, so an equal bound reference
 * (::onChange) removes the one added earlier. Listeners may add or remove listeners while a
 * dispatch runs: one removed before its turn is not called, one added joins the next dispatch.
 *
 * The () -> Unit forms take a type variable bounded by () -> Unit, so a lambda literal still goes
 * to the (T) -> Unit form and only a value of type () -> Unit picks them.
 */
open class Signal<T> {
    private val entries = ArrayList<Any>()

    fun add(listener: EventListener<in T>) {
        entries.add(listener)
    }

    fun add(callback: (T) -> Unit) {
        entries.add(callback)
    }

    fun subscribe(listener: EventListener<in T>) {
        add(listener)
    }

    fun subscribe(callback: (T) -> Unit) {
        add(callback)
    }

    fun listen(callback: (T) -> Unit) {
        add(callback)
    }

    fun addCallback(callback: (T) -> Unit) {
        add(callback)
    }

    fun <F : () -> Unit> addCallback(callback: F) {
        entries.add(NoArg(callback))
    }

    /**
     * The callback is removed before it is called, on the first dispatch after this.
     */
    fun once(callback: (T) -> Unit) {
        entries.add(Once(callback))
    }

    fun <F : () -> Unit> once(callback: F) {
        entries.add(Once(NoArg(callback)))
    }

    fun remove(listener: EventListener<in T>) {
        removeEntry(listener)
    }

    fun remove(callback: (T) -> Unit) {
        removeEntry(callback)
    }

    fun <F : () -> Unit> remove(callback: F) {
        removeEntry(NoArg(callback))
    }

    fun removeCallback(callback: (T) -> Unit) {
        removeEntry(callback)
    }

    fun removeAll() {
        entries.clear()
    }

    fun dispatch(value: T) {
        for (entry in entries.toTypedArray()) {
            val index = entries.indexOfFirst { it === entry }
            if (index == -1) {
                continue
            }
            var listener = entry
            if (listener is Once) {
                entries.removeAt(index)
                listener = listener.target
            }
            call(listener, value)
        }
    }

    /**
     * For a Signal<Unit>.
     */
    @Suppress("UNCHECKED_CAST")
    fun dispatch() {
        dispatch(Unit as T)
    }

    @Suppress("UNCHECKED_CAST")
    private fun call(listener: Any, value: T) {
        when (listener) {
            is EventListener<*> -> (listener as EventListener<T>).onEvent(value)
            is NoArg -> listener.callback()
            else -> (listener as (T) -> Unit)(value)
        }
    }

    private fun removeEntry(listener: Any) {
        val index = entries.indexOfFirst { it == listener || it is Once && it.target == listener }
        if (index != -1) {
            entries.removeAt(index)
        }
    }

    private data class NoArg(val callback: () -> Unit)

    private class Once(val target: Any)
}
