/*
 * Reads the ongoing-notification switch from the shared model's options, fresh on each call.
 */
package ongoing

import yo.lib.mp.model.YoModel

object OngoingNotificationOptions {
    fun isEnabled(): Boolean = YoModel.options.isOngoingNotificationEnabled()
}
