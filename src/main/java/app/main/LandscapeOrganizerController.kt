package app.main

import android.app.Fragment
import yo.app.R
import yo.host.ui.landscape.LandscapeCardFragment
import yo.host.ui.landscape.LandscapeOrganizerFragment

/** The landscape organizer panel and the landscape cards, shown in landscape_organizer_container. */
class LandscapeOrganizerController(private val fragment: MainFragment) {
    private val onOpenRequest: () -> Unit = { open() }

    init {
        fragment.win.onLandscapeOrganizerRequest.addCallback(onOpenRequest)
    }

    private val panel: Fragment?
        get() = fragment.childFragmentManager.findFragmentById(R.id.landscape_organizer_container)

    /** A panel open before recreation comes back with the fragment manager; nothing else is kept. */
    fun restoreState() {}

    fun onStart() {}

    fun onAppReady() {}

    fun open() {
        show(LandscapeOrganizerFragment())
    }

    fun openCard(landscapeId: String?, commentsUrl: String?) {
        show(LandscapeCardFragment.newInstance(landscapeId, commentsUrl))
    }

    private fun show(panelFragment: Fragment) {
        fragment.childFragmentManager.beginTransaction()
            .replace(R.id.landscape_organizer_container, panelFragment)
            .commit()
    }

    /** The landscapes changed: an open organizer reads them again. */
    fun refresh() {
        (panel as? LandscapeOrganizerFragment)?.refresh()
    }

    /** Back closes an open panel. */
    fun handleBack(): Boolean {
        val panel = panel ?: return false
        fragment.childFragmentManager.beginTransaction().remove(panel).commit()
        return true
    }

    fun dispose() {
        fragment.win.onLandscapeOrganizerRequest.remove(onOpenRequest)
    }
}
