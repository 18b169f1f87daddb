/*
 * Builds and runs the animated village scene: it preloads the fixed-scenery spines, then on attach
 * places them, creates the characters through spriteFactory, starts their scripts and subscribes
 * to landscape, sky and weather changes. Sky changes turn the wind speed into a storm strength
 * that bends the tree and picks a storm-effect animation, and weather changes post or cancel a
 * rain event. doCommand maps text commands onto the scripts started at attach, and pointer
 * listeners cycle character skins. Attach needs the preload finished, because it requires every
 * spine but the snowman. Detach removes subscriptions and actors, and dispose frees the spines and
 * the native spine manager made in doInit.
 */
package app.character

import app.cat.RandomActionScheduler
import eh.ChickenFlock
import village.door.DoorController
import village.door.VillageActorOffset
import app.pasture.CowSpawner
import hc.LandscapeContextDelta
import app.dog.DogInteraction
import app.dog.DogScript
import debug.DebugFlags
import direction.directionSign
import kotlin.math.sign
import events.EventBus
import app.grandma.GrandmaBench
import app.grandma.InteractableScript
import app.grandpa.ActivityResult
import app.grandpa.GrandpaFishing
import app.grandpa.SceneController
import m5.JsonUtil
import rs.lib.mp.pixi.Fonts
import horse.VillageActor
import o6.NativeSpine
import math.ColorTransform
import math.MathUtils
import math.Vector2
import qh.TractorScript
import rs.lib.mp.pixi.TextFieldFactory
import rs.lib.mp.pixi.TextStyle
import rs.core.event.DeltaEvent
import rs.core.event.EventListener
import rs.core.log
import rs.core.task.CompositeTask
import rs.core.task.Task
import rs.lib.mp.gl.actor.ActorUtil
import rs.lib.mp.gl.actor.BaseActor
import rs.lib.mp.pixi.CircleShape
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.PointerEvent
import rs.lib.mp.spine.SpineObject
import u7.SpineManagerFactory
import u7.SpineManagerHolder
import yo.lib.mp.gl.landscape.actor.LandscapeActor
import rs.lib.mp.gl.actor.Actor
import kotlin.random.Random

/**
 * The actor fields are lateinit and are first assigned in doAfterAttach, so commands, listeners
 * and placement helpers that read them only work after an attach.
 */
class LifePart(landscape: LandscapePart, path: String) : LifeController(landscape, path) {
    lateinit var ball: LandscapeActor
    /**
     * Native handle from doInit, and 0 while none exists. doDispose checks and destroys it, then
     * resets it to 0.
     */
    private var spineManagerId: Long = 0
    lateinit var grandpaActor: Actor
    lateinit var dogActor: Actor
    private lateinit var catActor: Actor
    lateinit var horseActor: Actor
    lateinit var cowActor: Actor
    lateinit var pigActor: Actor
    lateinit var treeActor: Actor
    private lateinit var tractorActor: Actor
    lateinit var grandmaActor: Actor
    /**
     * Scenery spines filled by the preload callbacks and added to the scene in doAfterAttach. The
     * snowman one stays null when it was not loaded.
     */
    private var doorSpine: SpineObject? = null
    private var wellSpine: SpineObject? = null
    private var stumpSpine: SpineObject? = null
    private var treeSpine: SpineObject? = null
    private var treeAddSpine: SpineObject? = null
    private var snowmanSpine: SpineObject? = null
    lateinit var chickenFlock: ChickenFlock
    lateinit var doorController: DoorController
    lateinit var benchController: VillageActorOffset

    val spriteFactory = SpriteFactory(this)
    val weatherEffects = EventBus()

    /**
     * The holder is made on first read of spineManager, which can be doInit or doDispose,
     * whichever runs first.
     */
    private val spineManagerLazy = lazy { createSpineManagerHolder() }
    val spineManager: SpineManagerHolder get() = spineManagerLazy.value
    private val landscapeLayout = LandscapeLayout(landscape)

    /**
     * Candidate layout node ids searched by findPositionIdNear, in this order. The order settles
     * ties between equal distances.
     */
    private val positionIds = listOf(24, 5, 0, 23, 1, 21, 22)

    val animalIds = listOf(39, 38, 37, 43, 15, 11, 42, 29, 30, 31, 32)

    /**
     * Name of the looping storm animation now on the tree-add track, or "" when none loops. It is
     * reset on each attach, so the first storm tier after it starts its animation again.
     */
    private var currentStormAnimation = ""

    /**
     * Computed once, on first read, from the landscape region. The west list has no "holiday" or
     * "normal" skins and the other has no "american" skin.
     */
    private val seasonVariantsLazy = lazy {
        val isWest = landscape.style().region() == VillageStyle.Region.WEST
        if (isWest) {
            listOf("american", "naked_flowers", "naked_gray", "naked_strip", "winter")
        } else {
            listOf("holiday", "naked_flowers", "naked_gray", "naked_strip", "normal", "winter")
        }
    }
    private val seasonVariants: List<String> get() = seasonVariantsLazy.value

    /**
     * Computed once, like seasonVariants. Only the first entry differs between regions.
     */
    private val swimVariantsLazy = lazy {
        val isWest = landscape.style().region() == VillageStyle.Region.WEST
        if (isWest) {
            listOf("american", "swim", "winter")
        } else {
            listOf("russian", "swim", "winter")
        }
    }
    private val swimVariants: List<String> get() = swimVariantsLazy.value

    /**
     * Separate cursors for the grandpa, grandma and horse skin cycles. Each starts at 0, so the
     * first tap shows the second entry of its list.
     */
    private var skinIndex = 0
    private var altSkinIndex = 0
    private var colorIndex = 0

    private val skinCycleListener = object : EventListener<PointerEvent>() {
        override fun onEvent(e: PointerEvent) {
            // Taps are ignored while the part or grandpa is not interactive, and the index does not advance.
            if (!isActive || !grandpaActor.isInteractive()) return
            // With the five west variants, taps move the index 1, 2, 3, 4, 0, showing
            // "naked_flowers" through "winter" and then "american" again.
            skinIndex++
            skinIndex %= seasonVariants.size
            // Resetting to the setup pose after a skin change applies the new skin's attachments
            // to the current pose.
            grandpaActor.spineObject().getSkeleton().setSkin(seasonVariants[skinIndex])
            grandpaActor.spineObject().getSkeleton().setToSetupPose()
        }
    }

    private val altSkinCycleListener = object : EventListener<PointerEvent>() {
        override fun onEvent(e: PointerEvent) {
            if (!isActive || !grandmaActor.isInteractive()) return
            // The index wraps at the list size, so with three variants taps give 1, 2, 0, 1 and so
            // on.
            altSkinIndex++
            altSkinIndex %= swimVariants.size
            grandmaActor.spineObject().getSkeleton().setSkin(swimVariants[altSkinIndex])
            grandmaActor.spineObject().getSkeleton().setToSetupPose()
        }
    }

    private val colorCycleListener = object : EventListener<PointerEvent>() {
        override fun onEvent(e: PointerEvent) {
            if (!isActive || !horseActor.isInteractive()) return
            val spine = horseActor.spineObject()
            // The modulo is taken before the post-increment takes effect, so taps go white, grey,
            // brown, black, then white again.
            when (colorIndex++ % 4) {
                0 -> spine.getSkeleton().setSkin("white")
                1 -> spine.getSkeleton().setSkin("grey")
                2 -> spine.getSkeleton().setSkin("brown")
                3 -> spine.getSkeleton().setSkin("black")
            }
            spine.getSkeleton().setToSetupPose()
        }
    }

    /**
     * Each load gets a bind callback that stores its spine in a field. The composite is started
     * here before it is returned, so callers get a task that is already running.
     */
    override fun doCreatePreloadTask(): Task {
        val task = CompositeTask()
        task.add(spriteFactory.loadDoorSpine(::bindDoorSpine))
        task.add(spriteFactory.loadWellSpine(::bindWellSpine))
        task.add(spriteFactory.loadStumpSpine(::bindStumpSpine))
        task.add(spriteFactory.loadTreeSpine(::bindTreeSpine))
        task.add(spriteFactory.loadTreeAddSpine(::bindTreeAddSpine))
        // The snowman spine is requested only for a recent build, so snowmanSpine can stay null
        // and every later use of it accepts null.
        if (isSnowmanRecent()) {
            task.add(spriteFactory.loadSnowmanSpine(::bindSnowmanSpine))
        }
        task.start()
        return task
    }

    /**
     * Each bind callback but the snowman one throws if its load yields null, so a missing scenery
     * spine fails here rather than at attach.
     */
    private fun bindDoorSpine(spine: SpineObject?) { doorSpine = checkNotNull(spine) }
    private fun bindWellSpine(spine: SpineObject?) { wellSpine = checkNotNull(spine) }
    private fun bindStumpSpine(spine: SpineObject?) { stumpSpine = checkNotNull(spine) }
    private fun bindTreeSpine(spine: SpineObject?) { treeSpine = checkNotNull(spine) }
    private fun bindTreeAddSpine(spine: SpineObject?) { treeAddSpine = checkNotNull(spine) }
    private fun bindSnowmanSpine(spine: SpineObject?) { snowmanSpine = spine }

    /**
     * The spines are taken out of their actors before disposeActors runs
     * container.disposeChildren. They stay alive and are disposed later in doDispose.
     */
    override fun doDetach() {
        log("=== LifePart.doDetach()")
        detachSpine(container.getChildByName("door_spn"), doorSpine)
        detachSpine(container.getChildByName("well_spn"), wellSpine)
        detachSpine(container.getChildByName("stump_spn"), stumpSpine)
        detachSpine(container.getChildByName("tree_spn"), treeSpine)
        detachSpine(container.getChildByName("tree_add_spn"), treeAddSpine)
        // The snowman is looked up recursively and may be absent, and detachSpine returns early
        // for null.
        detachSpine(container.getChildByNameOrNullRecursive("snowman_spn"), snowmanSpine)
        disposeActors()
        // The same bound function references added in doAfterAttach are removed here, so repeated
        // attach and detach cycles do not stack listeners.
        land.context.onChange.remove(::onLandscapeContextChange)
        land.landscapeView().sky().onChange.remove(::onSkyChange)
        land.landscapeView().context().weather().onChange.remove(::onWeatherChange)
        // Pending effects such as a queued rain event are stopped and dropped, so none fire after
        // detach.
        weatherEffects.stopAll()
        weatherEffects.clear()
    }

    fun updateLayout() {
        landscapeLayout.update()
    }

    /**
     * Order matters: the ball and layout exist before the characters are made, the controllers and
     * flock are built before the actors, and the scenery spines are added after the scripts start.
     */
    override fun doAfterAttach() {
        super.doAfterAttach()
        log("LifePart.doAfterAttach()")
        ActorUtil.prepare(container)
        createBall()
        landscapeLayout.update()
        currentStormAnimation = ""

        // Subscriptions start before the actors exist, so a handler firing early could reach an
        // uninitialized lateinit field.
        land.context.onChange.add(::onLandscapeContextChange)
        land.landscapeView().sky().onChange.add(::onSkyChange)
        land.landscapeView().context().weather().onChange.add(::onWeatherChange)

        doorController = DoorController(view)
        benchController = VillageActorOffset(view)
        chickenFlock = ChickenFlock(view)

        grandpaActor = spriteFactory.createGrandpa()
        dogActor = spriteFactory.createDog()
        horseActor = spriteFactory.createHorse()

        cowActor = spriteFactory.createCow()
        pigActor = spriteFactory.createPig()
        catActor = spriteFactory.createCat()

        tractorActor = spriteFactory.createTractor()
        grandmaActor = spriteFactory.createGrandma()

        // The named actors are kept in fields for commands and placement, while createOtherActors
        // adds any remaining actors without returning them.
        spriteFactory.createOtherActors()

        // The horse script starts even when DebugFlags.noScripts is set, so the "cart" and "horse"
        // commands always find a VillageActor.
        horseActor.runScript(VillageActor(horseActor))

        if (!DebugFlags.noScripts) {
            dogActor.runScript(DogScript(dogActor))
            cowActor.runScript(CowSpawner(cowActor))
            tractorActor.runScript(TractorScript(tractorActor))
            grandpaActor.runScript(SceneController(grandpaActor))
            grandmaActor.runScript(InteractableScript(grandmaActor))
            // The cat gets a script only when both flags allow it. Without it, commands to the cat
            // do nothing.
            if (DebugFlags.catEnabled) {
                catActor.runScript(RandomActionScheduler(catActor))
            }
            chickenFlock.start()
        }

        // Each checkNotNull throws if attach runs before the preload task has bound that spine.
        val door = checkNotNull(doorSpine)
        door.setName("door")
        spriteFactory.addDoor(door)

        val well = checkNotNull(wellSpine)
        spriteFactory.addWell(well)

        val stump = checkNotNull(stumpSpine)
        spriteFactory.addStump(stump)

        val tree = checkNotNull(treeSpine)
        // The tree is the only scenery piece kept as an actor field.
        treeActor = spriteFactory.addTree(tree)

        val addTree = checkNotNull(treeAddSpine)
        spriteFactory.addTreeAdd(addTree)

        // May pass null when the snowman was not preloaded, or was cleared through
        // setSnowmanSpine.
        spriteFactory.addSnowman(snowmanSpine)

        // Applies the current wind once at attach instead of waiting for the first sky change.
        onSkyChange(null)
    }

    /**
     * Steps run in this order: scenery spines, then the spine manager holder, then the base class.
     * Only after that is the native manager checked for consistency and destroyed.
     */
    override fun doDispose() {
        log("=== LifePart.doDispose()")
        if (isDisposed) throw IllegalStateException("LifePart is already disposed")
        disposeSpine(doorSpine)
        disposeSpine(wellSpine)
        disposeSpine(stumpSpine)
        disposeSpine(treeSpine)
        disposeSpine(treeAddSpine)
        disposeSpine(snowmanSpine)
        spineManager.dispose()
        super.doDispose()
        // check throws IllegalStateException when the runtime reports the manager as inconsistent,
        // and then the manager is not destroyed.
        check(NativeSpine.runtime().checkConsistency(spineManagerId))
        NativeSpine.runtime().api().destroySpineManager(spineManagerId)
        spineManagerId = 0L
    }

    override fun doInit() {
        // The play state is copied to the holder before the native manager is created.
        spineManager.setPlay(isPlay)
        spineManagerId = NativeSpine.runtime().api().createSpineManager()
    }

    /**
     * Works even with a null event, as doAfterAttach calls it that way. It returns early when the
     * tree spine or its track 1 is missing, and the tree-add effects are then left alone too.
     */
    private fun onSkyChange(e: DeltaEvent?) {
        val windSpeed = land.context.windSpeed()
        val direction = Math.signum(windSpeed)
        val speed = Math.abs(windSpeed)
        // Storm strength grows with the square of the wind speed, clamped to 0..1
        val strength = Math.min(Math.max(0.6125f * (speed * speed) / 137.8125f, 0f), 1f)
        val state = treeSpine?.getState() ?: return
        val current = state.getCurrent(1) ?: return
        // The tree's track 1 is faded by the signed strength against the wind sign. For the -10
        // example the alpha is 0.444.
        current.setAlpha(-direction * strength)
        val treeAdd = container.getChildByName("tree_add_spn") as? BaseActor ?: return
        val addState = treeAddSpine?.getState() ?: return
        // Zero wind has direction 0 and falls to direction 2, the same as negative wind.
        treeAdd.setDirection(if (direction > 0f) 1 else 2)
        var addTrack = addState.getCurrent(0)
        // The tiers split at 0.2, 0.333 and 0.666. A strength of 0.444 gives "winter_storm_snow2"
        // in winter and "autumn_storm_leaf2" in any other season. Below 0.2 no animation is
        // chosen.
        val animation = if (land.context.season.value() == "winter") {
            if (strength < 0.2f) {
                ""
            } else if (strength < 0.333f) {
                "winter_storm_snow"
            } else if (strength < 0.666f) {
                "winter_storm_snow2"
            } else {
                "winter_storm_snow3"
            }
        } else if (strength < 0.2f) {
            ""
        } else if (strength < 0.333f) {
            "autumn_storm_leaf"
        } else if (strength < 0.666f) {
            "autumn_storm_leaf2"
        } else {
            "autumn_storm_leaf3"
        }
        // With no storm tier the current track is not cleared. It stops looping and plays out, and
        // the next storm tier starts it again.
        if (animation == "") {
            addTrack?.setLoop(false)
            currentStormAnimation = ""
        } else if (currentStormAnimation != animation) {
            currentStormAnimation = animation
            addTrack = addState.setAnimation(0, animation, true)
        }
        // The time scale is the normalized strength times 1.2 plus 0.35. It also applies to a
        // track left playing out with no tier, or to the null-safe case of no track.
        addTrack?.setTimeScale(MathUtils.normalize(strength, 0.2f, 1f) * 1.2f + 0.35f)
    }

    /**
     * The event delta is cast without a check, so this handler expects only LandscapeContextDelta
     * payloads. The flock is refreshed only for full or season changes.
     */
    private fun onLandscapeContextChange(e: DeltaEvent) {
        val delta = e.delta as LandscapeContextDelta
        if (delta.all || delta.season) {
            chickenFlock.update()
        }
    }

    /**
     * Replaces the stored snowman spine that doDetach, doDispose and the next attach use. It does
     * not touch the display tree.
     */
    fun setSnowmanSpine(value: SpineObject?) { snowmanSpine = value }

    /**
     * Only one "rain" event is kept pending: while one is held, more rain updates add none. Any
     * non-rain weather cancels it.
     */
    private fun onWeatherChange(e: Any?) {
        if (view.context().weather().current.precipitation.isRain()) {
            if (!weatherEffects.contains("rain")) {
                weatherEffects.post(EventBus.Event("rain", null), 8000)
            }
        } else {
            weatherEffects.cancel("rain")
        }
    }

    /**
     * Does nothing for a missing or non-actor object, an already disposed actor, or a null spine.
     * Otherwise the actor's content becomes an empty DisplayObject in place of the removed spine.
     */
    private fun detachSpine(e: DisplayObject?, obj: SpineObject?) {
        val container = e as? BaseActor ?: return
        if (container.isDisposed) return
        if (obj != null) {
            container.removeChild(obj)
            container.content = DisplayObject()
        }
    }

    /**
     * Makes a yellow circle of radius 20 named "ball" with an empty text label beside it. The
     * label is pivoted on the circle's vertical pivot so the two line up.
     */
    private fun createBall() {
        val circle = CircleShape()
        circle.setColor(0xFFFF00)
        circle.setRadius(20f)

        ball = LandscapeActor(view, circle)
        ball.setName("ball")
        ball.setZOrderUpdateEnabled(true)

        val textStyle = TextStyle(Fonts.defaultFont(), 15)
        val child = TextFieldFactory.create(textStyle)
        child.setText("")
        child.setX(10f)
        child.setPivotY(circle.getPivotY())
        ball.addChild(child)

        // World coordinates are set after the ball joins the container. It sits at x 0, y 0 and z
        // 250, and its z-order is kept updated.
        container.addChild(ball)
        ball.setWorldZ(250f)
        ball.setWorldX(0f)
        ball.setWorldY(0f)
    }

    /**
     * The flock is disposed first, then every container child. Each actor is disposed only if it
     * is not already disposed, which covers actors that were container children. The cat and
     * grandma are also checked for initialization.
     */
    private fun disposeActors() {
        chickenFlock.dispose()
        container.disposeChildren()

        if (!dogActor.isDisposed) dogActor.dispose()
        if (::catActor.isInitialized && !catActor.isDisposed) catActor.dispose()
        if (!horseActor.isDisposed) horseActor.dispose()
        if (!cowActor.isDisposed) cowActor.dispose()
        if (!pigActor.isDisposed) pigActor.dispose()
        if (!tractorActor.isDisposed) tractorActor.dispose()
        if (::grandmaActor.isInitialized && !grandmaActor.isDisposed) grandmaActor.dispose()
        if (!grandpaActor.isDisposed) grandpaActor.dispose()
    }

    private fun disposeSpine(spine: SpineObject?) {
        if (spine != null && !spine.isDisposed) spine.dispose()
    }

    private fun createSpineManagerHolder(): SpineManagerHolder {
        return SpineManagerFactory.create(renderer)
    }

    /**
     * Each placement waits for its actor through whenReady, then sets a fixed position and freezes
     * one animation frame.
     */
    fun placeAnimalsOnDay() {
        grandmaActor.whenReady { placeBench(it) }
        dogActor.whenReady { placeLyingDog(it) }
        catActor.whenReady { placeTree(it) }
        cowActor.whenReady { placePastureCow(it) }
    }

    fun onTrackStart(trackId: String) {
        if (trackId == "daySwipe") {
            startDaySwipeScripts()
        }
    }

    /**
     * Runs only for the "daySwipe" track (see onTrackStart). Each call replaces the actor's main
     * script with a new one before starting its sub-script.
     */
    private fun startDaySwipeScripts() {
        grandpaActor.whenReady { startHolidayFishing(it) }
        grandmaActor.whenReady { startGrandmaBench(it) }
        dogActor.whenReady { startDogInteraction(it) }
    }

    /**
     * Used as the completion callback of the "mona" command, so grandpa starts painting after
     * grandma's scene.
     */
    private fun startGrandpaPainting() {
        (grandpaActor.getScript() as SceneController).startPainting(1, 2)
    }

    /**
     * The new SceneController, set to the holiday outfit, replaces grandpa's attach-time script.
     * The fishing sub-script targets grandpaActor, which is the same actor passed in here.
     */
    private fun startHolidayFishing(it: Actor) {
        val script = SceneController(it)
        script.setOutfit("holiday")
        it.runScript(script)

        val fishing = GrandpaFishing(script, grandpaActor, 0)
        fishing.setCatch("goldenFish")
        script.runSubScript(fishing)
    }

    private fun startGrandmaBench(it: Actor) {
        val script = InteractableScript(it)
        it.runScript(script)
        script.runSubScript(GrandmaBench(script, grandmaActor, 0))
    }

    /**
     * The dog is placed 180 to the left of and 10 in front of layout node 18 along z, is made
     * visible, and faces direction 2 before its interaction starts.
     */
    private fun startDogInteraction(it: Actor) {
        val script = DogScript(it)
        it.runScript(script)
        val position = layoutHelper.node(18).position()
        it.setWorldX(position.coords()[0] - 180f)
        it.setWorldZ(position.coords()[1] - 10f)
        it.setVisible(true)
        it.setDirection(2)
        script.runSubScript(DogInteraction(dogActor))
    }

    /**
     * The light color transform is computed from the cow's distance and applied before the pose is
     * frozen, so the still cow matches the scene lighting.
     */
    private fun placePastureCow(it: Actor) {
        val position = layoutHelper.node(42).position()
        it.setWorldX(position.coords()[0] + 150f)
        it.setWorldZ(position.coords()[1])
        it.setVisible(true)
        it.setDirection(1)

        val spine = it.spineObject()
        val transform = spine.requestColorTransform()
        view.context().computeLightTransform(transform, it.getDistanceMeters(), "ground")
        spine.applyColorTransform()

        // A time scale of 0 with a track time of 0 holds the first frame of the non-looping
        // animation instead of playing it.
        val track = spine.setAnimation(0, "pasture/default_head_pinching_grass", false)
        track.setTimeScale(0f)
        track.setTrackTime(0 / 30f)
    }

    /**
     * No-op callbacks passed to the dog-play and snowman activities. Their results are discarded.
     */
    private fun ignoreDogPlayEvent(e: ActivityResult) {}
    private fun ignoreSnowmanEvent(e: ActivityResult) {}

    /**
     * Grandma is set 40 to the left of layout node 34, at y -10 and one unit deeper in z, facing
     * direction 2, and frozen on the first frame of "bench/idle".
     */
    private fun placeBench(it: Actor) {
        val position = layoutHelper.node(34).position()
        it.setWorldX(position.coords()[0] - 40f)
        it.setWorldY(-10f)
        it.setWorldZ(position.coords()[1] + 1f)
        it.setVisible(true)
        it.setDirection(2)
        val track = it.spineObject().setAnimation(0, "bench/idle", false)
        track.setTimeScale(0f)
        track.setTrackTime(0 / 30f)
    }

    private fun placeLyingDog(it: Actor) {
        val position = layoutHelper.node(5).position()
        it.setWorldX(position.coords()[0] + 30f)
        it.setWorldZ(position.coords()[1])
        it.setVisible(true)
        it.setDirection(2)
        val track = it.spineObject().setAnimation(0, "idle/lie_default", false)
        track.setTimeScale(0f)
        track.setTrackTime(0 / 30f)
    }

    private fun placeTree(it: Actor) {
        val position = layoutHelper.node(8).position()
        it.setWorldX(position.coords()[0])
        it.setWorldZ(position.coords()[1])
        it.setVisible(true)
        it.setDirection(1)
        val track = it.spineObject().setAnimation(0, "idle/tree_idle", false)
        track.setTimeScale(0f)
        track.setTrackTime(0 / 30f)
    }

    /**
     * Returns the id of the nearest node whose x offset from the anchor has the sign
     * directionSign(direction) gives and is at least minDist, or -1 when none qualifies. Example:
     * anchor x 100 and minDist 50, with node x values 300 and 180 on the matching side, give
     * offsets 200 and 80, so the 180 node wins.
     */
    fun findPositionIdNear(anchor: Vector2, direction: Int, minDist: Float): Int {
        var best = Float.MAX_VALUE
        var bestId = -1
        for (id in positionIds) {
            val position = layoutHelper.node(id).position()
            val dx = position.coords()[0] - anchor.coords()[0]
            if (directionSign(direction) != sign(dx).toInt()) continue
            if (Math.abs(dx) < minDist) continue
            // Only strictly farther nodes are skipped, so on equal distance the later id in
            // positionIds replaces the earlier one.
            if (Math.abs(dx) > best) continue
            best = Math.abs(dx)
            bestId = id
        }
        return bestId
    }

    /**
     * Returns false when the part is inactive, grandpa has no script, the argument is null, the
     * command is unknown, or the command is one of the listed names with no activity. Otherwise it
     * returns true after starting the activity on the matching actor's script.
     */
    override fun doCommand(arg: String?): Boolean {
        if (!isActive || grandpaActor.getScript() == null || arg == null) return false
        when (arg) {
            "cart" -> {
                val season = view.context().season().value()
                // Winter picks cart scene 4 or 5, and other seasons pick 2 or 3. Each is chosen at
                // random and shown with the flag true.
                val variants = if (season == "winter") listOf(4, 5) else listOf(2, 3)
                (horseActor.getScript() as VillageActor).showScene(variants.random(), true)
            }
            "horse" -> {
                (horseActor.getScript() as VillageActor).showScene(mutableListOf(0, 1, 6).random(), true)
            }
            "axe" -> {
                return false // no axe activity
            }
            "c" -> {
                // The cat may not have been assigned, or may have no script. In that case the
                // command is accepted and does nothing.
                if (::catActor.isInitialized) {
                    (catActor.getScript() as? RandomActionScheduler)?.startWalkIn()
                }
            }
            "a" -> {
                val script = grandpaActor.getScript() as SceneController
                script.runSequenceA()
            }
            "b" -> {
                // The "b" command first replaces grandma's script with a new InteractableScript,
                // so the sequence starts from a fresh script and not the one from attach.
                grandmaActor.runScript(InteractableScript(grandmaActor))
                (grandmaActor.getScript() as InteractableScript).runSequenceB()
            }
            "cat" -> {
                if (::catActor.isInitialized) {
                    (catActor.getScript() as? RandomActionScheduler)?.startRandomRoad()
                }
            }
            "cat_turns" -> {
                if (::catActor.isInitialized) {
                    (catActor.getScript() as? RandomActionScheduler)?.startWalkOut()
                }
            }
            "bench" -> {
                val script = grandpaActor.getScript() as SceneController
                script.startBench(0)
            }
            "book" -> {
                val script = grandpaActor.getScript() as SceneController
                script.startBench(3, 1)
            }
            "bucket" -> {
                (grandpaActor.getScript() as SceneController).startBucket()
            }
            "cow" -> {
                (cowActor.getScript() as CowSpawner).spawnCow()
            }
            "d" -> {
                (dogActor.getScript() as DogScript).setMode(0)
            }
            "dog" -> {
                (dogActor.getScript() as DogScript).startDogAction()
            }
            "duck" -> {
                (grandpaActor.getScript() as SceneController).startSwim(true)
            }
            "fish" -> {
                val script = grandpaActor.getScript() as SceneController
                script.startFishing()
            }
            "guitar" -> {
                val script = grandpaActor.getScript() as SceneController
                script.startBench(1, 1)
            }
            "kite" -> {
                return false // no kite activity
            }
            "milk" -> {
                (grandmaActor.getScript() as InteractableScript).startMilking(2)
            }
            "mona" -> {
                (grandmaActor.getScript() as InteractableScript).startMona(Random.nextInt(3)) { startGrandpaPainting() }
            }
            "mushroom" -> {
                val script = grandpaActor.getScript() as SceneController
                script.startMushroom(1)
            }
            "pig_chase" -> {
                val script = grandpaActor.getScript() as SceneController
                script.startPigChase()
            }
            "cup" -> {
                (grandpaActor.getScript() as SceneController).startCup(Random.nextInt(3))
            }
            "scythe" -> {
                (grandpaActor.getScript() as SceneController).startScythe()
            }
            "artist" -> {
                (grandpaActor.getScript() as SceneController).startPainting(0)
            }
            "swim" -> {
                val script = grandpaActor.getScript() as SceneController
                script.startSwim(false)
            }
            "tractor" -> {
                (tractorActor.getScript() as TractorScript).startDrive(1)
            }
            "tree" -> {
                return false // no tree activity
            }
            "sleigh" -> {
                val script = grandpaActor.getScript() as SceneController
                script.startSleigh(1)
            }
            "sunbathe" -> {
                return false // no sunbathing activity
            }
            "turns" -> {
                val script = grandpaActor.getScript() as SceneController
                script.startTurns()
            }
            "dog_play" -> {
                (grandpaActor.getScript() as SceneController).startDogPlay(dogActor, Random.nextInt(3)) { ignoreDogPlayEvent(it) }
            }
            "thinking" -> {
                return false // no thinking activity of grandpa's own
            }
            "balalayka" -> {
                val script = grandpaActor.getScript() as SceneController
                script.startBench(2, 1)
            }
            "workout" -> {
                (grandpaActor.getScript() as SceneController).startWorkout(1)
            }
            "yoga" -> {
                (grandpaActor.getScript() as SceneController).startYoga(1)
            }
            "ski" -> {
                return false // no ski activity
            }
            "spade" -> {
                (grandpaActor.getScript() as SceneController).startSpade(1)
            }
            "skating" -> {
                (grandpaActor.getScript() as SceneController).startSkating(1)
            }
            "snowman" -> {
                (grandpaActor.getScript() as SceneController).startSnowman(Random.nextInt(3)) { ignoreSnowmanEvent(it) }
            }
            "tamburin" -> {
                (grandpaActor.getScript() as SceneController).startTambourine(1)
            }
            else -> return false
        }
        return true
    }

    /**
     * A cycled pause stops spine playback and an uncycled one resumes it.
     */
    override fun doPauseChange(cycled: Boolean) {
        spineManager.setPlay(!cycled)
    }

    /**
     * Reads the navigation graph from the layout each time, so it follows the latest
     * landscapeLayout.update.
     */
    @get:JvmName("layoutHelperValue") private val layoutHelper: NavGraph get() = landscapeLayout.graph()
    val positionIdsList: List<Int> get() = positionIds
    /**
     * Chosen by season on each read, returning a new ColorTransform with one value pair for winter
     * and another for every other season.
     */
    @get:JvmName("backgroundTintValue") private val backgroundTint: ColorTransform
        get() = if (view.context().season().value() == "winter") {
            ColorTransform(0f, 0f, 0.5019608f, 0.13725491f)
        } else {
            ColorTransform(0f, 0f, 0f, 0.27450982f)
        }

    // The snowman stays for a week after it was built
    private fun isSnowmanRecent(): Boolean {
        // A missing "snowman_build_timestamp" key reads as 0L. The result decides at preload
        // whether the snowman spine is loaded at all.
        val timestamp = view.context().moment.time()
        val buildTimestamp = JsonUtil.readLong(
            land.info().customJson, "snowman_build_timestamp", 0L)
        return timestamp - buildTimestamp <= 604_800_000L
    }

    val spineManagerIdValue: Long get() = spineManagerId
    /**
     * The cast throws if land is not a LandscapePart.
     */
    val landscape: LandscapePart get() = land as LandscapePart
    val treeSpineValue: SpineObject? get() = treeSpine

    /**
     * Each getter returns the single instance held in this object, so a caller can later remove
     * the same listener it added.
     */
    fun getAltSkinCycleListener(): EventListener<PointerEvent> {
        return altSkinCycleListener
    }

    fun getBackgroundTint(): ColorTransform {
        return backgroundTint
    }

    fun getColorCycleListener(): EventListener<PointerEvent> {
        return colorCycleListener
    }

    fun getLayoutHelper(): NavGraph {
        return layoutHelper
    }

    fun getSkinCycleListener(): EventListener<PointerEvent> {
        return skinCycleListener
    }
}
