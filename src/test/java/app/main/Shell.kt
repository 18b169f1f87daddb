package app.main

import android.content.Intent
import android.net.Uri
import android.os.Looper
import app.preload.idleUntil
import app.preload.london
import app.preload.makeModel
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowActivity
import weather.CurrentWeatherServer
import yo.activity.MainActivity
import java.io.File
import java.nio.file.Files
import java.time.Duration

/** The weather server stand-in that the last startMain() started; it runs until the next one. */
var weatherServer: CurrentWeatherServer? = null
    private set

/**
 * Starts MainActivity at London, as the launcher would, with the weather server holding [weather]
 * and [wind] there (none: the server is stopped), and waits until its fragment reports ready.
 */
fun startMain(intent: Intent? = null, weather: String? = "clear", wind: Float = 0f): ActivityController<MainActivity> {
    makeModel(london, selected = london.id).stop()
    weatherServer?.stop()
    weatherServer = weather?.let { CurrentWeatherServer().apply { current[london.id] = CurrentWeatherServer.Weather(it, wind); start() } }
    val controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup().postResume()
    idleUntil("app ready") { controller.fragment.isAppReady }
    if (weather != null) idleUntil("weather loaded") { controller.fragment.win.model.getMomentModel().weather.getProviderWeather() != null }
    return controller
}

val ActivityController<MainActivity>.fragment: MainFragment
    get() = get().fragmentManager.findFragmentById(android.R.id.content) as MainFragment

val ActivityController<MainActivity>.shadow: ShadowActivity
    get() = shadowOf(get())

fun idle(ms: Long = 0) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
}

/** The activity started last for a result comes back with [resultCode] and [data], as after its close. */
fun ActivityController<MainActivity>.returnFromChild(resultCode: Int, data: Intent? = null): ShadowActivity.IntentForResult {
    val started = shadow.nextStartedActivityForResult
    pause()
    shadow.receiveResult(started.intent, resultCode, data)
    resume().postResume()
    idle()
    return started
}

/** A photo landscape folder, as the wizard takes it. */
fun photoLandscape(): Uri {
    val dir = Files.createTempDirectory("photo").toFile()
    File(dir, "manifest.json").writeText("""{"name": "Meadow", "views": {"default": {}}}""")
    return Uri.fromFile(dir)
}
