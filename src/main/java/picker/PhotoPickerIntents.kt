/*
 * Builds an intent that lets the user pick any image that can be opened as a content stream.
 */
package picker

import android.content.Intent

object PhotoPickerIntents {
    fun create(): Intent {
        val intent = Intent(Intent.ACTION_GET_CONTENT)
        intent.type = "image/*"
        intent.addCategory(Intent.CATEGORY_OPENABLE)
        return intent
    }
}
