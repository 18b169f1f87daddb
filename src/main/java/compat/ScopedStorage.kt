package compat

import android.os.Build

/** From Android 10 the landscapes folder is picked by the user through the storage access framework. */
object ScopedStorage {
    fun isEnabled(): Boolean = Build.VERSION.SDK_INT >= 29
}
