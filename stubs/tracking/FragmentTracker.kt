// Stand-in for the analytics screen tracker: records the screens shown, sends nothing.
package tracking

import android.app.Fragment
import reporting.Analytics

object FragmentTracker {
    fun track(fragment: Fragment) {
        Analytics.logEvent("screen_view", mapOf("screen" to fragment.javaClass.simpleName))
    }
}
