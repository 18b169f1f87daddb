/*
 * Runs the grandpa scene as a sled ride along a fixed route of house nodes. Initialization queues
 * the skeleton and skin states, then starts the character just past the left or right stage edge,
 * facing inward, and attaches a sled prop. Starting the scene shows the house's extra actor and
 * queues its idle and wave sequence. Walking always uses the sled animation, and its time scale
 * and move speed are tied to the inverse of the base animation speed.
 */
package app.grandpa

import rs.lib.mp.gl.actor.Actor
import app.character.getContainer
import app.character.getHouse
import mood.Mood
import color.ColorTransformUtils
import math.Vector2

class GrandpaSledScene(
    controller: SceneController,
    actor: Actor,
    mood: Mood,
    startPosition: Int = 0
) : GrandpaScene("grandpa_pig_sledding", controller, actor, startPosition) {

    private val walkAnims = arrayOf("sled/walk")
    private val startPositions = arrayOf(24, 22)
    /**
     * 1 / 1.3 ≈ 0.77. It is used as the sled walk time scale, and as the factor applied to the
     * base speed in getMoveSpeed.
     */
    private val sledWalkSpeed = 1f / getAnimationSpeed()

    init {
        setRoute(getHouse().getRouteMap().select(listOf(24, 5, 0, 23, 1, 21, 22)))
    }

    private val pigSpine get() = getHouse().getExtraActor().getSpineObject()

    private fun setupSled(sled: Actor) {
        // Does nothing once the house is disposed, since this runs from a whenReady callback after
        // start.
        if (getHouse().isDisposed) return
        getHouse().getContainer().addChild(sled)
        getHouse().getExtraActor().setVisible(true)
        pigSpine.setPlaying(true)
        // Queues idle three times; the fourth argument is false only for the first call. Wave
        // follows, then idle as the looping animation.
        repeat(3) {
            pigSpine.setAnimation(0, "sled/idle", false, it > 0)
        }
        pigSpine.setAnimation(0, "sled/wave", false, true)
        pigSpine.setAnimation(0, "sled/idle", true, true)
    }

    override fun getWalkAnimation(speed: Float, bwd: Boolean): String {
        return walkAnims[0]
    }

    override fun chooseNextAction() {
        enqueue(5)
    }

    override fun onInitialize() {
        enqueue(1001)
        enqueue(1002)
        // nextInt(2) gives 0 or 1, which starts the sled at the left or the right stage edge.
        when (val startType = getRandom().nextInt(2)) {
            0 -> {
                val pos = Vector2(0f, 0f)
                // Each pass projects the body's current world x and z onto the nav graph, takes
                // the second component as worldZ, and sets screenX from the stage-edge point in
                // layer coordinates.
                repeat(5) {
                    val global = Vector2(body.worldX, body.worldZ)
                    val ground = getNavGraph().project(global)
                    body.worldZ = ground.toArray()[1]
                    body.screenX = getLayer().globalToLocal(pos).toArray()[0]
                }
                body.worldX -= 35f
                setDirection(2)
                enqueue(12, 100)
                // startPositions.last() is 22 for the left start; the right start uses first(),
                // which is 24.
                enqueue(15, startPositions.last())
            }

            1 -> {
                val pos = Vector2(getContext().getColorizer().stage.getWidth(), 0f)
                repeat(5) {
                    val global = Vector2(body.worldX, body.worldZ)
                    val ground = getNavGraph().project(global)
                    body.worldZ = ground.toArray()[1]
                    body.screenX = getLayer().globalToLocal(pos).toArray()[0]
                }
                body.worldX += 35f
                setDirection(1)
                enqueue(12, -100)
                enqueue(15, startPositions.first())
            }

            else -> {
                throw Exception("Unknown start type: $startType")
            }
        }
        attachProp("sled", "sled", 1f, 1f, 0f, 0f, 0f, -5f, 0f, 0f, false, "pig")
        // Set after the sled prop is attached and before the base initialization; culling is
        // switched off only after that initialization.
        getSpineObject().setSlotColorTransform("wite", ColorTransformUtils.create(1f))
        super.onInitialize()
        getSpineObject().setUseCulling(false)
    }

    override fun getTrackTimeScale(index: Int, name: String): Float = when {
        name in walkAnims -> sledWalkSpeed
        else -> super.getTrackTimeScale(index, name)
    }

    override fun getMoveSpeed(): Float {
        // Returns 0 when track 0 has nothing playing.
        val animName = getSpineObject().state.getCurrent(0)?.animationName ?: return 0f
        return when (animName) {
            walkAnims[0] -> sledWalkSpeed * getBaseSpeed()
            else -> super.getMoveSpeed()
        }
    }

    override fun onStart() {
        super.onStart()
        val sled = getHouse().getExtraActor()
        sled.whenReady { setupSled(sled) }
    }

    override fun onRemove() {
        // The base removal runs first, hiding the scene actor and removing the umbrella, and the
        // sled prop is detached after it.
        super.onRemove()
        detachProp("pig", "sled")
    }

    companion object
}
