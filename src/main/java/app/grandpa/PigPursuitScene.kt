/*
 * Stages a chase in which the actor runs while the owner's pig actor is drawn beside it.
 * onInitialize puts the pig on stage and places the actor just past a random screen edge, facing
 * inward. It then routes the actor toward the far end of pigList. Each updateState copies the
 * actor's direction and position onto the pig, shifted 200 along x, and plays a squeal sound every
 * one to three time units. onRemove takes the pig off the stage again.
 */
package app.grandpa

import debug.DebugFlags
import math.MathUtils
import kotlin.random.Random
import math.Vector2
import util.RandomGenerator
import rs.core.log
import rs.lib.mp.gl.actor.Actor
import app.character.getAnimalIds
import app.character.getOwner
import app.character.getPigActor

class PigPursuitScene(pCon: SceneController, pActor: Actor) : GrandpaScene("grandpa_pig_pursuit", pCon, pActor) {
    /**
     * Lazy so the random choice between position ids and animal ids is made on first use, which is
     * the init block's setRoute call.
     */
    private val pigList by lazy { if (getRandom().nextBoolean()) getOwner().getPositionIds() else getOwner().getAnimalIds() }
    override fun changeState(pState: Int, pTransitionIndex: Int) {
        if (DebugFlags.enabled && isLogEnabled()) log("===${actor.name}.setState(${getStateName(pState)}, $pTransitionIndex)")
        super.changeState(pState, pTransitionIndex)
    }

    /**
     * Read during construction, so the pig actor must already exist when the scene is built.
     */
    private val pigSpine = getOwner().getPigActor().getSpine()

    override fun chooseNextAction() {
        // The chase has no choices: every call just queues state 5.
        queueState(5)
    }

    override fun onRemove() {
        super.onRemove()
        if (getOwner().getPigActor().stage != null) {
            getOwner().getContent().removeChild(getOwner().getPigActor())
        }
    }

    override fun onInitialize() {
        // A chase before this one took the pig off the stage: it runs again.
        if (getOwner().getPigActor().stage == null) getOwner().getContent().addChild(getOwner().getPigActor())
        queueState(1001)
        queueState(1002)
        queueState(9)

        // nextInt(2) is 0 or 1, so dir is -1 or +1.
        val dir = getRandom().nextInt(2) * 2 - 1
        // Moving right (+1) starts at screen x 0; moving left starts at the stage width.
        val p = Vector2(if (dir > 0) 0f else getContext().getColorizer().stage.getWidth(), 0f)

        // keep the actor on the path while placing it at the chosen screen edge
        for (i in 0..4) {
            val q = getLocations().snap(actor.worldPositionXZ)
            actor.worldZ = (q.coords()[1] + getOffset().coords()[1]).toFloat()
            actor.screenX = getContainer().globalToLocal(p).coords()[0]
        }

        // Pushes the actor 240 units back past the start edge, so for dir +1 x drops by 240.
        actor.worldX = actor.worldX - 240 * dir

        setFacing(MathUtils.directionFromSign(dir))
        // The target is the last list entry when moving right and the first when moving left.
        addState(14, if (dir > 0) pigList.last() else pigList.first())

        super.onInitialize()
    }

    private var squealRandom = RandomGenerator(2)

    private var nextSquealTime = 0f

    init {
        setRoute(getOwner().getLayoutHelper().findNearest(pigList))
        // This -30 z offset is the one added to the snapped z inside the placement loop.
        getOffset().coords()[1] = -30f
    }

    override fun updateState(pDt: Long) {
        super.updateState(pDt)

        if (getElapsedTime() > nextSquealTime) {
            playSound("pig" + (squealRandom.nextIndex(5) + 1) + ".ogg")
            // nextInt(1, 4) yields 1, 2 or 3, so squeals come one to three time units apart.
            nextSquealTime = getElapsedTime() + Random.nextInt(1, 4)
        }

        val pig = getOwner().getPigActor()
        pig.visible = true
        pig.direction = actor.direction
        pig.worldPosition = actor.worldPosition
        // Facing 2 puts the pig at +200 on x, any other facing at -200.
        if (getFacing() == 2) {
            pig.worldX += 200
        } else {
            pig.worldX += -200
        }
    }

    override fun loadResources() {
        super.loadResources()
        getOwner().getPigActor().load {
            // The pig's run loop starts only once its load completes.
            pigSpine.setAnimation(0, "run", true)
        }
    }
}
