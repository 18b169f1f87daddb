/*
 * Runs a mowing scene. The actor mows strips along x, turns once a strip passes 125 units from its
 * start, and leaves on rain or after scene time 180. chooseNextAction queues custom states
 * 2000–2005 mixed with base states. changeState handles codes from 2000 up and passes lower ones
 * to GrandpaScene. updateState moves the actor during MOWS (2000) until its value in distance is
 * covered, and advances ACTION (2003) clips, whose value indexes animations.
 */
package app.grandpa

import rs.lib.mp.gl.actor.Actor
import events.EventBus
import math.Vector2
import mood.Mood
import debug.DebugFlags
import math.MathUtils
import rs.core.log

class GrandpaMow(controller: SceneController, actor: Actor, mood: Mood, i: Int = 0) :
  GrandpaScene("grandpa_mow", controller, actor, i), EventBus.EventListener {
  /**
   * Order matters: several methods refer to entries by index, and ACTION values 1, 2, 4 and 5 pick
   * mow_start2, mow_finish2, mow_sweat and forgot_something.
   */
  private val animations: Array<String>
  private val mood: Mood

  /**
   * Command 1009 is added only when the mood is low and the hands are empty.
   */
  private fun queueMowSequence() {
    queueCommand(501)
    if (mood.isLow() && !hasHandItems()) {
      queueCommand(1009)
    }
    queueCommand(7)
    queueState(2003, 5)
    queueState(502, 0)
    queueCommand(18)
    queueState(500, 0)
    queueState(4, 1000)
  }

  private fun setMowerVisible(visible: Boolean) {
    mowerVisible = visible
    if (visible) {
      attachItemToHand(
        0,
        0,
        "mower",
        null,
        -1f,
        Vector2(-7f, 90f).rotate(-90f - 72f),
        Vector2(0f),
        -162f
      )
    } else {
      removeItem("mower")
    }
  }

  override fun changeState(state: Int, value: Int) {
    if (DebugFlags.enabled && isLogEnabled()) log("===" + body.name + ".setState(" + getStateName(state) + ", " + value + ")")
    if (state < 2000) {
      super.changeState(state, value)
      return
    }
    // Stored before dispatch so updateState and the stateValue() calls below see the new state.
    setCurrentState(state)
    setStateValue(value)
    when (state) {
      2000 -> {
        mowStart = currentPosition()
        // state - 2000 is 0, so MOWS always loops "mow/mow"; mowStart is where updateState
        // measures progress from.
        playAnimation(0, animations[state - 2000], true)
      }

      2003 -> playAnimation(
        0,
        animations[stateValue()],
        false
      )

      2004 -> {
        // The x origin that chooseNextAction measures the strip length against.
        lineStart = currentPosition()
        setState(3)
      }

      2005 -> {
        // Value 1 attaches the mower; any other value removes it.
        setMowerVisible(stateValue() == 1)
        setState(3)
      }
    }
  }

  override fun resolveWalkAnim(walkAnim: String, z: Boolean): String? {
    return if (walkAnim == animations[0] || walkAnim == animations[4]) {
      if (z) animations[3] else null
    } else if (walkAnim == animations[2] || walkAnim == animations[5]) {
      if (z) "rotation/0" else null
    } else {
      super.resolveWalkAnim(walkAnim, z)
    }
  }

  fun onRainEvent(event: EventBus.Event) {
    if ("rain" == event.type()) {
      rainStarted = true
    }
  }

  private var rainStarted = false
  override fun getMixDuration(cur: String, next: String): Float {
    // Checked before next, so mow_finish2 into mow_start2 mixes over 0.1, not 0.
    if (listOf(animations[2]).contains(cur)) {
      return .1f
    }
    return if (listOf(animations[1]).contains(next)) {
      0f
    } else super.getMixDuration(cur, next)
  }

  override fun getMoveSpeed(): Float {
    val e = spineObject()
      .state.getCurrent(0) ?: return 0f
    val animationName = e.animationName ?: return 0f
    // Fraction of the current loop, e.g. trackTime 5.3 over duration 2 gives 0.65, inside the
    // window, so the speed is 0.4 times walk speed.
    val progress = e.trackTime / e.trackDuration % 1
    return if (animationName == animations[0]) {
      // Limit to small region
      if (progress in .59574467f..0.85106385f) .4f * walkSpeed() else 0f
    } else super.getMoveSpeed()
  }

  override fun chooseNextAction() {
    val isMowing =
      listOf(animations[0]).contains(currentAnimations()[0])
    if (rainStarted || sceneTime() > 180f) {
      queueState(2003, 2)
      queueState(2005, 1)
      queueState(14, 2)
      queueCommand(18)
      queueState(500, 0)
      queueState(5, 0)
    } else {

      // Threshold for an extra action during a line; it grows as the mood value falls
      val sweatChance = Math.sqrt((1 - mood.value()).toDouble()).toFloat()
      // With mood value 0.75 the chance is sqrt(0.25) = 0.5; at value 1 it is 0.
      val sweat = rng().nextFloat() < sweatChance
      if (isMowing) {

        // turn around once the line is long enough in either direction
        val delta = body.worldX - lineStart.components()[0]
        // Equivalent to delta > 125, e.g. start x 100 and x 230 gives 130 and state 502 with 0,
        // while x -30 gives 502 with 1.
        if (delta > 0 && Math.abs(delta) > 125) {
          if (sweat) {
            queueState(2003, 4)
          }
          queueState(502, 0)
          queueCommand(2004)
          queueState(2000, 150)
        } else if (delta < 0 && Math.abs(delta) > 125) {
          if (sweat) {
            queueState(2003, 4)
          }
          queueState(502, 1)
          queueCommand(2004)
          queueState(2000, 150)
        } else {
          // A sweat splits the 150 units into two 75-unit MOWS around mow_sweat.
          if (sweat) {
            queueState(2000, 75)
            queueState(2003, 4)
            queueState(2000, 75)
          } else {
            queueState(2000, 150)
          }
        }
      } else {
        // Not mowing yet: remove the mower, play mow_start2, then begin a strip.
        queueState(2005, 0)
        queueState(2003, 1)
        queueCommand(2004)

        if (sweat) {
          queueState(2000, 75)
          queueState(2003, 4)
          queueState(2000, 75)
        } else {
          queueState(2000, 150)
        }
      }
    }
  }

  override fun getStateName(state: Int): String {
    return when (state) {
      2000 -> "MOWS"
      2003 -> "ACTION"
      2004 -> "BEGIN_LINE"
      2005 -> "SHOW_MOWER"
      else -> super.getStateName(state)
    }
  }

  /**
   * Returns null for any other next clip after mow_finish2, without asking the base class.
   */
  override fun getRotationAnims(cur: String, next: String): Array<String>? {
    return if (cur == animations[2]) {
      if (next == "walk/diagonal_walk_45") {
        arrayOf("rotation_walk/0_to_45")
      } else if (next == "walk/diagonal_walk_from_45") {
        arrayOf("rotation_walk/0_to_back45")
      } else {
        null
      }
    } else super.getRotationAnims(cur, next)
  }

  private var mowerVisible = false
  override fun onRemove() {
    super.onRemove()
    events().unsubscribe(this)
    setMowerVisible(false)
  }

  override fun onInitialize() {
    // proportion lies in [0.4, 0.6), e.g. waypoint 0 at x 300, waypoint 2 at x 100 and 0.5 give
    // offset x 100 and a start at x 200.
    val proportion = rng().nextFloat() * 0.2f + 0.4f
    val offset =
      waypoints().waypoint(0).position().sub(waypoints().waypoint(2).position()).scale(proportion)
    queueCommand(1001)
    queueCommand(1002)
    if (hasStartFlag(1)) {
      val position = waypoints().waypoint(0).position().sub(offset)
      body.worldX = position.components()[0]
      body.worldZ = position.components()[1]
      setDirection(2)
    } else {
      if (rng().nextInt(5) == 0) {
        queueMowSequence()
      }

      queueState(2005, 1)
      queueCommand(18)
      queueCommand(501)

      if (mood.isLow() && !hasHandItems()) {
        queueCommand(1009)
      }
      // Negated and truncated, e.g. offset x 100.7 gives -100.
      queueState(12, -offset.components()[0].toInt())
      queueState(13, -offset.components()[1].toInt())
      queueState(11, 0)
      queueState(502, 1)
    }
    super.onInitialize()
    // Subscribed after super.onInitialize(); onRemove unsubscribes.
    events().subscribe("rain", this)
  }

  private var mowStart = Vector2(0f, 0f)
  private var lineStart = Vector2(0f, 0f)

  override fun onEvent(o: Any?) {
    onRainEvent(o as EventBus.Event)
  }

  private var mowSpeed = 1f
  override fun getTrackTimeScale(index: Int, name: String): Float {
    return if (name in animations) {
      mowSpeed
    } else super.getTrackTimeScale(index, name)
  }

  override fun updateState(elapsed: Long) {
    super.updateState(elapsed)

    // timeScale 2 gives 0.5; getTrackTimeScale returns this for every mow animation.
    mowSpeed = 1 / timeScale()
    // Milliseconds to seconds, e.g. 16 gives 0.016.
    val delta = elapsed / 1000f
    when (currentState()) {
      2000 -> {
        // stop mowing on rain, on timeout or when the line is done
        val sign = MathUtils.sign(direction())
        val speed = getMoveSpeed()

        // if no step, use the default duration
        val duration = if (speed > 0) stepDuration() else 6f
        moveBy(Vector2(speed * sign, 0f), duration, delta)
        // e.g. value 150 from mowStart x 40 ends at x 190 or -110.
        val progress = Math.abs(body.worldX - mowStart.components()[0])

        if (rainStarted || sceneTime() > 180 || progress >= stateValue()) {
          setState(3)
        }
      }

      2003 -> advanceAnimation(0, delta)
    }
  }

  override fun onStart() {
    super.onStart()
    playItemAnimation("mower", "animation", 1f)
  }

  companion object {}

  init {
    animations = arrayOf(
      "mow/mow",
      "mow/mow_start2",
      "mow/mow_finish2",
      "mow/rotation",
      "mow/mow_sweat",
      "mini_scene/forgot_something"
    )
    this.mood = mood
    setChangeLocked(true)
  }
}
