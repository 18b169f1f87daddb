/*
 * Checks with Robolectric that buildStationLabel turns a StationInfo into a Spanned text of
 * "Weather station: " and the name, with the code shown in bold before the name only when a code
 * is given and differs from the name.
 */
package app.weather.station

import android.graphics.Typeface
import android.text.Spanned
import android.text.style.StyleSpan
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StationLabelTest {
    @Test
    fun codeDifferentFromNameIsShownInBoldBeforeTheName() {
        val label = buildStationLabel(StationInfo("Heathrow", "EGLL")) as Spanned
        assertEquals("Weather station: EGLL Heathrow", label.toString())
        val spans = label.getSpans(0, label.length, StyleSpan::class.java)
        assertEquals(1, spans.size)
        assertEquals(Typeface.BOLD, spans[0].style)
        // Reads the text between the span's start and end, so a bold span that also covered the
        // following space or the name would fail here.
        assertEquals("EGLL", label.subSequence(label.getSpanStart(spans[0]), label.getSpanEnd(spans[0])).toString())
    }

    @Test
    fun noCodeOrCodeEqualToNameGivesPrefixAndNameOnly() {
        // Both a null code and a code equal to the name ("EGLL" and "EGLL") must give the plain
        // text and no StyleSpan at all.
        for (info in listOf(StationInfo("Heathrow", null), StationInfo("EGLL", "EGLL"))) {
            val label = buildStationLabel(info) as Spanned
            assertEquals("Weather station: " + info.getName(), label.toString())
            assertEquals(0, label.getSpans(0, label.length, StyleSpan::class.java).size)
        }
    }
}
