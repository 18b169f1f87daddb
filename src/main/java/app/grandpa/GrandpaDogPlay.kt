/*
 * Runs grandpa's fetch game with the dog as custom states numbered from 2001 up, layered over the
 * base scene's states. onInitialize either cancels the scene or queues the setup states,
 * loadResources creates the stick and sausage actors, and chooseNextAction picks each next round
 * from the dog's readiness, its distance and the remaining throw count. changeState starts a
 * round's animation, and updateState then moves the stick or sausage every frame, by linear
 * interpolation on throwProgress or by exponential easing. The gameEnded flag, set from outside
 * through setGameEnded, sends a running throw to state 3 and makes the next decision end the game.
 */
package app.grandpa

import app.character.CharacterActor
import app.character.scene
import debug.DebugFlags
import app.dog.DogScript
import app.dog.EntranceScript
import events.EventBus
import color.createColorTransform
import kotlin.math.exp
import kotlin.random.nextInt
import math.MathUtils
import math.Vector2
import mood.Mood
import rs.core.p
import rs.lib.mp.gl.actor.Actor

class GrandpaDogPlay(
    controller: SceneController,
    actor: Actor,
    private val mood: Mood,
    behaviorFactory: Int
) : GrandpaScene("grandpa_dog_play", controller, actor, behaviorFactory) {

    companion object {
        // Number of throws before the game ends
        private val retryRange = IntRange(3, 5)
        /**
         * Added to grandpa's world position to give the point the stick drifts toward before it is
         * picked up.
         */
        private val dogOffset = Vector2(-45f, 0f)
        val stickRotationRange = Vector2(45f, 5f)
        /**
         * Added to grandpa's position as the start point of both stick flights.
         */
        private val catchOffset = Vector2(-95f, -83f)
        /**
         * Subtracted from the dog's position as the end point of the flight to the dog.
         */
        private val dogTargetOffset = Vector2(-36f, 70f)
        val rotationStart = Vector2(-45f, -0f)
        // Start and end rotation in degrees while the stick flies to the dog
        private val catchRotation = Vector2(-37f, -397f)
        /**
         * X is the start scale and y the end scale; both are 0.75, so the interpolated scale stays
         * 0.75 for the whole flight.
         */
        val stickScale = Vector2(0.75f, 0.75f)
        /**
         * Added to the sausage bone's position when the sausage is placed; its y also sets the
         * easing target height.
         */
        private val sosiskaOffset = Vector2(-9f, 5f)
        /**
         * Sosiska offset x is -9, so this is -9 - 90 = -99.
         */
        val defaultAngle = sosiskaOffset.toArray()[0].toInt() - 90
        // Start and end rotation in degrees while the stick is thrown over
        private val throwRotation = Vector2(143f, -540f)
    }

    /**
     * Fraction from 0 to 1 of the current stick flight; it is reset to 0 when each throw starts.
     */
    private var throwProgress = 0f
    /**
     * Becomes true on the spine "stick" event and gates the flight code in updateState.
     */
    private var stickAttached = false
    private var gameEnded = false
    var stickActor: Actor? = null
        private set
    var sosiskaActor: Actor? = null
        private set
    /**
     * Decremented when each 2001, 2002 or 2003 round starts; once it is no longer above 0,
     * chooseNextAction moves on to petting and ending.
     */
    private var throwCount = 0
    private val animationNames = arrayOf("dog/throw_stick", "dog/pet_the_dog", "dog/sosiska")
    private var sosiskaVisible = true

    init {
        throwCount = random.nextInt(retryRange)
    }

    private fun getDogActor(): Actor = scene.dogActor

    /**
     * Yields null when the dog's script is not a DogScript or its entrance is not an
     * EntranceScript.
     */
    private fun getDogScript(): EntranceScript? {
        return (getDogActor().script as? DogScript)?.entrance as? EntranceScript
    }

    /**
     * The dog counts as nearby only when its entrance start type is not 4, its worldZ is at most
     * 350 and its alpha is at least 0.9.
     */
    private fun isDogNearby(): Boolean {
        val dogScript = getDogScript()
        if (dogScript != null && dogScript.getStartType() != 4 && getDogActor().worldZ <= 350f) {
            return getDogActor().content.alpha >= 0.9f
        }
        return false
    }

    private fun moveStickTowardPlayer(delta: Float) {
        val stick = checkNotNull(this.stickActor)
        val animState = checkNotNull(getTrackEntries()[0])
        val time = animState.trackTime
        // Once track time passes 20/30, progress exceeds 1, and the stick is hidden instead of
        // moved.
        val pickupProgress = MathUtils.progress(time, 0f, 20f / 30f)
        if (pickupProgress > 1f) {
            stick.isVisible = false
            return
        }
        val currentPos = stick.worldPositionXY
        val targetPos = actor.worldPositionXY.plus(dogOffset)
        // Each frame the remaining gap is multiplied by exp(-4 * delta); with the 0.1 delta cap
        // that is about 0.67, so about a third of the gap closes.
        val alpha = exp(-delta * 4f)
        stick.setWorldPositionXY(targetPos.plus(currentPos.minus(targetPos).times(alpha)))
    }

    /**
     * Runs through whenReady in loadResources when the dog was not nearby; it puts the dog in mode
     * 3 and then posts the start event.
     */
    private fun onStickReady() {
        val dogScript = this.getDogActor().script as DogScript
        dogScript.setMode(3)
        this.eventBus.post(EventBus.Event("dog_fetch_start", this, this.startFlags))
    }

    private fun setupStickAnimation(stick: Actor) {
        // A default mix of 0 makes animation changes switch at once, with no blending.
        stick.spine.defaultMix = 0f
        stick.spine.setAnimation(0, "animation", true)
    }

    private fun setupSosiskaAnimation(sosiska: Actor) {
        sosiska.spine.defaultMix = 0f
        sosiska.spine.setAnimation(0, "animation", true)
    }

    // Shows or hides the sausage slot on the grandpa's own skeleton
    private fun setSosiskaVisible(visible: Boolean) {
        sosiskaVisible = visible
        // An alpha of 0 hides the slot without removing it from the skeleton.
        val colorTransform = createColorTransform(if (visible) 1f else 0f)
        this.getSpineObject().setSlotColorTransform("sosiska", colorTransform)
    }

    private fun onStickEvent(eventType: Int, event: String) {
        // Only event type 5 named "stick" releases the stick; updateState then starts flying it
        // because stickAttached is true.
        if (eventType == 5 && event == "stick") {
            stickAttached = true
            stickActor?.isVisible = true
        }
    }

    /**
     * Registered on the dog's event dispatcher for each 2001 or 2002 round and hides the stick
     * when the dog's action completes.
     */
    private fun onThrowComplete() {
        stickAttached = false
        stickActor?.isVisible = false
    }

    // Eases the dropped sausage toward its resting scale and height; true once it has settled
    private fun stepSosiska(delta: Float): Boolean {
        val animState = getTrackEntries()[0]
        val sosiska = checkNotNull(sosiskaActor)
        // Nothing moves until grandpa's track 0 has finished or is gone; the first call after that
        // places the sausage at the bone, and later calls ease it.
        if (animState == null || animState.isComplete) {
            val bonePos = getSkeleton().getBonePosition("sosiska")
            if (sosiska.isVisible) {
                // With rate 1 and a 0.1 s frame, about 0.905 of the gap to each target remains.
                val alpha = exp(-delta * 1f)
                val scaleTarget = 0.70312494f
                sosiska.scale = (sosiska.scale - scaleTarget) * alpha + scaleTarget
                val targetY = bonePos.toArray()[1] + sosiskaOffset.toArray()[1] + 6f
                sosiska.worldY = targetY + (sosiska.worldY - targetY) * alpha
                // The sausage counts as settled once its scale is within 0.01 of the target.
                return Math.abs(sosiska.scale - scaleTarget) < 1e-2f
            } else {
                setSosiskaVisible(false)
                sosiska.isVisible = true
                sosiska.setWorldPositionXY(bonePos.plus(sosiskaOffset))
                sosiska.worldZ = actor.worldZ
            }
        }
        return false
    }

    override fun changeState(state: Int, param: Int) {
        if (DebugFlags.verbose && isDebugMode) {
            p("===" + actor.name + ".setState(" + getStateName(state) + ", " + param + ")")
        }
        // States below 2000 belong to the base scene; the custom ones record currentState and
        // stateValue, and 2002 later reads stateValue as its throw offset.
        if (state < 2000) {
            super.changeState(state, param)
            return
        }
        currentState = state
        stateValue = param
        when (state) {
            2001, 2002 -> {
                // An ended game skips the throw and returns to state 3, so throwCount is not
                // spent.
                if (gameEnded) {
                    switchState(3)
                    return
                }
                throwCount--
                throwProgress = 0f
                stickAttached = false
                val animTrack = playTrack(0, animationNames[0], false, true)
                // Routes grandpa's spine events into onStickEvent, which marks the moment of
                // release.
                animTrack?.listener = { _, eventType, _, event ->
                    onStickEvent(eventType, event)
                }
                val dogScript = checkNotNull(getDogScript())
                // The dispatcher is cleared before the new completion handler is added, so
                // repeated rounds do not stack handlers.
                dogScript.getEventDispatcher().clearListeners()
                dogScript.getEventDispatcher().onComplete {
                    onThrowComplete()
                }
            }
            2003 -> {
                // A sausage round also uses up one throw.
                throwCount--
                setSosiskaVisible(true)
                val transform = getVelocity()
                transform.toArray()[0] = 0f
                transform.toArray()[1] = 0f
                transform.toArray()[2] = 0f
                playTrack(0, animationNames[2], false)
            }
            2004 -> {
                setHeadVariation(CharacterActor.HeadVariation.RANDOM)
                playAnimation(0, animationNames[1], false, false, false, 1f)
            }
            // Hides the stick, tells listeners the game is finished and hands control back to base
            // state 3.
            2005 -> {
                setHeadVariation(CharacterActor.HeadVariation.RANDOM)
                stickActor?.isVisible = false
                this.eventBus.post(EventBus.Event("dog_fetch_finish", this))
                switchState(3)
            }
        }
    }

    /**
     * Checks run in a fixed order: an ended game, then a dog that is not ready (wait), then a far
     * dog, then throws left, and finally petting and ending.
     */
    override fun chooseNextAction() {
        val dogScript = getDogScript()
        if (gameEnded) {
            // The dog's head is petted first only when it is waiting; the ending commands follow
            // in every case.
            if (dogScript != null && dogScript.isWaiting) {
                sendCommand(2004)
            }
            sendCommand(2005)
            queueState(14, 2)
            sendCommand(18)
            sendCommand(500)
            sendCommand(5)
            return
        }
        if (dogScript == null || !dogScript.isReady) return
        // For example, grandpa at x 100 and the dog at x 350 are 250 apart, above 200, so a jump
        // or sausage round starts instead of a throw.
        if (Math.abs(actor.worldX - dogScript.actor.worldX) > 200f) {
            when (random.nextInt(2)) {
                0 -> {
                    sendCommand(2001)
                    sendCommand(19)
                    this.eventBus.post(EventBus.Event("dog_fetch_jump", this))
                }
                1 -> {
                    sendCommand(2003)
                    sendCommand(19)
                    this.eventBus.post(EventBus.Event("dog_fetch_sausage", this))
                }
            }
            return
        }
        if (throwCount > 0) {
            when (random.nextInt(2)) {
                0 -> {
                    this.eventBus.post(EventBus.Event("dog_fetch_go_to_initial", this))
                }
                1 -> {
                    // This gives -120 up to 119; the value becomes the 2002 state value and the
                    // event parameter.
                    val throwDirection = random.nextInt(-120, 120)
                    queueState(2002, throwDirection)
                    sendCommand(19)
                    this.eventBus.post(EventBus.Event("dog_fetch_throwover_start", this, throwDirection))
                }
            }
        } else {
            this.eventBus.post(EventBus.Event("dog_fetch_pet", this))
            sendCommand(2004)
            sendCommand(2005)
            // The same ending sequence as the ended-game branch above, run once the throws are
            // used up.
            queueState(14, 2)
            sendCommand(18)
            sendCommand(500)
            sendCommand(5)
        }
    }

    fun setGameEnded(ended: Boolean) {
        gameEnded = ended
    }

    override fun getStateName(state: Int): String {
        return when (state) {
            2001 -> "THROW_IN_MOUTH"
            2002 -> "THROW_OVER"
            2003 -> "SAUSAGE"
            2004 -> "PET_HEAD"
            2005 -> "END_GAME"
            else -> super.getStateName(state)
        }
    }

    /**
     * The finish event is posted on removal even if state 2005 already posted it, and both helper
     * actors are disposed.
     */
    override fun onRemove() {
        super.onRemove()
        this.eventBus.post(EventBus.Event("dog_fetch_finish", this))
        stickActor?.dispose()
        sosiskaActor?.dispose()
    }

    override fun onInitialize() {
        val dogScript = this.getDogScript()
        // The game proceeds with no dog script, with flag 2, or with a nearby dog; in any other
        // case the scene is cancelled.
        if (dogScript == null || hasFlag(2) || isDogNearby()) {
            sendCommand(1001)
            sendCommand(1002)
            if (this.hasFlag(1)) {
                // Path point 1 moved 30 in depth, the walked route's target. Its x becomes worldX and its y becomes worldZ.
                val path = getPath().getPoint(1).toVector().plus(Vector2(0f, 30f))
                actor.worldX = path.toArray()[0]
                actor.worldZ = path.toArray()[1]
            } else {
                sendCommand(18)
                sendCommand(501)
                // Command 1009 is sent only when the mood is positive and grandpa's hands are
                // empty.
                if (mood.isPositive && !this.hasHandItems()) {
                    sendCommand(1009)
                }
                queueState(12, 0)
                queueState(13, 30)
                queueState(15, 1)
                queueState(502, 0)
            }
            // Grandpa's head turns toward the dog for the whole game.
            setHeadVariation(CharacterActor.HeadVariation.TARGET, this.getDogActor())
            super.onInitialize()
        } else {
            cancel()
        }
    }

    override fun updateState(timeMs: Long) {
        super.updateState(timeMs)
        // Milliseconds become seconds, capped at 0.1, so a 250 ms frame counts as 0.1 s.
        val delta = Math.min(timeMs / 1e3f, 0.1f)
        when (currentState) {
            3 -> super.changeState(3, 0)
            2001 -> {
                if (gameEnded) {
                    switchState(3)
                    return
                }
                val dogScript = this.getDogScript()
                if (stickAttached) {
                    val animState = checkNotNull(checkNotNull(dogScript).getTrackEntries()[0])
                    // The time left until the dog's track reaches 1 s, divided by its time scale;
                    // trackTime 0.4 at scale 1 gives 0.6 s.
                    val duration = (30 / 30f - animState.trackTime) / animState.timeScale
                    val stickStart = Vector2(actor.worldX, actor.worldY).plus(catchOffset)
                    val stickEnd = Vector2(dogScript.actor.worldX, dogScript.actor.worldY).minus(dogTargetOffset)
                    // Progress moves toward 1 by the remaining gap times delta over duration; from
                    // 0 with delta 0.1 and duration 0.6 it grows by about 0.167.
                    throwProgress += (1f - throwProgress) * delta / duration
                    val position = stickStart.plus(stickEnd.minus(stickStart).times(throwProgress))
                    val stick = checkNotNull(stickActor)
                    stick.worldX = position.toArray()[0]
                    stick.worldY = position.toArray()[1]
                    stick.worldZ = actor.worldZ
                    val currentScale = throwProgress
                    val startScale = stickScale.toArray()[0]
                    val endScale = stickScale.toArray()[1]
                    stick.scale = startScale + (endScale - startScale) * currentScale
                    val currentRotation = throwProgress
                    val startRotation = catchRotation.toArray()[0]
                    val endRotation = catchRotation.toArray()[1]
                    // The rotation runs from -37 to -397 degrees, one full turn, and is converted
                    // to radians.
                    stick.rotation = (startRotation + (endRotation - startRotation) * currentRotation) * (Math.PI.toFloat() / 180f)
                    if (throwProgress >= 1f) {
                        stickAttached = false
                        stick.isVisible = false
                        this.eventBus.post(EventBus.Event("dog_fetch_catch", this))
                    }
                } else {
                    // After the stick has flown, or once the dog is ready, the round ends; until
                    // then the stick drifts toward grandpa.
                    if (throwProgress > 1e-6f || dogScript != null && dogScript.isReady) {
                        switchState(3)
                        return
                    }
                    moveStickTowardPlayer(delta)
                }
            }
            2002 -> {
                if (gameEnded) {
                    switchState(3)
                    return
                }
                if (stickAttached) {
                    val stickStart = Vector2(actor.worldX, actor.worldY).plus(catchOffset)
                    val throwTarget = this.getPath().getPoint(5).toVector().toVector()
                    // The target x is path point 5 less the throw's offset (the state value,
                    // where the dog runs) and 40 more; its y is forced to 0.
                    throwTarget.toArray()[0] = throwTarget.toArray()[0] - (stateValue + 40f)
                    throwTarget.toArray()[1] = 0f
                    // Progress grows by delta each frame, so the throw lasts about one second and
                    // is clamped to the range 0 to 1.
                    throwProgress += delta / 1f
                    throwProgress = Math.min(Math.max(throwProgress, 0f), 1f)
                    val position = stickStart.plus(throwTarget.minus(stickStart).times(throwProgress))
                    val stick = checkNotNull(stickActor)
                    stick.worldX = position.toArray()[0]
                    stick.worldY = position.toArray()[1]
                    stick.worldZ = actor.worldZ
                    val currentScale = throwProgress
                    val startScale = stickScale.toArray()[0]
                    val endScale = stickScale.toArray()[1]
                    stick.scale = startScale + (endScale - startScale) * currentScale
                    val currentRotation = throwProgress
                    val startRotation = throwRotation.toArray()[0]
                    val endRotation = throwRotation.toArray()[1]
                    // The rotation runs from 143 to -540 degrees, a sweep of 683 degrees over the
                    // flight.
                    stick.rotation = (startRotation + (endRotation - startRotation) * currentRotation) * (Math.PI.toFloat() / 180f)
                    if (throwProgress >= 1f) {
                        stickAttached = false
                        switchState(3)
                    }
                } else {
                    moveStickTowardPlayer(delta)
                }
            }
            2003 -> updateTimed(delta) { stepSosiska(delta) }
            2004 -> tickCommand(0, delta)
        }
    }

    public override fun loadResources() {
        super.loadResources()
        // A nearby dog starts the game at once; otherwise the start waits for the dog actor to be
        // ready.
        if (this.getDogScript() != null && isDogNearby()) {
            this.eventBus.post(EventBus.Event("dog_fetch_start", this, this.startFlags))
        } else {
            this.getDogActor().whenReady { onStickReady() }
        }
        // The stick and sausage actors share the same scale and animation name, and both start a
        // looping animation on track 0.
        stickActor = createAnimatedActor("stick", "animation", 0.78124994f) { stick ->
            setupStickAnimation(stick)
        }
        sosiskaActor = createAnimatedActor("sosiska", "animation", 0.78124994f) { sosiska ->
            setupSosiskaAnimation(sosiska)
        }
    }
}
