/*
 * Thin wrappers over android.util.Log at the debug, info, warning and error levels. log and
 * warning use the fixed tag, the others take the caller's tag, and logFormat applies String.format
 * first.
 */
package logging

import android.util.Log

/** App log over android.util.Log. */
object Logger {
    private const val TAG = "yo"

    fun log(message: String) {
        Log.d(TAG, message)
    }

    fun logFormat(tag: String, format: String, vararg args: Any?) {
        Log.d(tag, format.format(*args))
    }

    fun debug(tag: String, message: String) {
        Log.d(tag, message)
    }

    fun info(tag: String, message: String) {
        Log.i(tag, message)
    }

    fun warning(message: String) {
        Log.w(TAG, message)
    }

    fun error(tag: String, message: String) {
        Log.e(tag, message)
    }
}
