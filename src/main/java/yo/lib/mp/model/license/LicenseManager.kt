package yo.lib.mp.model.license

import rs.core.event.Signal

/** A discount offered inside the app: the yearly product [yearDiscountId] until [expirationGmt]. */
class LocalDiscount {
    var yearDiscountId: String? = null
    var expirationGmt = 0L
}

/** What the user may use: the free edition or the full one, on trial or not. */
class LicenseManager {
    var isFree = true
    var isTrial = false
    val localDiscount = LocalDiscount()
    val onChange = Signal<Unit>()

    /** Tells the listeners that the license or the discount changed. */
    fun change() {
        onChange.dispatch()
    }
}
