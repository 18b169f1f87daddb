package debug

/** Debug switches read across the app; all off in a normal run except catEnabled. */
object DebugFlags {
    var enabled = false
    var verbose = false
    var verboseLog = false
    var logStateChanges = false
    var isDebug = false
    var noScripts = false
    var catEnabled = true
    var noSpecial = false
    var disableSpawning = false
    var isAutoPlayDisabled = false
    var isRandomScene = false
    var disableEggHunt = false
    var hideEggHunt = false
    var shortLaunchTimeout = false
    var noLaunchStuckReport = false
    var interceptTouch = false
    var skipInstallCheck = false
    var isImmersive = false
    var isShowcase = false
    /** The window runs the promo day-lapse scene once it is ready. */
    var promoScene = false
    private var subscriptionTesting = false

    fun setSubscriptionTesting(on: Boolean) {
        subscriptionTesting = on
    }
}
