package app.character

import java.util.Locale

/** The village's look by the user's region: Russian-speaking countries, or the west. */
class VillageStyle(private val locale: Locale = Locale.getDefault()) {
    enum class Region { WEST, EAST }

    fun region(): Region =
        if (locale.country in EAST_COUNTRIES || locale.language == "ru") Region.EAST else Region.WEST

    private companion object {
        val EAST_COUNTRIES = setOf("RU", "BY", "UA", "KZ")
    }
}

/** The village's style, read from the current locale. */
fun LandscapePart.style(): VillageStyle = VillageStyle()
