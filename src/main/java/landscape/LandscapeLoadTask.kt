package landscape

import android.net.Uri
import app.character.LandscapePart
import photo.PhotoLandscape
import rs.core.task.CompositeTask
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.NativeLandscapeIds

/**
 * Builds a landscape when started and runs its loading work as this task's children. [context]
 * is given to the landscape first; without one (a landscape opened from a file) the window that
 * shows it gives it. The landscape gets the collection's info for its id.
 */
class LandscapeLoadTask(val landscapeId: String, val context: LandscapeContext?, private val create: () -> Landscape) : CompositeTask() {
    /** A landscape file or photo the app was handed. */
    constructor(uri: Uri) : this(uri.toString(), null, { PhotoLandscape(uri.toString()) })

    private var landscape: Landscape? = null

    fun getLandscape(): Landscape? = landscape

    override fun doInit() {
        val landscape = create()
        context?.let { landscape.context = it }
        landscape.setInfo(LandscapeInfoCollection.getOrCreate(landscapeId))
        this.landscape = landscape
        landscape.load(this)
    }
}

/** The load task of a landscape id: the village for the native ids, a photo landscape for the rest (URLs). */
object LandscapeTaskFactory {
    fun create(context: LandscapeContext, landscapeId: String): LandscapeLoadTask =
        LandscapeLoadTask(landscapeId, context) {
            if (NativeLandscapeIds.isNative(landscapeId)) LandscapePart() else PhotoLandscape(landscapeId)
        }
}
