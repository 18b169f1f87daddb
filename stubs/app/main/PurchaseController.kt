// Stand-in for the store purchase flow: opens the subscription stand-in, and checks purchases
// with the billing stand-in, which answers unpaid.
package app.main

import android.content.Intent
import store.SubscriptionActivity
import yo.lib.mp.model.YoModel

class PurchaseController(private val fragment: MainFragment) {
    fun start() {}

    /** The screen's close comes back to the fragment under [requestCode]. */
    fun openSubscription(source: Int, requestCode: Int) {
        val intent = Intent(fragment.requireActivity(), SubscriptionActivity::class.java)
        intent.putExtra("source", source)
        fragment.startActivityForResult(intent, requestCode)
    }

    /** A paid subscription unlocks the full edition; without one the license stays free. */
    fun check(force: Boolean) {
        val billing = YoModel.billingController ?: return
        val isPaid = billing.hasSubscription()
        if (YoModel.licenseManager.isFree == isPaid) {
            YoModel.licenseManager.isFree = !isPaid
            YoModel.licenseManager.change()
        }
    }

    fun dispose() {}
}
