/*
 * Shows its container only while the context's season matches the season set here, or always when
 * none is set, and rechecks on each season change while attached.
 */
package app.character

import dd.Seasons
import landscape.Part

/** Snowfall over the village, shown only in its season. */
class Snow : Part() {
    private var season: Seasons.Season? = null

    fun setSeason(value: Seasons.Season) {
        season = value
        // Before attach, doAttach runs update instead.
        if (isAttached) update()
    }

    override fun doAttach() {
        view.context().season.onChange.add(::onSeasonChange)
        update()
    }

    override fun doDetach() {
        view.context().season.onChange.remove(::onSeasonChange)
    }

    private fun onSeasonChange(id: String) {
        update()
    }

    private fun update() {
        container.isVisible = season == null || season?.id == view.context().season.value()
    }
}
