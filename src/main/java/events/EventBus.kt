package events

import android.os.Handler
import android.os.Looper
import app.character.ActorCommands

/**
 * Named events between the village's scripts. dispatch delivers at once to the listeners of the
 * event's name; post may delay delivery (run on the main looper) and keeps sticky events for
 * later subscribers until they are removed.
 */
class EventBus {
    /** target: the script that sent the event (sender), if any. */
    class Event(
        val name: String,
        val target: ActorCommands?,
        val value: Int = 0,
        val sticky: Boolean = false,
        val payload: Any? = null
    ) {
        val type: String get() = name
        val sender: ActorCommands? get() = target
        val actor: ActorCommands? get() = target
        fun type(): String = name
        @JvmName("typeOf") fun getType(): String = name
    }

    interface EventListener {
        fun onEvent(event: Any?)
    }

    private val listeners = mutableMapOf<String, MutableList<EventListener>>()
    private val stickyEvents = mutableMapOf<String, Event>()
    private val pending = mutableMapOf<String, MutableList<Runnable>>()
    private val handler by lazy { Handler(Looper.getMainLooper()) }

    fun subscribe(name: String, listener: EventListener) {
        val list = listeners.getOrPut(name) { mutableListOf() }
        if (listener in list) return
        list.add(listener)
        stickyEvents[name]?.let { listener.onEvent(it) }
    }

    fun addListener(name: String, listener: EventListener) = subscribe(name, listener)

    fun listen(name: String, listener: EventListener) = subscribe(name, listener)

    /** Removes the listener from every name. */
    fun unsubscribe(listener: EventListener) {
        for (list in listeners.values) list.remove(listener)
    }

    fun removeListener(listener: EventListener) = unsubscribe(listener)

    fun unregister(listener: EventListener) = unsubscribe(listener)

    fun dispatch(event: Event) {
        if (event.sticky) stickyEvents[event.name] = event
        val list = listeners[event.name] ?: return
        for (listener in list.toList()) {
            if (listener in list) listener.onEvent(event)
        }
    }

    /** Dispatches now, or after delayMs on the main looper. */
    fun post(event: Event, delayMs: Long = 0) {
        if (delayMs <= 0) {
            dispatch(event)
            return
        }
        val runs = pending.getOrPut(event.name) { mutableListOf() }
        val run = object : Runnable {
            override fun run() {
                runs.remove(this)
                if (runs.isEmpty()) pending.remove(event.name)
                dispatch(event)
            }
        }
        runs.add(run)
        handler.postDelayed(run, delayMs)
    }

    /** True while a delayed post of this name is waiting. */
    fun contains(name: String): Boolean = pending[name]?.isNotEmpty() == true

    /** Drops the waiting delayed posts of this name. */
    fun cancel(name: String) {
        pending.remove(name)?.forEach { handler.removeCallbacks(it) }
    }

    /** Drops the sticky event of this name. */
    fun remove(name: String) {
        stickyEvents.remove(name)
    }

    /** Drops every waiting delayed post. */
    fun stopAll() {
        for (name in pending.keys.toList()) cancel(name)
    }

    /** Drops listeners, waiting posts and sticky events. */
    fun clear() {
        stopAll()
        listeners.clear()
        stickyEvents.clear()
    }
}
