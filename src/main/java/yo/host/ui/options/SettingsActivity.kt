package yo.host.ui.options

import android.app.Activity

/**
 * The settings screen. An item that needs the main window closes the screen with its action as
 * the result code: 1 subscription, 5 TV diagnostics, 7 live wallpaper, 8 ads consent, 9 update,
 * 10 rate the app, 11 report the weather.
 */
class SettingsActivity : Activity() {
    fun runAction(action: Int) {
        setResult(action)
        finish()
    }
}
