package start

import android.os.SystemClock
import android.util.Log
import app.main.fragment
import app.main.idle
import app.main.startMain
import app.preload.MainWindow
import debug.DebugFlags
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.Request
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import java.io.PrintStream
import kotlin.system.exitProcess

/**
 * The start (a launcher, not a test; see the README): runs [Start.run] under Robolectric and
 * exits, as Robolectric leaves its main thread running.
 */
fun main() {
    val result = JUnitCore().run(Request.method(Start::class.java, "run"))
    result.failures.forEach { println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}

/**
 * Launches MainActivity (at a saved London, where the weather server stand-in holds the weather
 * -Dstart.weather, a condition id, and the wind speed -Dstart.wind in m/s: clear and calm unless
 * given), lets the village live for -Dstart.minutes simulated minutes (5 unless given) and hands the -Dstart.commands (comma separated) to the landscape as a
 * console would, one at the start of each equal share of the run. The app's log, with its log
 * flags on, goes to stdout with the simulated time.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun run() {
        val t0 = SystemClock.uptimeMillis()
        ShadowLog.stream = object : PrintStream(System.out, true) {
            override fun println(x: String?) = super.println("%7.1f s  %s".format((SystemClock.uptimeMillis() - t0) / 1000.0, x))
        }
        MainWindow.LOG_PROCESS = true
        DebugFlags.enabled = true
        DebugFlags.verbose = true
        DebugFlags.verboseLog = true
        DebugFlags.logStateChanges = true
        val minutes = System.getProperty("start.minutes", "5").toDouble()
        val commands = System.getProperty("start.commands", "").split(',').map { it.trim() }.filter { it.isNotEmpty() }
        val controller = startMain(weather = System.getProperty("start.weather", "clear"), wind = System.getProperty("start.wind", "0").toFloat()).fragment.win.getScreen().getMainController()
        val landscape = controller.getLandscapeView().landscape
        val context = controller.getLandscapeView().context
        Log.i("start", "ready, landscape " + controller.landscapeId + " loaded, precipitation " + context.weather.current.precipitation.mode + ", wind " + context.windSpeed() + " m/s")
        val shares = maxOf(commands.size, 1)
        for (i in 0 until shares) {
            commands.getOrNull(i)?.let { Log.i("start", "command $it: " + if (landscape.command(it)) "taken" else "not taken") }
            idle((minutes * 60_000 / shares).toLong())
        }
    }
}
