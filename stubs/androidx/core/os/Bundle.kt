// Stand-in for androidx.core.os.bundleOf (androidx.core is not served): a Bundle from string keys.
package androidx.core.os

import android.os.Bundle

fun bundleOf(vararg pairs: Pair<String, Any?>): Bundle {
    val bundle = Bundle()
    for ((key, value) in pairs) {
        when (value) {
            null -> bundle.putString(key, null)
            is String -> bundle.putString(key, value)
            is Int -> bundle.putInt(key, value)
            else -> throw IllegalArgumentException("Unsupported bundle value for key \"$key\"")
        }
    }
    return bundle
}
