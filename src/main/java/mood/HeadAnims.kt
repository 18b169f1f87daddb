package mood

/** Grandpa's clip names from his skeleton: door home in/out poses, head clips, tinted slots. */
object HeadAnims {
    private val homeIn = listOf(
        "home_in_scene", "home_in", "home_in_old", "home_in_happy", "home_in_sad", "home_in_scene_pig2"
    )
    private val homeOut = listOf("home_out_happy", "home_out_sad", "home_out_default")
    private val heads = listOf("head/idle", "head/forward", "head/look_back", "head/look_up")
    private val tints = listOf("winter_hat", "winter_scarf")

    /** [0] special pose 1, [1] default, [2] fallback, [5] pig pose 2. */
    fun homeInAnimations(): List<String> = homeIn

    /** [0] happy, [1] sad, [2] default. */
    fun homeOutAnimations(): List<String> = homeOut

    /** Head clips played over the body on the head track. */
    fun getNames(): List<String> = heads

    /** Slots shown only with winter skins. */
    fun tintSlots(): List<String> = tints
}
