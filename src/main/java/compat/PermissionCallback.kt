/*
 * A callback that is given the grant results of a permission request.
 */
package compat

interface PermissionCallback {
    fun onResult(grantResults: IntArray)
}
