/*
 * Asks the content provider for a content URL's display name and MIME type. ContentFile then tells
 * a .yla landscape or an image by them.
 */
package content

import android.net.Uri
import android.provider.OpenableColumns
import platform.Platform

class ContentFile(val name: String?, val mimeType: String?) {
    fun isLandscape(): Boolean = name?.endsWith(".yla", ignoreCase = true) == true

    fun isImage(): Boolean = mimeType?.startsWith("image/") == true
}

object ContentFiles {
    /** Name and type of a content: URL; null when the provider can't be asked. */
    fun inspect(url: String): ContentFile? {
        val uri = Uri.parse(url)
        val resolver = Platform.getContext().contentResolver
        // A query that throws gives null, the same as a null cursor.
        val cursor = try {
            resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
        } catch (e: Exception) {
            null
        } ?: return null
        cursor.use {
            // An empty result gives null. use closes the cursor on every path.
            if (!it.moveToFirst()) {
                return null
            }
            return ContentFile(it.getString(0), resolver.getType(uri))
        }
    }
}
