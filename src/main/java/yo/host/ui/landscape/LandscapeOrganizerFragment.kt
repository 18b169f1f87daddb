package yo.host.ui.landscape

import android.app.Fragment
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.main.MainFragment
import editor.LandscapeEditorIntents

/** The landscape organizer panel. */
class LandscapeOrganizerFragment : Fragment() {
    var refreshCount = 0
        private set

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return TextView(inflater.context)
    }

    fun refresh() {
        refreshCount++
    }

    companion object {
        /** Opens the editor on [landscapeUri]; its result comes back to [fragment] under [requestCode]. */
        fun openLandscapeEditor(fragment: Fragment, landscapeUri: Uri, requestCode: Int, args: Bundle) {
            val intent = LandscapeEditorIntents.create(fragment.activity, landscapeUri, args)
            // The main fragment counts the editor open; its code-22 result counts it closed.
            (fragment as? MainFragment)?.onBeforeNativeWindowOpen()
            fragment.startActivityForResult(intent, requestCode)
        }
    }
}
