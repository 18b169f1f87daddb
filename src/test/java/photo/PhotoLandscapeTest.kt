/*
 * Loads a PhotoLandscape through LandscapeLoadTask from a temporary directory that holds only a
 * manifest.json. It checks that the manifest's name reaches both the landscape info and toString.
 */
package photo

import android.net.Uri
import android.os.Looper
import java.io.File
import java.nio.file.Files
import landscape.LandscapeLoadTask
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import platform.Platform
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class PhotoLandscapeTest {
    @Test
    fun loadsItsManifest() {
        // Platform is initialised with the Robolectric application before the task is created.
        Platform.init(RuntimeEnvironment.getApplication())
        val dir = Files.createTempDirectory("photo").toFile()
        File(dir, "manifest.json").writeText("""{"name": "Meadow", "views": {"default": {}}}""")
        val task = LandscapeLoadTask(Uri.fromFile(dir))
        task.start()
        // The loop alternates running 16 ms of the main looper's work with a 2 ms real sleep, so
        // that work on the looper and on other threads can both progress. After 300 rounds it
        // stops, and the assertions below report an unfinished task.
        for (i in 0 until 300) {
            if (task.isFinished) break
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
            Thread.sleep(2)
        }
        assertTrue(task.isSuccess)
        val landscape = task.getLandscape() as PhotoLandscape
        assertTrue(landscape.isLoaded)
        assertEquals("Meadow", landscape.getInfo()!!.manifest.name)
        assertEquals("Meadow", landscape.toString())
        dir.deleteRecursively()
    }
}
