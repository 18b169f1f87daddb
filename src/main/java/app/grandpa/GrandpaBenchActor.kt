/*
 * Drives grandpa's bench scene as a state machine on top of GrandpaScene. States 2000 to 2005
 * (sit, get up, action, two book reactions and leafing through) are handled here, and lower states
 * go to the superclass. onInitialize queues the walk to the bench, sitting and a variant-specific
 * opening action, then subscribes to bus events. chooseNextAction refills the queue for the
 * variant until rain or a time limit queues the exit. changeState picks animations from animNames
 * by sub-state and starts or stops the looping music, while updateState advances the track and
 * posts book_fall partway through the fear reaction.
 */
package app.grandpa

import app.character.ActorCommands
import app.character.CharacterActor
import app.character.target
import debug.DebugFlags
import events.EventBus
import math.Vector2
import app.grandma.InteractableScript
import mood.Mood
import rs.lib.mp.gl.actor.Actor
import rs.core.log
import rs.lib.mp.gl.actor.BaseActor
import sound.SoundChannel

class GrandpaBenchActor(controller: SceneController, actor: Actor, val variant: Int, private val mood: Mood, endMargin: Int = 0) : GrandpaScene("grandpa_bench", controller, actor, endMargin), EventBus.EventListener {

    /**
     * Set by the "rain" event. On its next call, chooseNextAction queues the leaving sequence
     * whatever the elapsed time.
     */
    private var rainStarted = false

    /**
     * Every subscribed event arrives here, and the cast assumes the bus delivers only
     * EventBus.Event objects.
     */
    override fun onEvent(e: Any?) {
        handleEvent(e as EventBus.Event)
    }

    /**
     * Looping instrument sound, null until the first guitar loop (14, 15) or balalaika loop (9)
     * sub-state creates it. It is stopped on finish sub-states 11 and 13 and on removal.
     */
    private var musicChannel: SoundChannel? = null
    /**
     * Stays false only from entering state 2003 until updateState posts book_fall, so the event
     * fires once per fear reaction.
     */
    private var bookFallDone = true

    // Animation names, indexed by the ACTION sub-state
    private val animNames = arrayOf(
        "bench/bench_sit", "bench/bench_idle_1", "bench/bench_idle_2", "bench/bench_idle_3",
        "bench/bench_idle_apple", "bench/bench_idle_feed_chicken", "bench/bench_sleep_start",
        "bench/bench_sleep_finish", "bench/bench_sleep", "balalayika/balalayka", "balalayika/balalayka_start",
        "balalayika/balalayka_finish", "guitar/guitar_start", "guitar/guitar_finish", "guitar/guitar",
        "guitar/guitar2", "reading/book_start", "reading/book_finish", "reading/book_idle",
        "reading/reaction_fear", "reading/reaction_surprise", "reading/reaction_thought",
        "reading/leaf_through", "bench/bench_sleep_reaction", "bench/bench_sleep_reaction2",
        "bench/bench_sleep_reaction3", "bench/bench_sleep_reaction4"
    )

    /**
     * With speed 0.65, getTrackTimeScale plays this actor's own animations about 1.54 times
     * faster.
     */
    init {
        setAllowRun(false)
        setSpeed(0.65f)
        nearbyActors.add(target().getGrandma())
    }


    fun handleEvent(event: EventBus.Event) {
        when (event.name) {
            "rain" -> {
                rainStarted = true
                // Drops queued ACTION entries for sit, idles, apple, chicken, the sleep loop, the
                // instrument loops, the book idle and the fear and surprise reactions. Start and
                // finish sub-states such as 6, 7, 11, 13 and 17 stay, so instruments and books can
                // still be put away.
                removeActions { x ->
                    (x.first == 2002 && (x.second in 0..5 || x.second in intArrayOf(8, 9, 14, 15, 18, 19, 20)))
                }
                addAction(9, 0)
            }
            "interaction_request" -> {
                val a = event.sender?:throw IllegalStateException("Required value was null.")
                val script = a.actor.getScript()?:throw IllegalStateException("Required value was null.")
                // The request is accepted (payload 1) only from grandma with an InteractableScript
                // that reports canInteract, and only while grandpa is in ACTION sub-state 6 (sleep
                // start) or 8 (sleep loop). Otherwise the payload is 0.
                if (a.actor == target().getGrandma() && (script is InteractableScript && script.canInteract() && state == 2002 && (subState == 6 || subState == 8))) {
                    eventBus.post(EventBus.Event("interaction_response", this, 1))
                } else {
                    eventBus.post(EventBus.Event("interaction_response", this, 0))
                }
            }
            "beware_road", "dog_bark" -> {
                val a = event.sender?.actor?:throw IllegalStateException("Required value was null.")
                triggerTargetAction(a)
            }
            "appear" -> {
                val a = event.sender?:throw IllegalStateException("Required value was null.")
                // The head follows a tractor when it appears. On disappear it goes back to random
                // only if the tractor is still the target, so a newer target is kept.
                if (a.actor.getName() == "tractor") {
                    setHeadVariation(CharacterActor.HeadVariation.TARGET, a.actor)
                }
            }
            "disappear" -> {
                val a = event.sender?:throw IllegalStateException("Required value was null.")
                if (a.actor.getName() == "tractor") {
                    if (getTarget() == a.actor) {
                        setHeadVariation(CharacterActor.HeadVariation.RANDOM)
                    }
                }
            }
        }
    }

    private fun triggerTargetAction(a: BaseActor) {
        // Reacts only when track 0 is playing sleep start or the sleep loop, and does nothing
        // otherwise. It clears the queue, then queues sleep finish, three idle_1 actions and
        // action 3, while the head looks at the sender.
        if (arrayOf(animNames[6], animNames[8]).contains(getCurrentAnimNames()[0])) {
            setHeadVariation(CharacterActor.HeadVariation.TARGET, a, 8000)
            removeActions()
            addAction(2002, 7)
            addAction(2002, 1)
            addAction(2002, 1)
            addAction(2002, 1)
            addAction(3)
        }
    }

    override fun changeState(s: Int, sub: Int) {
        if (DebugFlags.enabled && isLogEnabled()) log("===${actor.getName()}.setState(${getStateName(s)}, $sub)")
        // States below 2000 belong to GrandpaScene. state and subState are set before the when, so
        // interaction checks made afterwards see the new values.
        if (s < 2000) {
            super.changeState(s, sub)
            return
        }
        state = s
        subState = sub
        when (s) {
            2000 -> {
                // Here s - 2000 is 0, so this plays the sit animation.
                setAnimation(0, animNames[s - 2000], false)
            }
            2001 -> {
                // Get-up replays the sit animation with the two extra flags passed to
                // setAnimation.
                setAnimation(0, animNames[0], false, false, true)
            }
            2002 -> {
                // Start sub-states 10 and 12 post a sticky music_play, and finish sub-states 11
                // and 13 remove it and stop the channel. subState indexes animNames directly, so
                // it must lie in 0..26.
                if (subState == 10 || subState == 12) eventBus.post(EventBus.Event("music_play", this, sticky = true))
                if (musicChannel == null && subState in 14..15) {
                    musicChannel = createSound("village_guitar_loop.ogg", true)
                } else if (musicChannel == null && subState == 9) {
                    musicChannel = createSound("balalaika.ogg", true)
                } else if ((subState == 13 || subState == 11)) {
                    eventBus.remove("music_play")
                    musicChannel?.stop()
                }
                setAnimation(0, animNames[subState], false)
            }
            2003 -> {
                // Reset here so that updateState posts book_fall once during this fear reaction.
                bookFallDone = false
                setAnimation(0, animNames[19], false)
            }
            2004 -> {
                val phrase = arrayOf("nu_i_nu", "yo_mayo").random()
                playSound("ru/$phrase.ogg")
                setAnimation(0, animNames[20], false)
            }
            2005 -> {
                val sound = arrayOf("leaf_through1").random()
                playSoundDelayed(1200, "$sound.ogg")
                setAnimation(0, animNames[22], false)
            }
        }
    }

    override fun onAttached(data: ActorCommands.AttachData) {
        // Reached through the grandma attachment added in onInitialize. It wakes grandpa the same
        // way a bark does, and only while he is sleeping.
        val a = data.actor?:throw IllegalStateException("Required value was null.")
        if (a.getName() == "grandma") {
            triggerTargetAction(a)
            return
        }
    }

    override fun resolveWalkAnim(walkAnim: String, sitting: Boolean): String? {
        // Sit is mapped to "rotation/0" while sitting and to null otherwise. Every other animation
        // defers to the superclass.
        if (walkAnim == animNames[0]) {
            return if (sitting) "rotation/0" else null
        }
        return super.resolveWalkAnim(walkAnim, sitting)
    }

    override fun getMixDuration(cur: String, next: String): Float {
        // A repeated sit blends over 0.1, and a switch to the apple animation cuts with no blend.
        if (cur == next) {
            if (cur == animNames[0]) {
                return 0.1f
            }
        }
        if (next == animNames[4]) return 0f
        return super.getMixDuration(cur, next)
    }

    override fun chooseNextAction() {
        // Variant 2 leaves after 30 of elapsed time and the others after 180. Each variant first
        // queues its finish sub-state: sleep finish, guitar finish, balalaika finish or book
        // finish. Get-up and the superclass actions follow.
        var timeLimit = 180f
        if (variant == 2) timeLimit = 30f
        val timeUp = this.getElapsedTime() > timeLimit
        if (this.rainStarted || timeUp) {
            when (this.variant) {
                0 -> addAction(2002, 7)
                1 -> addAction(2002, 13)
                2 -> addAction(2002, 11)
                3 -> addAction(2002, 17)
            }

            addAction(2001, 0)
            addAction(14, 2)
            addAction(18)
            addAction(500, 0)
            addAction(5, 0)
            return
        }
        when (this.variant) {
            0 -> {
                // One chance in five for a nap: sleep start, then 9 to 12 sleep loops, because
                // nextInt(8, 12) gives 8..11 and 0..idleCount is inclusive, then sleep finish.
                // Otherwise one of sub-states 1..4 (an idle or the apple).
                if (random.nextInt(5) == 0) {
                    addAction(2002, 6)
                    val idleCount = random.nextInt(8, 12)
                    for (i in 0..idleCount) {
                        addAction(2002, 8)
                    }
                    addAction(2002, 7)
                } else {
                    addAction(2002, random.nextInt(1, 5))
                }
            }
            1 -> {
                // sitCount 2 or 3 selects guitar sub-state 14 or 15, repeated 3 to 5 times.
                val sitCount = random.nextInt(2, 4)
                val idleCount = random.nextInt(2, 5)
                for (i in 0..idleCount) {
                    addAction(2002, 12 + sitCount)
                }
            }
            2 -> {
                // 3 to 5 balalaika loops per call.
                val idleCount = random.nextInt(2, 5)
                for (i in 0..idleCount) {
                    addAction(2002, 9)
                }
            }
            3 -> {
                // 8 to 10 rounds of book idle then leafing through. Each round rolls 0..15: 0
                // gives fear, 1 or 2 surprise, 3 or 4 the thought reaction (sub-state 21), and the
                // other 11 values add nothing.
                val idleCount = random.nextInt(7, 10)
                for (i in 0..idleCount) {
                    addAction(2002, 18)
                    addAction(2005)
                    when (random.nextInt(16)) {
                        0 -> {
                            addAction(2003)
                        }
                        1, 2 -> {
                            addAction(2004)
                        }
                        3, 4 -> {
                            addAction(2002, 21)
                        }
                    }
                }
            }
        }
    }

    override fun isTrackable(baseAnim: String): Boolean {
        // Returns false for the sleep animations, the book idle, the book reactions and the sleep
        // reactions. Everything else defers to the superclass.
        if (arrayOf(animNames[6], animNames[7], animNames[8], animNames[18], animNames[19], animNames[20], animNames[21], animNames[23], animNames[24], animNames[25], animNames[26]).contains(baseAnim)) return false
        return super.isTrackable(baseAnim)
    }

    override fun getStateName(i: Int): String {
        when (i) {
            2000 -> return "SIT"
            2001 -> return "GETUP"
            2002 -> return "ACTION"
            2003 -> return "BOOK_FEAR"
            2004 -> return "BOOK_SURPRISE"
            2005 -> return "LEAF_THROUGH"
            else -> return super.getStateName(i)
        }
    }

    /**
     * The music is stopped before the superclass cleanup. Then the sticky event is cleared and the
     * actor unsubscribes, so no events reach the removed actor.
     */
    override fun onRemove() {
        musicChannel?.stop()
        super.onRemove()
        eventBus.remove("music_play")
        eventBus.unsubscribe(this)
    }

    override fun onInitialize() {
        // With option 1, grandpa is placed at geometry point 34 plus the offset (seat X, 65).
        // Otherwise he walks there through actions 12 and 13, which carry the offset as ints, and
        // action 22 with point 34. Action 1009 is queued only if the mood is happy and his hands
        // are empty.
        addAction(1001, 0)
        addAction(1002, 0)
        val xz = Vector2(target().getBench().getSeatX(actor), 65f)
        if (this.hasOption(1)) {
            val p = getGeometry().getPoint(34).getPosition()
            this.actor.setWorldPositionXZ(p.add(xz))
        } else {
            addAction(18)
            addAction(501)
            if (mood.isHappy() && !this.hasHandItems()) {
                addAction(1009, 0)
            }
            addAction(12, xz.toArray()[0].toInt())
            addAction(13, xz.toArray()[1].toInt())
            addAction(22, 34)
        }
        addAction(2000, 0)
        // Variant 0 opens with no extra action. Variants 1, 2 and 3 start the guitar, balalaika
        // and book.
        when (this.variant) {
            1 -> {
                addAction(2002, 12)
            }
            2 -> {
                addAction(2002, 10)
            }
            3 -> {
                addAction(2002, 16)
            }
        }
        super.onInitialize()
        // Subscribing follows super.onInitialize, so no events arrive before the opening queue is
        // built.
        eventBus.subscribe("rain", this)
        eventBus.subscribe("appear", this)
        eventBus.subscribe("disappear", this)
        eventBus.subscribe("dog_bark", this)
        eventBus.subscribe("beware_road", this)
        eventBus.subscribe("interaction_request", this)
        addAttachment(ActorCommands.AttachData("grandma", radius = 100f))
    }

    override fun updateState(l: Long) {
        super.updateState(l)
        val sec = l / 1000f
        val s = this.state
        // Sit, get-up and action advance track 0 and keep apart from nearby actors every frame.
        if (s in 2000..2002) {
            advanceTrack(0, sec)
            separateNearby(sec)
        } else if (s == 2003) {
            val a = this.getTrackEntries()[0]
            if (!bookFallDone && a != null) {
                // The fear reaction posts book_fall once its track time passes 121/30, about 4.03.
                if (a.getTrackTime() >= 121 / 30f) {
                    bookFallDone = true
                    eventBus.post(EventBus.Event("book_fall", this))
                }
            }
            advanceTrack(0, sec)
            separateNearby(sec)
            // Z is pinned each frame to the second component of the located geometry point plus 1.
            actor.setWorldZ(getGeometry().locate(this.getLocation()).toArray()[1] + 1f)
        } else if (s == 2005 || s == 2004) {
            // The surprise and leaf-through reactions only advance the track, with no
            // separateNearby.
            advanceTrack(0, sec)
        }
        // The music channel is updated every frame in any state while it exists.
        this.musicChannel?.let {
            updateSound(it)
        }
    }

    override fun getTrackTimeScale(i: Int, name: String): Float {
        // Animations from this actor's own table return 1 over the set speed, which is 1/0.65 ≈ 1.54 with
        // the speed set in init.
        if (name in animNames) return 1f / getCruiseSpeed()
        return super.getTrackTimeScale(i, name)
    }

    companion object {

    }
}
