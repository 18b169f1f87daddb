/*
 * Lets the actor wander a random route and leaves once scene time passes 90 or on rain.
 * onInitialize picks one of two point lists. chooseNextAction walks to a random point and queues
 * ACTION (2000) states. changeState turns these into one-shot miniScenes clips, which updateState
 * advances. Clip speed follows mood intensity via getTrackTimeScale, and rain clears pending
 * actions at once.
 */
package app.grandpa

import rs.lib.mp.gl.actor.Actor
import events.EventBus
import mood.Mood
import util.RandomGenerator
import debug.DebugFlags
import rs.core.log

class GrandpaWander(controller: SceneController, actor: Actor, private val mood: Mood, i: Int = 0) :
  GrandpaScene("grandpa_wander", controller, actor, i), EventBus.EventListener {
  override fun chooseNextAction() {
    if (sceneTime() > 90f) {
      walkToPoint(2)
      queueCommand(18)
      queueState(500, 0)
      queueState(5, 0)
      return
    }
    // Retries with new random points while walkToPoint returns 0; points is lateinit and must be
    // set by onInitialize first.
    while (walkToPoint(points.random()) == 0) {
    }

    // take a pause and maybe do some animations
    if (mood.isHigh() && rng().nextFloat() > 0.7f) {
      // Index 7 is mini_scene/sweat, added with a 30 percent chance only when the mood is high.
      queueState(2000, 7)
    }
    // nextInt(2, 5) gives 2, 3 or 4 clips, each picked by randomizer.
    for (i in 0 until rng().nextInt(2, 5)) {
      queueState(
        2000,
        randomizer.nextIndex(7)
      )
    }
    if (mood.isHigh() && rng().nextFloat() > 0.7f) {
      queueState(2000, 7)
    }
  }

  override fun getStateName(state: Int): String {
    return if (state == 2000) {
      "ACTION"
    } else super.getStateName(state)
  }

  override fun changeState(state: Int, value: Int) {
    if (DebugFlags.enabled && isLogEnabled()) log("===" + body.name + ".setState(" + getStateName(state) + ", " + value + ")")
    if (state < 2000) {
      super.changeState(state, value)
      return
    }
    setCurrentState(state)
    setStateValue(value)
    if (state == 2000) {
      playAnimation(0, miniScenes[stateValue()], false)
    }
  }

  override fun resolveWalkAnim(walkAnim: String, z: Boolean): String? {
    return if (walkAnim in miniScenes && z) {
      "rotation/0"
    } else {
      super.resolveWalkAnim(walkAnim, z)
    }
  }

  private lateinit var points: List<Int>
  private val randomizer = RandomGenerator(2)
  private val miniScenes: Array<String> = arrayOf(
    "mini_scene/forgot_something",
    "mini_scene/it_seemed",
    "mini_scene/look_in_the_sky",
    "mini_scene/scratch_beard",
    "mini_scene/scratch_head",
    "mini_scene/pluck_a_flower",
    "mini_scene/thinkig_like_steve",
    "mini_scene/sweat"
  )

  override fun onRemove() {
    super.onRemove()
    events().unsubscribe(this)
  }

  private var miniSceneSpeed = 1f
  override fun onInitialize() {
    // A coin flip chooses a six-point or a four-point route.
    points =
      if (rng().nextBoolean()) listOf(
        8,
        9,
        34,
        2,
        3,
        18
      ) else listOf(
        1,
        23,
        0,
        5
      )
    queueState(1001, 0)
    queueState(1002, 0)
    if (hasStartFlag(1)) {
      val position = waypoints().waypoint(points.random()).position()
      body.worldX = position.components()[0]
      body.worldZ = position.components()[1]
    } else {
      queueCommand(18)
      queueCommand(501)

      if (mood.isLow() && !hasHandItems()) {
        queueState(1009, 0)
      }
    }
    super.onInitialize()
    events().subscribe("rain", this)
  }

  override fun updateState(elapsed: Long) {
    super.updateState(elapsed)
    // e.g. intensity 1 gives 0.5 and intensity 0 gives 0.7.
    miniSceneSpeed = -0.19999999f * mood.intensity() + 0.7f
    val delta = elapsed * .001f
    when (currentState()) {
      2000 -> advanceAnimation(0, delta)
    }
  }

  override fun onEvent(o: Any?) {
    onRainEvent(o as EventBus.Event)
  }

  override fun getTrackTimeScale(index: Int, name: String): Float {
    return if (name in miniScenes) {
      miniSceneSpeed
    } else super.getTrackTimeScale(index, name)
  }

  fun onRainEvent(event: EventBus.Event) {
    if ("rain" == event.type()) {
      // States 500 and 5 end every exit run queued here and in chooseNextAction, so rain during
      // them leaves the queue alone.
      if (listOf(500, 5).contains(currentState())) return

      // Otherwise pending actions are dropped and an exit run replaces them.
      stopActions()
      queueState(1010, 0)
      queueState(14, 2)
      queueState(1011, 0)
      queueCommand(18)
      queueState(500, 0)
      queueState(5, 0)
    }
  }

  override fun onStart() {
    super.onStart()
    playUmbrellaAnimation()
  }

  companion object {}

  init {
    setMoveSpeed(0.65f)
  }
}
