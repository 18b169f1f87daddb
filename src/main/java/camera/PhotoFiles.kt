package camera

import android.content.Context
import android.net.Uri
import java.io.File

object PhotoFiles {
    /** A new file under the cache for the camera to fill; null when the folder can't be made. */
    fun createTempUri(context: Context): Uri? {
        val dir = File(context.cacheDir, "photos")
        if (!dir.isDirectory && !dir.mkdirs()) {
            return null
        }
        return Uri.fromFile(File(dir, "photo_" + System.currentTimeMillis() + ".jpg"))
    }
}
