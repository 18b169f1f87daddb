package yo.host.service

import android.app.Service
import android.content.Intent
import android.os.IBinder

/** Keeps the ongoing weather notification up to date. */
class OngoingNotificationService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        /** Turns on the ongoing notification's diagnostic logs. */
        @JvmField
        var debug = false
    }
}
