package i18n

/**
 * Translated UI strings. The keys are the English texts and this build carries English only, so
 * each key is its own translation.
 */
object Translations {
    fun find(key: String): String? = key

    fun get(key: String): String = find(key) ?: key

    fun translate(key: String): String = get(key)
}
