package locations

/** The location picked in the search; [isNew] when the search added it to the list. */
class LocationSearchResult(private val locationId: String?, private val isNew: Boolean) {
    fun getLocationId(): String? = locationId

    fun isNewLocation(): Boolean = isNew
}
