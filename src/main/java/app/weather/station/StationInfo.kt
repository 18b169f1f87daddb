/*
 * Builds a station label in the order translated prefix, bold code, name. The code is left out
 * when it is null or equal to the name.
 */
package app.weather.station

import android.graphics.Typeface
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.StyleSpan
import i18n.Translations

fun buildStationLabel(stationInfo: StationInfo): CharSequence {
    val text = SpannableStringBuilder()
    text.append(stationInfo.getName())
    val code = stationInfo.getCode()
    if (code != null && stationInfo.getName() != code) {
        text.insert(0, "$code ")
        val codeSpan = StyleSpan(Typeface.BOLD)
        // SpannableStringBuilder shifts this span when the prefix is later inserted before it, so
        // the bold stays on the code.
        text.setSpan(codeSpan, 0, code.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
    }
    text.insert(0, Translations.translate("Weather station") + ": ")
    return text
}
