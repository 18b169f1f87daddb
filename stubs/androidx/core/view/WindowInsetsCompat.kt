// Stand-in for androidx.core.view.WindowInsetsCompat (androidx.core is not served): a wrapper of
// the framework's android.view.WindowInsets (API 30 insets types).
package androidx.core.view

import android.graphics.Insets
import android.view.WindowInsets

class WindowInsetsCompat(private val insets: WindowInsets) {
    fun getInsets(typeMask: Int): Insets = insets.getInsets(typeMask)

    fun toWindowInsets(): WindowInsets = insets

    object Type {
        fun statusBars(): Int = WindowInsets.Type.statusBars()

        fun navigationBars(): Int = WindowInsets.Type.navigationBars()

        fun displayCutout(): Int = WindowInsets.Type.displayCutout()
    }
}
