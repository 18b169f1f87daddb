/*
 * Walks the actor around a fixed loop. It starts on waypoint 2, and every call to chooseNextAction
 * queues the same ten state-1 steps, the last with value 2. Movement has no inertia, the umbrella
 * animation plays from the start, and the scene loops.
 */
package app.grandpa

import rs.lib.mp.gl.actor.Actor
import app.character.ActorCommands
import debug.DebugFlags
import rs.core.log

class GrandpaWalkAroundHouse(controller: SceneController, actor: Actor) :
  GrandpaScene("grandpa_walk_around_house", controller, actor, 0) {
  /**
   * There is no random choice or time limit, so every call queues this same order.
   */
  override fun chooseNextAction() {
    queueState(1, 9)
    queueState(1, 12)
    queueState(1, 14)
    queueState(1, 15)
    queueState(1, 10)
    queueState(1, 11)
    queueState(1, 13)
    queueState(1, 20)
    queueState(1, 3)
    queueState(1, 2)
  }

  override fun onStart() {
    super.onStart()
    playUmbrellaAnimation()
  }

  override fun onInitialize() {
    queueState(1001, 0)
    queueState(1002, 0)
    queueState(502, 0)
    // Stands exactly on waypoint 2, placed before super.onInitialize() runs.
    val position = waypoints().waypoint(2).position()
    body.worldX = position.components()[0]
    body.worldZ = position.components()[1]
    super.onInitialize()
  }

  override fun changeState(state: Int, value: Int) {
    if (DebugFlags.enabled && isLogEnabled()) log("===" + body.name + ".setState(" + getStateName(state) + ", " + value + ")")
    super.changeState(state, value)
  }

  companion object {}

  init {
    setInertiaMode(ActorCommands.Inertia.NO_INERTIA)
    setLooping(true)
  }
}
