// Stand-in for androidx.core.view.WindowInsetsControllerCompat (androidx.core is not served):
// forwards to the window's own android.view.WindowInsetsController (API 30).
package androidx.core.view

import android.view.View
import android.view.Window

class WindowInsetsControllerCompat(private val window: Window, view: View) {
    fun hide(types: Int) {
        window.insetsController?.hide(types)
    }

    fun setSystemBarsBehavior(behavior: Int) {
        window.insetsController?.systemBarsBehavior = behavior
    }
}
