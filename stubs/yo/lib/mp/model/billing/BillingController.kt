// Stand-in for the store's billing: nothing was bought, so it answers unpaid until a test itself
// records a purchase.
package yo.lib.mp.model.billing

class BillingController {
    private var isSubscribed = false

    fun hasSubscription(): Boolean = isSubscribed

    /** For tests: a subscription bought. */
    fun recordPurchase() {
        isSubscribed = true
    }
}
