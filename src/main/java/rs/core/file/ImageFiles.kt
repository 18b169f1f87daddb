/*
 * Tells whether content is an image, either by its MIME type or by the file extension of its URI.
 */
package rs.core.file

import android.net.Uri

object ImageFiles {
    private val extensions = setOf("jpg", "jpeg", "png", "webp", "gif", "bmp", "heic")

    /**
     * A null type counts as not an image.
     */
    fun isImageMimeType(mimeType: String?): Boolean = mimeType?.startsWith("image/") == true

    /** By the file name's extension. */
    fun isImageUri(uri: Uri): Boolean {
        val name = uri.lastPathSegment ?: return false
        // The match ignores case, so "IMG.JPG" matches; a name without a dot has no extension and
        // fails.
        return name.substringAfterLast('.', "").lowercase() in extensions
    }
}
