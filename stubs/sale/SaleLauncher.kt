// Stand-in for the store's sale screen: opens the subscription stand-in marked as a sale.
package sale

import android.app.Activity
import android.content.Intent
import store.SubscriptionActivity

object SaleLauncher {
    fun open(activity: Activity, isTest: Boolean) {
        val intent = Intent(activity, SubscriptionActivity::class.java)
        intent.putExtra("sale", true)
        intent.putExtra("test", isTest)
        activity.startActivity(intent)
    }
}
