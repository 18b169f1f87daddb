// Stand-in for the app store: the store link of the app's rate page.
package yo.lib.mp.model

object StoreUtil {
    fun getProductRatePageUrl(): String = "market://details?id=yo.app"
}
