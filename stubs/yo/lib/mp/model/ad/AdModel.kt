// Stand-in for the ad network: the ads consent form has no network to ask, so there is nothing
// to show.
package yo.lib.mp.model.ad

class ConsentController

class AdModel {
    val consentController = ConsentController()
}
