package anim

/** Grandma's door clips from her skeleton. */
object GrandmaAnimations {
    private val homeIn = listOf("grandma/home_in")
    private val homeOut = listOf("grandma/home_out", "grandma/home_out_carry")

    fun homeIn(): List<String> = homeIn

    /** [0] normal, [1] carrying. */
    fun homeOut(): List<String> = homeOut
}
