// Stand-in for the app's sound channel (the native audio player of one sound file): plays
// nothing; it keeps its state, volume and pan, and records every start in [played].
package sound

class SoundChannel(val file: String, val loop: Boolean = false) {
    var isPlaying = false
        private set
    var volume = 1f
    var pan = 0f

    fun play() {
        isPlaying = true
        played.add(file)
    }

    fun start() = play()

    fun stop() {
        isPlaying = false
    }

    companion object {
        /** The files started so far, in order. */
        val played = mutableListOf<String>()
    }
}
