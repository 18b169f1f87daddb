package rs.core.file

import java.io.File

/** A file of the device's storage, by path. */
class LocalFile(path: String) {
    private val file = File(path)

    fun exists(): Boolean = file.exists()
}
