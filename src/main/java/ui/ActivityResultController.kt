package ui

import android.app.Activity
import android.app.Fragment
import android.content.Intent
import rs.core.event.EventListener
import rs.core.event.Signal

/**
 * Starts activities from a fragment and routes their results: a request code registered here goes
 * to its listener; an activity opened with [start] goes to the one-shot [onResult] listeners.
 */
class ActivityResultController {
    class Result(val resultCode: Int, val data: Intent?, val args: Array<Any>) {
        val isOk: Boolean
            get() = resultCode == Activity.RESULT_OK
    }

    val onResult = Signal<Result>()
    private val handlers = HashMap<Int, EventListener<Result>>()

    /** One listener per code; registering a code again replaces it. */
    fun register(requestCode: Int, listener: EventListener<Result>) {
        handlers[requestCode] = listener
    }

    /** Throws ActivityNotFoundException when nothing takes the intent. */
    fun start(fragment: Fragment, intent: Intent) {
        fragment.startActivityForResult(intent, START_CODE)
    }

    fun startForResult(requestCode: Int, fragment: Fragment, intent: Intent) {
        fragment.startActivityForResult(intent, requestCode)
    }

    fun handle(requestCode: Int, resultCode: Int, data: Intent?, args: Array<Any>): Boolean {
        val handler = handlers[requestCode]
        if (handler != null) {
            handler.onEvent(Result(resultCode, data, args))
            return true
        }
        if (requestCode == START_CODE) {
            onResult.dispatch(Result(resultCode, data, args))
            return true
        }
        return false
    }

    fun dispose() {
        handlers.clear()
        onResult.removeAll()
    }

    companion object {
        /** The code of [start]: outside the codes callers register (2..26). */
        const val START_CODE = 100
    }
}
