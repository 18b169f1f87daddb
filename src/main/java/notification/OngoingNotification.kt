/*
 * Tells whether the status-bar notification with ID is currently posted, by asking the system
 * NotificationManager on each read.
 */
package notification

import android.app.NotificationManager
import android.content.Context
import platform.Platform

/** The permanent weather notification in the status bar. */
object OngoingNotification {
    const val ID = 1

    val isShown: Boolean
        get() {
            val manager = Platform.getContext().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // activeNotifications lists only this app's posted notifications, so any with id 1
            // counts, whatever its tag.
            return manager.activeNotifications.any { it.id == ID }
        }
}
