/*
 * Lists the fine and coarse location permissions, to ask for both together.
 */
package util

import android.Manifest

object LocationPermissions {
    fun get(): Array<String> = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
}
