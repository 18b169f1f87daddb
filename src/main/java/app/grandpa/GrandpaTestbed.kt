/*
 * Runs a fixed test scene: it loops, places the actor beside waypoint 11, queues states 12 and 11
 * with set values and then adds nothing more, because chooseNextAction is empty.
 */
package app.grandpa

import rs.lib.mp.gl.actor.Actor
import mood.Mood
import debug.DebugFlags
import rs.core.log

class GrandpaTestbed(controller: SceneController, actor: Actor, mood: Mood, i: Int) :
  GrandpaScene("grandpa_testbed", controller, actor, 1) {
  override fun chooseNextAction() {
  }

  /**
   * The pose is always 2 rather than random.
   */
  override fun getRandomPose(): Int {
    return 2
  }

  override fun changeState(state: Int, value: Int) {
    if (DebugFlags.enabled && isLogEnabled()) log("===" + body.name + ".setState(" + getStateName(state) + ", " + value + ")")
    super.changeState(state, value)
  }

  init {
    setLooping(true)
  }

  override fun onInitialize() {
    queueCommand(1001)
    queueCommand(1002)
    // Starts 50 along x and 2 along z from waypoint 11, set before super.onInitialize() runs.
    var position = waypoints().waypoint(11).position()
    body.worldX = position.components()[0] + 50
    body.worldZ = position.components()[1] + 2
    queueState(12, 100)
    queueState(11, 23)
    super.onInitialize()
  }

  companion object {}
}
