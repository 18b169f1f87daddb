package platform

import android.widget.Toast

object Toasts {
    /** A toast shown for [lengthMs] milliseconds gets the nearest Android duration. */
    fun duration(lengthMs: Int): Int = if (lengthMs > 2000) Toast.LENGTH_LONG else Toast.LENGTH_SHORT
}
