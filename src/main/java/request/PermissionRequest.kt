package request

/** A panel asks for permissions and hears the grant results. */
class PermissionRequest(private val callback: (IntArray) -> Unit) {
    fun onResult(grantResults: IntArray) {
        callback(grantResults)
    }
}
