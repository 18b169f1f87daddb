/*
 * Shows a landscape card. newInstance packs the id and the comments URL into the arguments, and
 * the view reads them back, showing the id or, when it is null, the URL.
 */
package yo.host.ui.landscape

import android.app.Fragment
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

/** The card of landscape "landscapeId", or the comments at "commentsUrl". */
class LandscapeCardFragment : Fragment() {
    val landscapeId: String?
        get() = arguments.getString(ARG_LANDSCAPE_ID)

    val commentsUrl: String?
        get() = arguments.getString(ARG_COMMENTS_URL)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = TextView(inflater.context)
        // A null id falls back to the comments URL; when both are null the text stays empty.
        view.text = landscapeId ?: commentsUrl
        return view
    }

    companion object {
        private const val ARG_LANDSCAPE_ID = "landscapeId"
        private const val ARG_COMMENTS_URL = "commentsUrl"

        fun newInstance(landscapeId: String?, commentsUrl: String?): LandscapeCardFragment {
            val fragment = LandscapeCardFragment()
            // Kept in the arguments bundle, so the values survive the system recreating the
            // fragment.
            val args = Bundle()
            args.putString(ARG_LANDSCAPE_ID, landscapeId)
            args.putString(ARG_COMMENTS_URL, commentsUrl)
            fragment.arguments = args
            return fragment
        }
    }
}
