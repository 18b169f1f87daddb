/*
 * Assembles one landscape scene and drives its lifecycle. doInit builds a single LandscapeView
 * whose root holds a parallax group (sky, distant land, ground strips, birds, balloons, snow and a
 * LifePart that owns the nearby objects) and a separate foreground layer. Track, shot and
 * landscape-info changes go to life, play changes go to the wind model and sound controller, and
 * the actor list comes from the tracker. Because life, house and the private lateinit fields are
 * assigned only in doInit, every override that uses them needs doInit to have run first.
 */
package app.character

import cd.SoundController
import dd.Seasons
import fd.WindModel
import i5.Interval
import landscape.Landscape
import landscape.LandscapeView
import oc.Birds
import oc.Element
import oc.ElementGroup
import oc.Foreground
import oc.GroundLine
import oh.House
import pc.PcItem
import math.Vector2
import qc.Balloons
import rs.lib.mp.pixi.AtlasLoadTask
import rs.core.task.CompositeTask
import rs.core.task.WaitTask
import rs.lib.mp.pixi.Container
import rs.lib.mp.pixi.LineSprite
import rs.lib.mp.pixi.SpriteTreeLoadTask
import uc.Garland
import yc.NewYearTree
import yo.lib.mp.gl.landscape.actor.LandscapeActor
import yo.lib.mp.model.landscape.LandscapeInfoDelta
import app.village.label.LabelLayout

class LandscapePart : Landscape() {

    private lateinit var foreground: Foreground
    private lateinit var balloons: Balloons
    private lateinit var soundController: SoundController
    private lateinit var windModel: WindModel
    /**
     * Assigned in doInit, so reading it earlier throws UninitializedPropertyAccessException.
     */
    lateinit var house: House
    lateinit var life: LifePart

    var started = false
        private set
    /**
     * When true, doContentReady draws the projected ground grid into life's container.
     */
    private var debugGrid = false

    companion object{
        val horizonY = 740f
        /**
         * Computed on each read from houseBaseY: 1165 - 75 = 1090.
         */
        val roofY: Float
            get() {
                return houseBaseY - 75f
            }
        /**
         * Computed on each read from houseBaseY: 1165 - 2 = 1163.
         */
        val baseLineY: Float
            get() {
                return houseBaseY - 2f
            }
        val fenceLength = 1700f
        /**
         * 740 + 425 = 1165. This works because horizonY is declared above it and is initialized
         * first.
         */
        private val houseBaseY = horizonY + 425f
    }

    /**
     * Built while the object is constructed, but started only in doInit and released in doDispose.
     */
    private val tracker = Tracker(this)
    val weather = Weather(this)
    var ready = false
        private set

    override fun doInit() {
        // tracker and weather are started before any scene part exists.
        tracker.start()
        weather.start()
        val skyStage = LandscapeView(this)
        skyStage.setDepthOfField(15f, 2f)
        // Evaluates to about 2.083.
        skyStage.exposure = 1.25f * 1.6666666f
        skyStage.backgroundFogIntensity = 1f
        skyStage.z=1200f
        addView(skyStage)
        val skyParallax = ElementGroup()
        skyParallax.setSpriteTree(null)
        skyParallax.name = "season"
        skyStage.rootPart.add(skyParallax)
        // The wind model is created here because the SoundController built at the end of doInit
        // takes it as a constructor argument.
        val wind = WindModel()
        wind.setContext(context)
        wind.setPlay(isPlay())
        windModel = wind
        val cloud = Cloud()
        cloud.setDepth(2000f)
        skyParallax.add(cloud)
        val farLand = Element("firs", 800f)
        farLand.setDistance(1200f)
        skyParallax.add(farLand)
        life = LifePart(this, "life")
        life.setActive(true)
        life.setDistance(1200f)
        skyParallax.add(life)
        balloons = Balloons("balloons", "ground")
        // The ground height scales with the view's vectorScale, for example 672 * 2 = 1344 at
        // scale 2.
        balloons.setGroundY(672* skyStage.vectorScale)
        balloons.setDepth(900f)
        skyParallax.add(balloons)
        val birds = Birds(600f, "birds", "ground")
        birds.assetName="crow"
        birds.setFlightHeight(125f)
        birds.setDepth(850f)
        skyParallax.add(birds)
        val snow = Snow()
        snow.setDistance(1200f)
        snow.setSeason(Seasons.Season.WINTER)
        skyParallax.add(snow)
        val groundLine = GroundLine("ground", 300f,1200f)
        groundLine.fillBelow=true
        groundLine.setDistance(1200f)
        skyParallax.add(groundLine)
        val road = Element("road", 300f)
        road.snapToGround=true
        road.setDistance(1200f)
        skyParallax.add(road)
        val groundLineForeground = Element("ground_front", 300f)
        groundLineForeground.snapToGround=true
        groundLineForeground.setDistance(1200f)
        skyParallax.add(groundLineForeground)
        val fence = Element("fence", fenceLength)
        // Near objects go into life rather than skyParallax. Their depth-like second arguments are
        // offsets from houseBaseY, for example well rocks at 1095, pond bottom at 1105 and pond
        // top at 1170.
        life.add(fence)
        val house = House(houseBaseY);
        house.x = 384.75f
        house.y = 595.85f
        life.add(house)
        this.house = house
        val houseGroundCover = Element("house_ground_cover", houseBaseY)
        life.add(houseGroundCover)
        val garland = Garland("garland_mc")
        garland.setDepth(houseBaseY)
        life.add(garland)
        val newyearTree = NewYearTree(houseBaseY + 40, "newyearTree", "pond_top")
        newyearTree.x = 600f
        newyearTree.y = 684f
        newyearTree.scale = 1f
        life.add(newyearTree)
        val wellRocks = Element("well_rocks", houseBaseY-70)
        life.add(wellRocks)
        val pondBottom = Element("pond_bottom", houseBaseY-60)
        pondBottom.setBottomLayer(true)
        life.add(pondBottom)
        val pondTop = Element("pond_top", houseBaseY+5)
        life.add(pondTop)

        foreground = Foreground("foreground")
        foreground.setScale(0.9f)
        foreground.setMinStep(30f)
        foreground.setMaxStep(220f)
        foreground.setRange(600f)
        foreground.assetName="landscape/foreground/burdocks2"
        foreground.setDistance(2000f)
        foreground.setSpriteTree(null)
        // The foreground is attached to rootPart directly, so it sits beside the parallax group
        // rather than inside it.
        skyStage.rootPart.add(foreground)

        val pc = PcItem()
        pc.yRange = Interval(500f, 628f)
        pc.distanceRange = Interval(1200f, 2000f)
        skyParallax.add(pc)

        val sound = SoundController(context, windModel)
        sound.setPlay(isPlay())
        sound.start()
        soundController = sound
        addLayer(LabelLayout())
    }


    // Draws a grid of lines over the ground plane for debugging.
    private fun addDebugGrid(layer: Container) {
        // The step is 5000 / 100 = 50. At i = 10, the vertical line runs at x = -2000 from depth
        // 50 to 5050, and the horizontal line runs at depth 550 from x = -2500 to 2500.
        val len = 100
        val minDepth = 50f
        for (i in 0 until len) {
            val step = (2500f - -2500f) / len
            val verticalStart = Vector2(-2500f + i * step, minDepth)
            val verticalEnd = Vector2(-2500f + i * step, 5000f + minDepth)
            val verticalLine = LineSprite()
            verticalLine.setColor(0xff8888)
            verticalLine.setAlpha(0.8f)
            // Each endpoint is projected with its x and depth, and projectY is given 0 so the line
            // lies on the ground plane.
            verticalLine.setStart(Vector2(projector.projectX(verticalStart.coords[0], verticalStart.coords[1]), projector.projectY(0f, verticalStart.coords[1])))
            verticalLine.setEnd(Vector2(projector.projectX(verticalEnd.coords[0], verticalEnd.coords[1]), projector.projectY(0f, verticalEnd.coords[1])))
            verticalLine.setThickness(0.25f)
            val verticalActor = LandscapeActor(view, verticalLine)
            verticalActor.name = "debug_gride"
            layer.addChild(verticalActor)
            val horizontalStart = Vector2(-2500f, minDepth + 0 + i * step)
            val horizontalEnd = Vector2(2500f, minDepth + 0 + i * step)
            val horizontalLine = LineSprite()
            horizontalLine.setColor(0xff0000)
            horizontalLine.setAlpha(0.8f)
            horizontalLine.setStart(Vector2(projector.projectX(horizontalStart.coords[0], horizontalStart.coords[1]), projector.projectY(0f, horizontalStart.coords[1])))
            horizontalLine.setEnd(Vector2(projector.projectX(horizontalEnd.coords[0], horizontalEnd.coords[1]), projector.projectY(0f, horizontalEnd.coords[1])))
            horizontalLine.setThickness(0.25f)
            val horizontalActor = LandscapeActor(view, horizontalLine)
            horizontalActor.name = "debug_gride"
            layer.addChild(horizontalActor)
        }
    }


    override fun selectTrack(trackId: String) {
        life.onTrackStart(trackId)
    }

    override fun prepareShot(shotId: String, callback: Runnable) {
        // life is reset before the callback runs synchronously.
        life.resetForShot()
        callback.run()
    }

    override fun doLoad(parent: CompositeTask) {
        // If there is no UI atlas task, no UI layer is added at all.
        val appUiAtlasTask = context.appUiAtlasTask
        if (appUiAtlasTask != null) {
            val waitTask = WaitTask(appUiAtlasTask)
            // The UI layer is queued only after the atlas task finishes, and it joins the same
            // parent so its loading counts toward this landscape's load.
            waitTask.setOnFinishCallbackFun { addUiAtlasLayer(appUiAtlasTask, parent) }
            parent.add(waitTask)
        }
    }

    private fun addUiAtlasLayer(appUiAtlasTask: AtlasLoadTask, parent: CompositeTask) {
        // If the atlas failed, the method returns without adding a UI layer.
        if (!appUiAtlasTask.isSuccess()) return
        val uiAtlasLayer = SpriteTreeLoadTask(renderer, "${basePath}/ui", 2)
        // The same task is both loaded through parent and registered as a layer.
        parent.add(uiAtlasLayer)
        addLayer(uiAtlasLayer)
    }



    override fun doLandscapeChange(delta: LandscapeInfoDelta) {
        life.onLandscapeInfoChange()
    }

    override fun getActorList(): List<*>? {
        return tracker.getActors()
    }

    override fun doContentReady() {
        // super runs first so the base content is ready before the debug grid reads
        // life.container.
        super.doContentReady()
        if (debugGrid) {
            addDebugGrid(life.container)
        }
    }

    override fun doDispose() {
        // The parts created in doInit are released before super.doDispose runs.
        windModel.dispose()
        soundController.dispose()
        tracker.dispose()
        weather.dispose()
        super.doDispose()
    }



    override fun doLayout() {
        super.doLayout()
        // A new camera is built on every layout. With vectorScale 2 it gets x = -260 and z = 1520,
        // and y is half the view width.
        val camera = h7.Camera()
        camera.setX(view.vectorScale * -130f)
        camera.setY(view.width / 2)
        camera.setZ(view.vectorScale * 760f)
        camera.setNear(570f)
        camera.setFar(800f)
        view.setCamera(camera)
        // life lays itself out only after the new camera is set on the view.
        life.updateLayout()
    }

    override fun doPlayChange(value: Boolean) {
        windModel.setPlay(value)
        soundController.setPlay(value)
    }

    override fun getLength(): Long {
        // The landscape's length is the cycle length reported by life.
        return life.getCycleLength()
    }

}
