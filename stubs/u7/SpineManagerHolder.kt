// Stand-in for the native spine manager of a landscape part (u7.SpineManagerHolder): while not
// playing it holds the renderer's spines still; playSound records the clip (no audio is played).
package u7

import rs.lib.mp.pixi.PixiRenderer

class SpineManagerHolder(private val renderer: PixiRenderer) {
    private val played = ArrayList<String>()

    /** Paths of the sounds played, oldest first. */
    val playedSounds: List<String> get() = played

    fun setPlay(play: Boolean) {
        renderer.setSpinesPaused(this, !play)
    }

    fun playSound(path: String, volume: Float, pan: Float) {
        played.add(path)
    }

    fun dispose() {
        renderer.setSpinesPaused(this, false)
        played.clear()
    }
}
