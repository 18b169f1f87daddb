// Stand-in for androidx.core.view.ViewCompat (androidx.core is not served): the insets listener
// over the framework's View.setOnApplyWindowInsetsListener.
package androidx.core.view

import android.view.View

fun interface OnApplyWindowInsetsListener {
    fun onApplyWindowInsets(view: View, insets: WindowInsetsCompat): WindowInsetsCompat
}

object ViewCompat {
    fun setOnApplyWindowInsetsListener(view: View, listener: OnApplyWindowInsetsListener) {
        view.setOnApplyWindowInsetsListener { v, insets ->
            listener.onApplyWindowInsets(v, WindowInsetsCompat(insets)).toWindowInsets()
        }
    }
}
