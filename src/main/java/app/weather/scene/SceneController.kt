/*
 * Owns the main window and a fixed, cyclic list of scripted scenes. Each advanceTask stops the
 * running scene and starts the next one, wrapping back to the first. Construction resets the model
 * location, loads the "ru" string bundle and makes it current, and posts the renaming of the
 * location to the main thread.
 */
package app.weather.scene

import app.preload.MainWindow
import geo.Location
import java.io.IOException
import kotlinx.serialization.json.JsonObject
import language.Languages
import platform.Platform
import rs.core.file.AssetFiles
import script.SpineEvents
import yo.lib.mp.model.YoModel

class SceneController(
    val win: MainWindow,
) {

    private var currentTask: SpineEvents? = null
    private val tasks: Array<SpineEvents> = arrayOf(
        SummerVillageScene(this)
    )
    private var taskIndex = 0
    var strings: Languages.Bundle

    init {
        val location = win.getModel().getLocation()
        location.reset()
        val loadedStrings = Languages.load("ru")
        Platform.mainThread().post {
            applyLocationName(location, loadedStrings)
        }
        strings = loadedStrings
        Languages.setCurrent(loadedStrings)
    }

    fun update() {
        advanceTask()
    }

    /**
     * Reads assets under weather/<name>.js. An IOException or a null result ends in
     * RuntimeException, so callers never receive null.
     */
    fun loadWeatherJson(name: String): JsonObject {
        val path = "weather/$name.js"
        var json: JsonObject? = null
        try {
            json = AssetFiles.readJson(path)
        } catch (e: IOException) {
            e.printStackTrace()
        }
        if (json != null) {
            return json
        } else {
            throw RuntimeException("json load error, path: $path")
        }
    }

    fun advanceTask() {
        currentTask?.stop()
        // With the single task listed, every call after the first stops and restarts that same
        // scene, because index 1 equals size 1 and resets to 0.
        if(taskIndex == tasks.size){
            taskIndex = 0
        }
        val next = tasks[taskIndex]
        next.start()
        currentTask = next
        taskIndex++
    }

    companion object {
        private fun applyLocationName(location: Location, strings: Languages.Bundle) {
            // A missing location info or a missing "10" text fails here with IllegalStateException
            // on the main thread.
            val info = checkNotNull(location.getInfo())
            info.setName(checkNotNull(strings.getTexts()["10"]))
            info.apply()
            val locationManager = YoModel.locationManager
            locationManager.invalidate()
            locationManager.apply()
        }
    }
}
