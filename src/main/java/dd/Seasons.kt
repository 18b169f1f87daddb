/*
 * The four seasons, each with its lowercase string id.
 */
package dd

object Seasons {
    enum class Season(val id: String) {
        WINTER("winter"), SPRING("spring"), SUMMER("summer"), AUTUMN("autumn")
    }
}
