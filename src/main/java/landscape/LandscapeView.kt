package landscape

import h7.Camera
import math.Vector2
import rs.core.event.DeltaEvent
import rs.core.event.Signal
import rs.lib.mp.pixi.Container
import rs.lib.mp.pixi.PixiRenderer
import rs.lib.mp.pixi.Stage

/**
 * One camera view of a landscape: a part tree under [rootPart], drawn into [container], projected
 * with the camera that [setCamera] gives.
 */
class LandscapeView(val landscape: Landscape) {
    val container = Container()
    val rootPart: Part = Part()
    val projector = Projector()
    val sky = Sky(this)

    var exposure = 1f
    var backgroundFogIntensity = 0f
    var z = 0f
    var focusDistance = 0f
        private set
    var focusRange = 0f
        private set
    var width = 0f
        private set
    var height = 0f
        private set

    init {
        rootPart.ownView = this
        rootPart.name = "root"
        container.addChild(rootPart.container)
    }

    /** Art units to screen pixels. */
    val vectorScale: Float get() = landscape.layoutContext?.scale ?: 1f

    val context: LandscapeContext get() = landscape.context
    fun context(): LandscapeContext = landscape.context

    val renderer get() = landscape.renderer

    /** The settings the view is drawn with: the renderer's (its frame ticker). */
    fun getViewSettings(): PixiRenderer = renderer

    /** A stage point in the view's coordinates. */
    fun globalToLocal(p: Vector2): Vector2 = container.globalToLocal(p)

    val ticker: rs.lib.mp.pixi.Ticker get() = renderer.ticker

    @get:JvmName("stageProperty")
    val stage: Stage get() = checkNotNull(container.stage) { "LandscapeView is not on a stage" }
    fun getStage(): Stage = stage

    fun sky(): Sky = sky

    /** The view tints its actors with the context's light. */
    fun getColorizer(): LandscapeView = this
    fun applyLighting(ct: FloatArray, distanceMeters: Float, layer: String) = context.computeLightTransform(ct, distanceMeters, layer)
    fun lightModel(): LandscapeView = this
    fun applyLight(ct: FloatArray, distanceMeters: Float, layer: String) = applyLighting(ct, distanceMeters, layer)

    fun setDepthOfField(focus: Float, range: Float) {
        focusDistance = focus
        focusRange = range
    }

    fun setCamera(camera: Camera) {
        projector.camera = camera
    }

    internal fun setSize(width: Float, height: Float) {
        this.width = width
        this.height = height
    }

    internal fun attachContext() {
        context.onChange.add(sky::onContextChange)
        context.weather.onChange.add(sky::onWeatherChange)
    }

    internal fun detachContext() {
        context.onChange.remove(sky::onContextChange)
        context.weather.onChange.remove(sky::onWeatherChange)
    }

    /** The sky over the view: re-announces every change of the context and weather (wind, light). */
    class Sky(private val view: LandscapeView) {
        val onChange = Signal<DeltaEvent>()

        /** The sky colour (0xRRGGBB) now: day blue dimmed by the context's daylight. */
        fun getColor(): Int {
            val k = view.context.light
            return ((0x87 * k).toInt() shl 16) or ((0xCE * k).toInt() shl 8) or (0xEB * k).toInt()
        }

        internal fun onContextChange(e: DeltaEvent) {
            onChange.dispatch(e)
        }

        internal fun onWeatherChange(e: DeltaEvent) {
            onChange.dispatch(e)
        }
    }
}
