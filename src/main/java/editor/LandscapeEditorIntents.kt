package editor

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle

object LandscapeEditorIntents {
    /** Opens the landscape editor on the landscape [uri]; [args] tells it what to show. */
    fun create(context: Context, uri: Uri, args: Bundle): Intent {
        val intent = Intent(context, LandscapeEditorActivity::class.java)
        intent.data = uri
        intent.putExtras(args)
        return intent
    }
}
