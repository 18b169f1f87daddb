package yo.lib.mp.model.storage

import android.content.Context
import android.content.Intent
import android.net.Uri
import platform.Platform

/** The app's storage places; the landscapes folder is reached through [yo.lib.mp.model.landscapeStorage]. */
object YoStorage {
    internal val landscapes = LandscapeStorage()
}

/**
 * The folder the user picked for landscape files (storage access framework). The choice is kept
 * in preferences; the folder is available while the app still holds its persisted permission.
 */
class LandscapeStorage internal constructor() {
    private val preferences
        get() = Platform.getContext().getSharedPreferences("storage", Context.MODE_PRIVATE)

    val folderUri: Uri?
        get() = preferences.getString(KEY_FOLDER, null)?.let { Uri.parse(it) }

    val isInitialized: Boolean
        get() = folderUri != null

    val isStorageDirAvailable: Boolean
        get() {
            val folder = folderUri ?: return false
            return Platform.getContext().contentResolver.persistedUriPermissions.any { it.uri == folder && it.isWritePermission }
        }

    fun setStorageFolder(uri: Uri) {
        val flags = Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
        Platform.getContext().contentResolver.takePersistableUriPermission(uri, flags)
        preferences.edit().putString(KEY_FOLDER, uri.toString()).apply()
    }

    fun forgetCurrentStorageFolder() {
        preferences.edit().remove(KEY_FOLDER).apply()
    }

    private companion object {
        const val KEY_FOLDER = "landscape_folder"
    }
}
