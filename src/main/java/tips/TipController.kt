package tips

/** Tips shown over the scene. */
class TipController {
    fun dispose() {}
}
