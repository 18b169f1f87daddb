package organizer

import android.app.Fragment

/** A sub-list of the landscape organizer, pushed on its back stack. */
class LandscapeListFragment : Fragment()
