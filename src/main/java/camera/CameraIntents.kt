package camera

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore

object CameraIntents {
    /** The camera writes its photo to [output]; null when no camera app takes the intent. */
    fun create(activity: Activity, output: Uri): Intent? {
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        intent.putExtra(MediaStore.EXTRA_OUTPUT, output)
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        return if (intent.resolveActivity(activity.packageManager) != null) intent else null
    }
}
