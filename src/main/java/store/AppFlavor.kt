package store

import platform.Platform

/**
 * This build's flavour: for the Play store, with billing, ads and the alarm clock. The edition
 * follows the package: "<app>.free" is the free one.
 */
object AppFlavor {
    val store: Store = Store.PLAY_STORE

    fun getEdition(): Edition = if (Platform.getContext().packageName.endsWith(".free")) Edition.FREE else Edition.UNLIMITED

    fun hasInAppUpdates(): Boolean = store == Store.PLAY_STORE

    fun hasBilling(): Boolean = true

    fun hasAds(): Boolean = true

    fun hasAlarmClock(): Boolean = true

    fun isForcedUpdateCheck(): Boolean = false

    fun isDisplayOnly(): Boolean = false

    fun useImmersiveSticky(): Boolean = false
}
