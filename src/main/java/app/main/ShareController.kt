package app.main

import android.content.Intent
import i18n.Translations

/** Shares the weather of the location shown, as text, through the system chooser. */
class ShareController(private val fragment: MainFragment) {
    fun share() {
        val send = Intent(Intent.ACTION_SEND)
        send.type = "text/plain"
        send.putExtra(Intent.EXTRA_TEXT, Translations.get("Weather") + ": " + fragment.locationInfo.title)
        fragment.startActivity(Intent.createChooser(send, Translations.get("Share")))
    }

    fun dispose() {}
}
