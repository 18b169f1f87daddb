/*
 * Plays a scene in which the actor builds a snowman, driving a second spine actor beside it and
 * saving the build time in the landscape's custom JSON. loadResources loads the snowman actor
 * under a name that onInitialize looks up. If the snowman is already there and flag 2 is not set,
 * the scene ends at once as built. Otherwise the actor moves into place, state ACTION + 1 waits
 * for the snowman spine to load, then build stages 0–3 and three joy jumps play before the closing
 * states. Companion helpers keep blink and head-turn loops running on the snowman by queuing the
 * next play when each one completes.
 */
package app.grandpa

import rs.lib.mp.gl.actor.Actor
import app.character.getHouse
import m5.JsonUtil
import math.Vector2
import mood.Mood
import app.names.NameHash
import util.RandomValues
import debug.DebugFlags
import kotlinx.serialization.json.JsonObject
import rs.core.log
import rs.lib.mp.spine.SpineObject
import yo.lib.mp.model.landscape.LandscapeInfo

class GrandpaSnowman private constructor(controller: SceneController, actor: Actor, private val mood: Mood, startStage: Int) : GrandpaScene("grandpa_snowman", controller, actor, startStage) {
    /**
     * Becomes true once a stage of 2 or later finishes or an existing snowman is found; onRemove
     * disposes the snowman only while this is false.
     */
    private var built = false
    private var snowmanActor: Actor? = null

    private val snowmanObject: SpineObject? get() {
        return snowmanActor?.spineObject
    }

    private val animSpeed = 1f / getTimeScale()

    companion object {
        const val ACTION = 2000
        fun create(controller: SceneController, actor: Actor, mood: Mood, startStage: Int) = GrandpaSnowman(controller, actor, mood, startStage)

        // Indexed by stage: 0–2 are the build parts, 3 is the look at the sky and 4 is the joy
        // jump.
        private val snowmanAnimations = arrayOf(
            "snowman/part_1",
            "snowman/part_2",
            "snowman/part_3",
            "mini_scene/look_in_the_sky",
            "joy/joy_jump"
        )

        // Entries 0–3 play on the snowman for the matching build stage, 4 is the blink and 5–6 are
        // the head turns.
        private val idleAnimations = arrayOf(
            "part_1",
            "part_2",
            "part_3",
            "snow_appear",
            "eye/blink",
            "head/to_left",
            "head/to_right"
        )

        fun playBlink(obj: SpineObject) {
            val delay = RandomValues.range(1.5f, 4f)
            // Queues a blink on track 1 after a random 1.5–4 s delay and starts the next one on
            // completion, so the loop lasts while blinks complete.
            val entry = obj.state.addAnimation(1, idleAnimations[4], false, delay)
            entry.runOnComplete {
                playBlink(obj)
            }
        }

        fun playHeadTurn(obj: SpineObject) {
            val delay = RandomValues.range(4f, 6f)
            val curName = obj.state.getCurrent(2)?.animationName
            // Alternates direction: to_left follows to_right, and anything else on track 2,
            // including nothing, leads to to_right.
            val animName = idleAnimations[if (curName == idleAnimations[6]) 5 else 6]
            obj.state.addAnimation(2, animName, false, delay ).runOnComplete {
                playHeadTurn(obj)
            }
        }
    }

    override fun changeState(state: Int, countdown: Int) {
        if (DebugFlags.enabled && isLogEnabled()) {
            log("===${actor.name}.setState(${getStateName(state)}, $countdown)")
        }
        // States below ACTION go to the base class; ACTION and above, including the wait state
        // ACTION + 1, are only stored here.
        if (state < ACTION) super.changeState(state, countdown)
        else {
            storeState(state)
            setStateArg(countdown)
            when(state) {
                ACTION -> {
                    // Velocity is zeroed so the actor stands still while building.
                    getVelocity().values[0] = 0f
                    getVelocity().values[1] = 0f
                    getVelocity().values[2] = 0f
                    playAnimation(0, snowmanAnimations[stage()], false)
                    // Stages 0–3 also drive the snowman, while the joy jump at stage 4 plays on
                    // the actor alone. Stage 0 places the snowman on the actor with the same scale
                    // and direction, 1 unit further along Z.
                    if (stage() < 4) {
                        snowmanActor?.isVisible = true
                        snowmanObject?.setUseCulling(false)
                        if (stage() == 0) {
                            snowmanActor?.scale = actor.scale
                            snowmanActor?.worldX = actor.worldX
                            snowmanActor?.worldY = actor.worldY
                            snowmanActor?.worldZ = actor.worldZ + 1f
                            snowmanActor?.direction = actor.direction
                        }
                        snowmanObject?.setAnimation(0, idleAnimations[stage()], false)
                    }
                }
            }
        }
    }

    override fun chooseNextAction() {
        queue(5)
    }

    override fun onRemove() {
        super.onRemove()
        // A scene removed before any stage of 2 or later finished disposes its snowman actor, and
        // a built one is kept.
        if (!built) {
            snowmanActor?.dispose()
        }
    }

    override fun onInitialize() {
        val nameHash = NameHash.of("snowman_spn")
        // Found by the name set in loadResources.
        snowmanActor = getRootContainer().children.find { it.nameHash == nameHash } as? Actor
        // the snowman is already standing in the landscape
        if (snowmanActor != null && !hasFlag(2)) {
            // An already present snowman ends the scene without queuing anything.
            built = true
            finish()
            return
        }

        // This offset is measured from nav point 9.
        val position = Vector2(-124.99999f, 0f)

        queue(1001)
        queue(1002)
        if (hasFlag(1)) {
            actor.worldX = getNavGraph().get(9).toVector().plus(position).values[0]
            actor.worldZ = getNavGraph().get(9).toVector().plus(position).values[1]
            setStage(1)
        }
        else {
            queue(18)
            queue(501)
            // State 1009 is added only for a happy mood with no hand item.
            if (mood.isHappy() && !hasHandItem()) {
                queue(1009)
            }
            // toInt truncates toward zero, so -124.99999 is queued as -124.
            queue(12, position.values[0].toInt())
            queue(13, position.values[1].toInt())
            queue(11, 9)
        }
        // ACTION + 1 holds the scene until the snowman spine is loaded.
        queue(2001)
        queue(ACTION, 0)
        queue(ACTION, 1)
        queue(ACTION, 2)
        queue(ACTION, 3)
        for (i in 0 until 3) {
            queue(ACTION, 4)
        }
        queue(14, 2)
        queue(18)
        queue(500)
        queue(5)
        super.onInitialize()
        // Culling is turned off after the base initialization has run.
        spineObject.setUseCulling(false)
    }

    override fun updateState(st: Long) {
        super.updateState(st)
        val dt = st / 1000f
        when(state) {
            (ACTION + 1) -> {
                // wait until the snowman is loaded
                val obj = snowmanObject
                if (obj != null && obj.isLoaded()) {
                    // Leaves the wait state as soon as the snowman spine reports it is loaded.
                    changeState(3)
                }
            }
            ACTION -> {
                scheduleAction(0, dt ) {
                    if (stage() == 2) {
                        val obj = checkNotNull(snowmanObject)
                        // Starts the endless head-turn loop on the snowman when stage 2 finishes.
                        playHeadTurn(obj)
                        setStage(2)
                    }
                    // From stage 2 on, the snowman counts as built, is handed to the house and has
                    // its build time saved.
                    if (stage() >= 2) {
                        built = true
                        getHouse().setSnowmanSpine(snowmanObject)
                        saveBuildTimestamp()
                    }
                }
            }
        }
    }

    override fun getTrackTimeScale(trackIx: Int, name: String): Float {
        // Only the actor's snowman-building animations use animSpeed.
        return if (name in snowmanAnimations) {
            animSpeed
        } else {
            super.getTrackTimeScale(trackIx, name)
        }
    }

    override fun loadResources() {
        super.loadResources()
        if (snowmanActor == null) {
            // The name lets onInitialize find this actor by hash.
            snowmanActor = loadActor("snowman", "idle", 1f) { playBlink(it.spineObject) }
            snowmanActor?.name = "snowman_spn"
        }
    }

    private fun saveBuildTimestamp() {
        // Merges the moment's time into a copy of the existing custom JSON, keeping the other
        // keys, and writes it back before applying the info.
        val timestamp: Long = getHouse().view.context().moment.time()
        val info: LandscapeInfo = getHouse().land.info()
        val props = JsonUtil.toMutableMap(info.customJson)
        JsonUtil.putLong(props, "snowman_build_timestamp", timestamp)
        info.customJson = JsonObject(props)
        info.apply()
    }

}
