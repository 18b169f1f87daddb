package app.main

import android.content.Intent
import android.net.Uri
import android.os.Looper
import app.preload.MainWindow
import app.preload.idleUntil
import app.preload.london
import app.preload.makeModel
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowActivity
import weather.CurrentWeatherServer
import yo.activity.MainActivity
import java.awt.image.BufferedImage
import java.io.File
import java.time.Duration
import javax.imageio.ImageIO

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
    val controller = launchMain(intent)
    if (weather != null) idleUntil("weather loaded") { controller.fragment.win.model.getMomentModel().weather.getProviderWeather() != null }
    return controller
}

/** Launches MainActivity on the saved model, as a new start of the app does, and waits until its fragment reports ready. */
fun launchMain(intent: Intent? = null): ActivityController<MainActivity> {
    yo.lib.mp.model.YoModel.load()
    val controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup().postResume()
    idleUntil("app ready") { controller.fragment.isAppReady }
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

/** A real JPEG (a 4 x 4 photo) written to [file]; its bytes. */
fun jpeg(file: File = File.createTempFile("photo", ".jpg")): ByteArray {
    file.parentFile.mkdirs()
    ImageIO.write(BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "jpg", file)
    return file.readBytes()
}

/** Waits until the wizard has made [photo] a photo landscape that is shown and is the location's; its id. */
fun MainWindow.awaitPhotoLandscape(photo: ByteArray): String {
    val info = getModel().getLocation().getInfo()!!
    idleUntil("photo landscape made") { info.getLandscapeId()?.contains("/landscapes/photo_") == true }
    val id = info.getLandscapeId()!!
    assertEquals(id, getScreen().getMainController().landscapeId)
    assertArrayEquals(photo, File(Uri.parse(id).path, "photo.jpg").readBytes())
    return id
}
