/*
 * TestPanelFragment is a bare text view showing "Test". TestController adds or removes it in the
 * container and forwards shortcuts to the landscape card and organizer controllers.
 */
package app.main

import android.app.Fragment
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import yo.app.R

class TestPanelFragment : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = TextView(inflater.context)
        view.text = "Test"
        return view
    }
}

/** Debug tools: a test panel in test_fragment_container and shortcuts the debug launch extras use. */
class TestController(private val fragment: MainFragment) {
    fun showLandscapeCard() {
        // Does nothing when the shown location has no landscape id.
        val landscapeId = fragment.locationInfo.getLandscapeId() ?: return
        fragment.landscapeCardController.open(landscapeId)
    }

    fun toggle() {
        val manager = fragment.childFragmentManager
        val panel = manager.findFragmentById(R.id.test_fragment_container)
        val transaction = manager.beginTransaction()
        // Each call flips the panel: it is added when absent and removed when present.
        if (panel == null) {
            transaction.add(R.id.test_fragment_container, TestPanelFragment())
        } else {
            transaction.remove(panel)
        }
        transaction.commit()
    }

    fun openComments() {
        val landscapeId = fragment.locationInfo.getLandscapeId() ?: return
        // The comments URL is the landscape id followed by "/comments", so id "abc" gives
        // "abc/comments".
        fragment.landscapeCardController.openComments("$landscapeId/comments")
    }

    fun scrollOrganizer() {
        fragment.landscapeOrganizerController.open()
    }

    fun onAppReady() {}
}
