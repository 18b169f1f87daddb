package cd

import fd.WindModel
import landscape.LandscapeContext

/**
 * The village's ambient sound: the wind loop plays while started and playing, as loud as the
 * wind model's strength; it follows the context's changes.
 */
class SoundController(private val context: LandscapeContext, private val windModel: WindModel) {
    private var started = false
    private var play = false
    var windVolume = 0f
        private set
    val isPlaying: Boolean get() = started && play

    fun setPlay(value: Boolean) {
        play = value
        update()
    }

    fun start() {
        started = true
        context.onChange.add(::onContextChange)
        update()
    }

    fun dispose() {
        context.onChange.remove(::onContextChange)
        started = false
        update()
    }

    private fun onContextChange(e: Any?) {
        update()
    }

    private fun update() {
        windVolume = if (isPlaying) windModel.strength else 0f
    }
}
