package fd

import landscape.LandscapeContext

/**
 * The wind the scenery feels: follows the context's wind speed while playing; [strength] grows
 * with the square of the speed, 1 from 15 m/s on.
 */
class WindModel {
    private var context: LandscapeContext? = null
    private var play = false
    var strength = 0f
        private set

    fun setContext(value: LandscapeContext) {
        context?.onChange?.remove(::onContextChange)
        context = value
        value.onChange.add(::onContextChange)
        update()
    }

    fun setPlay(value: Boolean) {
        play = value
        update()
    }

    fun dispose() {
        context?.onChange?.remove(::onContextChange)
        context = null
    }

    private fun onContextChange(e: Any?) {
        update()
    }

    private fun update() {
        if (!play) return
        val speed = context?.windSpeed() ?: 0f
        strength = (speed * speed / 225f).coerceIn(0f, 1f)
    }
}
