package urls

/** Links into the app itself, like "yo://app?event_id=...". */
object AppUrls {
    fun isAppUrl(url: String): Boolean = url.startsWith("yo://")
}
