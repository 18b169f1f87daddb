/*
 * Process-wide debug switches; splash ads stay enabled unless set true.
 */
package yo.lib.mp.model.options

object DebugOptions {
    var isSplashAdsDisabled = false
}
