/*
 * Copies each regular file in the app's private landscapes folder into the folder the user picked,
 * deleting each original after its copy. The task fails when no folder is chosen or any step
 * throws. isRequired tells whether such files remain.
 */
package migration

import android.provider.DocumentsContract
import platform.Platform
import rs.core.RsError
import rs.core.task.Task
import yo.lib.mp.model.landscapeStorage
import yo.lib.mp.model.storage.YoStorage
import java.io.File

/**
 * Moves landscape files from the app's old private folder ("landscapes" under its files) into the
 * landscapes folder the user picked.
 */
class LandscapeMigrationTask : Task() {
    override fun doStart() {
        val folder = YoStorage.landscapeStorage.folderUri
        if (folder == null) {
            errorFinish(RsError("No landscapes folder"))
            return
        }
        val resolver = Platform.getContext().contentResolver
        // The stored URI names a tree; createDocument needs the document URI of the tree's root.
        val parent = DocumentsContract.buildDocumentUriUsingTree(folder, DocumentsContract.getTreeDocumentId(folder))
        try {
            for (file in legacyFiles()) {
                val target = DocumentsContract.createDocument(resolver, parent, "application/octet-stream", file.name)
                    ?: throw IllegalStateException("Can't create " + file.name)
                checkNotNull(resolver.openOutputStream(target)).use { output -> file.inputStream().use { it.copyTo(output) } }
                // The source is deleted only after both streams have closed, so a failed copy
                // keeps it; files moved before a failure stay moved.
                file.delete()
            }
        } catch (e: Exception) {
            errorFinish(RsError("Landscape migration failed: " + e.message))
            return
        }
        done()
    }

    companion object {
        private fun legacyFiles(): List<File> {
            val dir = File(Platform.getContext().filesDir, "landscapes")
            // A missing folder makes listFiles return null, which gives an empty list, so
            // isRequired returns false.
            return dir.listFiles()?.filter { it.isFile } ?: emptyList()
        }

        fun isRequired(): Boolean = legacyFiles().isNotEmpty()
    }
}
