/*
 * Routes permission requests through a fragment and matches each answer back to its caller by
 * request code. request stores the callback before asking, so the answer can find it.
 * onRequestPermissionsResult removes it, so each callback runs at most once.
 */
package permissions

import android.app.Fragment
import compat.PermissionCallback

/** Asks for permissions through the fragment and hands each answer to the caller's callback. */
class PermissionUiController(private val fragment: Fragment) {
    private val callbacks = HashMap<Int, PermissionCallback>()

    val activity
        get() = fragment.activity

    fun request(requestCode: Int, permissions: Array<String>, callback: PermissionCallback) {
        // A second request with the same code replaces the earlier callback, which then never
        // hears its answer.
        callbacks[requestCode] = callback
        fragment.requestPermissions(permissions, requestCode)
    }

    fun isOwnRequest(requestCode: Int): Boolean = callbacks.containsKey(requestCode)

    fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        val callback = callbacks.remove(requestCode) ?: return
        callback.onResult(grantResults)
    }

    fun dispose() {
        callbacks.clear()
    }
}
