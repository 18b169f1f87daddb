/*
 * Runs a scripted painting scene for an actor by queuing numbered states and by changing how the
 * base scene picks, mixes and paces animations. onInitialize queues setup states and, for variant
 * 1, asks for an interaction over the event bus. Depending on flag 1, it then either places the
 * actor directly or queues movement states towards a nav graph point. chooseNextAction later
 * queues a run of ACTION states whose stage indexes the animation table, followed by fixed closing
 * states. changeState handles ACTION and 500 itself and passes other states to the base class. The
 * interaction reply arrives through onEvent and may set a BenchThinking partner.
 */
package app.grandpa

import rs.lib.mp.gl.actor.Actor
import app.character.target
import events.EventBus
import math.Vector2
import app.thinking.BenchThinking
import app.thinking.ThinkingPair
import debug.DebugFlags
import math.MathUtils
import kotlin.math.exp
import rs.core.log

/**
 * Variant 1 uses the "monalisa" animations and variant 0 the "summer_tree" ones. Variant 1 can
 * drop back to 0 in onInitialize when the interaction is not granted.
 */
class GrandpaArtist private constructor(controller: SceneController, actor: Actor, private var variant: Int, startStage: Int = 0) : GrandpaScene("grandpa_artist", controller, actor, startStage), EventBus.EventListener {
    /**
     * Holds the value of the last interaction_response from the target's main actor; 1 also
     * creates a BenchThinking. onInitialize keeps variant 1 only when this is non-zero or flag 2
     * is set.
     */
    private var interactionResult = 0
    /**
     * Indexed by stage. 0–19 are shared or summer_tree: 6 is start, 7 is finish, 8–13 are paint
     * and 14–19 are idle. 20–36 are monalisa, with 36 its start, so a stage outside 0..36 fails
     * the lookup in changeState.
     */
    private val animations = arrayOf(
        "artist/home_out",
        "artist/summer_tree/home_in",
        "artist/walk",
        "artist/summer_tree/walk2",
        "artist/diagonal_walk_45",
        "artist/diagonal_walk_from_45",
        "artist/start",
        "artist/summer_tree/finish",
        "artist/summer_tree/paint_1",
        "artist/summer_tree/paint_2",
        "artist/summer_tree/paint_3",
        "artist/summer_tree/paint_4",
        "artist/summer_tree/paint_5",
        "artist/summer_tree/paint_6",
        "artist/summer_tree/idle_1",
        "artist/summer_tree/idle_2",
        "artist/summer_tree/idle_3",
        "artist/summer_tree/idle_4",
        "artist/summer_tree/idle_5",
        "artist/summer_tree/idle_6",
        "artist/monalisa/home_in",
        "artist/monalisa/walk2",
        "artist/monalisa/finish",
        "artist/monalisa/paint_1",
        "artist/monalisa/paint_2",
        "artist/monalisa/paint_3",
        "artist/monalisa/paint_4",
        "artist/monalisa/paint_5",
        "artist/monalisa/paint_6",
        "artist/monalisa/idle_1",
        "artist/monalisa/idle_2",
        "artist/monalisa/idle_3",
        "artist/monalisa/idle_4",
        "artist/monalisa/idle_5",
        "artist/monalisa/idle_6",
        "artist/monalisa/idle_7",
        "artist/monalisa/start"
    )

    /**
     * Inverts the scene time scale so table animations keep their own pace; a time scale of 2
     * gives 0.5.
     */
    private var animSpeed = 1f / getTimeScale()

    companion object {
        const val ACTION = 2000

        fun create(controller: SceneController, actor: Actor, variant: Int, startStage: Int = 0) = GrandpaArtist(controller, actor, variant, startStage)
    }

    init {
        // Their product (1.2 × 0.1 = 0.12) is the mix time for walk animations, and endMargin
        // alone is their track speed.
        hideTime = 1.2f
        endMargin = 0.1f
    }

    override fun changeState(state: Int, countdown: Int) {
        if (DebugFlags.enabled && isLogEnabled()) {
            log("===${actor.name}.setState(${getStateName(state)}, $countdown)")
        }
        // 500 and every state from 2000 up are stored here without calling super, but only 500 and
        // ACTION do anything further.
        if (state >= 2000 || state == 500) {
            storeState(state)
            setStateArg(countdown)
            when (state) {
                500 -> {
                    goHome()
                }
                ACTION -> {
                    // Plays the table entry for the current stage on track 0 without looping.
                    playAnimation(0, animations[stage()], false)
                }
            }
        }
        else super.changeState(state, countdown)
    }

    override val currentMixTime: Float
        get() {
            // Track 0 with no entry or no animation name gives a mix time of 0.
            val entry = spineObject.state.getCurrent(0)
            if (entry != null) {
                val name = entry.animationName
                if (name != null) {
                    // The slice 2..5 is walk, summer walk2 and both diagonal walks; monalisa walk2
                    // is added, and all of them get 0.12.
                    if (name in animations.slice(2 .. 5) || name == animations[21]) {
                        return hideTime * endMargin
                    }
                    return super.currentMixTime
                }
            }
            return 0f
        }

    override fun getMixDuration(cur: String, next: String): Float {
        // Hard cuts, with no crossfade, for the first start, any home_out or home_in, summer
        // finish into summer walk2, every transition out of monalisa start and every transition
        // into or out of monalisa finish. All other pairs use the base duration.
        return if (cur == "" && next == animations[6]) 0f
        else if (next == animations[0]) 0f
        else if (next == animations[1] || next == animations[20]) 0f
        else if (cur == animations[7] && next == animations[3]) 0f
        else if (cur == animations[21] && next == animations[22]) 0f
        else if (cur == animations[36]) 0f
        else if (cur == animations[22] || next == animations[22]) 0f
        else super.getMixDuration(cur, next)
    }

    override fun chooseNextAction() {
        // Any pending thinking partner is rebalanced and dropped before the new plan is queued.
        thinking?.rebalance()
        thinking = null

        if (variant == 0) {
            // For variant 0 the value queued with ACTION matches an animation index, so 6 is
            // artist/start. Each of the six paint stages has a 1-in-3 chance of being preceded by
            // its idle, so for i = 2 it may queue 16 (idle_3) and then always 10 (paint_3).
            // Variant 1 queues only the closing states.
            queue(ACTION, 6)
            for (i in 0 until 6) {
                if (random().nextInt(3) == 0) {
                    queue(ACTION, 14 + i)
                }
                queue(ACTION, 8 + i)
            }
            queue(ACTION, 7)
        }
        queue(1, 2)
        queue(18)
        queue(500)
        queue(5)
    }

    override fun getStateName(state: Int): String {
        return when(state) {
            ACTION -> "ACTION"
            else -> super.getStateName(state)
        }
    }

    override fun onRemove() {
        super.onRemove()
        // Removes the listener registered in onInitialize for variant 1.
        eventBus.unsubscribe(this)
    }

    override fun onInitialize() {
        queue(1001, 0)
        queue(1002, 0)

        var position: Vector2
        val ind: Int

        // Registers for replies before dispatching the request, then falls back to variant 0
        // unless flag 2 is set or interactionResult is non-zero at this point.
        if (variant == 1) {
            eventBus.addListener("interaction_response", this)
            eventBus.dispatch(EventBus.Event("interaction_request", this, eventScope))
            if (!hasFlag(2) && interactionResult == 0) {
                variant = 0
            }
        }
        // the variant may have been reset above
        if (variant == 1) {
            position = Vector2(0f, -20f)
            ind = 7
        } else {
            // Takes 45% of the vector from nav point 2 to nav point 0; with point 0 at (100, 0)
            // and point 2 at (0, 0) the offset is (45, 0).
            position = getNavGraph().get(0).toVector().minus(getNavGraph().get(2).toVector()).times(0.45f)

            ind = 0
        }


        // With flag 1 the actor is placed at once at nav point ind minus the offset. Otherwise the
        // negated offset parts are queued truncated to Int, so the variant 1 offset (0, -20)
        // queues 12 with 0 and 13 with 20.
        if (hasFlag(1)) {
            position = getNavGraph().get(ind).toVector().minus(position)
            actor.worldX = position.values[0]
            actor.worldZ = position.values[1]

        } else {
            queue(18)

            queue(501, 1)
            if (variant == 1) {
                queue(14, 9)
            }
            queue(12, -position.values[0].toInt())
            queue(13, -position.values[1].toInt())
            queue(15, ind)
        }

        // Runs after this scene's own states are queued, so they come first in the queue.
        super.onInitialize()
    }

    override fun updateState(st: Long) {
        super.updateState(st)
        // Converts the tick from milliseconds to seconds.
        val dt = st / 1000f
        when(state) {
            ACTION -> {
                // When monalisa start (stage 36) finishes, velocity is cleared and the stage is
                // taken from the phase through MathUtils.toStage.
                scheduleAction(0, dt) {
                    // When the monalisa start animation ends, the velocity is cleared and the stage
                    // is taken from the phase.
                    if (stage() == 36) {
                        getVelocity().values[0] = 0f
                        getVelocity().values[1] = 0f
                        getVelocity().values[2] = 0f
                        setStage(MathUtils.toStage(phase))
                    }
                }
            }
            1, 10, 11 -> {
                // Applies only at phase 2 with counter 9, and only while the actor is beyond nav
                // point 9 in Z. The gap shrinks by exp(-0.5·dt), so after 1 s a gap of 10 becomes
                // about 6.07, and it never overshoots.
                if (phase == 2 && counter.value == 9) {
                    val pos = getNavGraph().get(9).toVector()
                    if (actor.worldZ > pos.values[1]) {
                        // ease the depth towards the target point
                        actor.worldZ = pos.values[1] + (actor.worldZ - pos.values[1]) * exp(-dt * 0.5f)
                    }
                }
            }
        }
    }

    override fun getRandomPose(): Int {
        return 0
    }

    override fun onEvent(e: Any?) {
        // A null event or one of another type makes this cast throw.
        handleInteractionEvent(e as EventBus.Event)
    }

    override fun getAnimationName(dist: Float, hasFingerprint: Boolean): String {
        // Only walk is remapped. Under 20 units with a fingerprint it plays plain walk in phase 1,
        // otherwise the variant's walk2. Farther away it plays diagonal_walk_45 with a fingerprint
        // and diagonal_walk_from_45 without.
        if (currentName == "walk") {
            if (hasFingerprint) {
                if (dist < 20f) {
                    return if (phase == 1) animations[2] else if (variant == 1) animations[21] else animations[3]
                } else {
                    return animations[4]
                }
            } else {
                if (dist < 20f) {
                    return animations[2]
                } else {
                    return animations[5]
                }
            }
        } else {
            return super.getAnimationName(dist, hasFingerprint)
        }
    }

    override fun getTrackTimeScale(trackIx: Int, name: String): Float {
        // Walk animations play at endMargin speed (0.1), other table animations at animSpeed, and
        // unknown names use the base scale.
        return if (name in animations.slice(2 .. 5) || name == animations[21]) {
            endMargin
        } else if (name in animations) {
            animSpeed
        } else {
            super.getTrackTimeScale(trackIx, name)
        }
    }

    fun handleInteractionEvent(event: EventBus.Event) {
        if (DebugFlags.enabled && isLogEnabled()) {
            log("===${actor.name}.onEvent(${event.type})")
        }
        if (event.type == "interaction_response") {
            // Throws if the response carries no actor; responses from anyone other than the
            // target's main actor are ignored.
            val sender = checkNotNull(event.actor)
            if (sender.actor == target().getMainActor()) {
                interactionResult = event.value
                if (interactionResult == 1) {
                    thinking = BenchThinking(this, sender, ThinkingPair.StartMode.NONE)
                }
            }
        }
    }


    override fun getHomeInAnimation(meshIndex: Int): Pair<String, String> {
        // The first name depends on the variant, and the second is the same for both.
        return if (variant == 1) Pair(animations[20], "artist/home_in")
        else Pair(animations[1], "artist/home_in")
    }

    override fun getHomeOutAnimation(willAppear: Boolean): Pair<String, String> {
        // The stage is set to 1 before the check, so a false willAppear throws
        // IllegalArgumentException with the stage already changed.
        setStage(1)
        require(willAppear)
        return Pair(if (willAppear) animations[0] else "", "artist/home_out")
    }

}
