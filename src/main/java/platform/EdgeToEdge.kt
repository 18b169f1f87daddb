package platform

import android.content.Context
import android.os.Build

/** Drawing under the system bars, with insets from the API 30 insets types. */
object EdgeToEdge {
    fun isSupported(context: Context): Boolean = Build.VERSION.SDK_INT >= 30
}
