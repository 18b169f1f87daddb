// Stand-in for the stage's sound manager (the native audio engine's sound bank): loads no files;
// its load task finishes on the main thread's next pass.
package sound

import android.os.Handler
import android.os.Looper
import rs.core.task.Task

class SoundManager {
    private val music = SoundChannel("music", true)

    /** The app's background music channel. */
    fun getMusic(): SoundChannel = music

    fun createLoadTask(): Task = object : Task() {
        override fun doStart() {
            Handler(Looper.getMainLooper()).post { if (isRunning) done() }
        }
    }
}
