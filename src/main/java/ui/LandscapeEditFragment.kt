package ui

import android.app.Fragment

/** The in-window landscape editing panel; back closes it. */
class LandscapeEditFragment : Fragment() {
    fun handleBack(): Boolean {
        val manager = fragmentManager ?: return false
        manager.beginTransaction().remove(this).commit()
        return true
    }
}
