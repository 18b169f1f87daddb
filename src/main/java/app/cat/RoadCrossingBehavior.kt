package app.cat

import events.EventBus
import util.WeightedPicker
import math.Vector2
import app.character.life
import app.character.sceneActor
import app.character.speedFactor
import rs.core.log
import rs.lib.mp.gl.actor.Actor

class RoadCrossingBehavior(actor: Actor, private val routeId: Int) : CatActor(actor), EventBus.EventListener {
    /**
     * Starts at routeId, so routeId must be a valid index into routes (0..3); the scheduler only
     * passes 0 or 1.
     */
    private var stepIndex: Int = routeId
    private val routes = arrayOf(listOf(5, 0, 23, 1), listOf(35, 8), listOf(36, 9, 34, 2, 3), listOf(15, 11))
    private var route: List<Int> = routes[stepIndex]

    private fun playRouteEvents() {
        // The weights add up to 13, so the no-op value 0 comes up with chance 2/13 and each of 8
        // and 9 also with 2/13.
        val eventVariants = WeightedPicker(arrayOf(Pair(2f, 0), Pair(1f, 1), Pair(1f, 2), Pair(1f, 3), Pair(1f, 4), Pair(1f, 5), Pair(1f, 6), Pair(1f, 7), Pair(2f, 8), Pair(2f, 9)))
        when (eventVariants.pick()) {
            1 -> {
                addCommand(7, 0)
                addCommand(1004, 0)
                addCommand(6, 0)
            }
            2 -> {
                addCommand(7, 0)
                addCommand(1005, 0)
                // nextInt(6000) + 4000 gives a wait of 4000..9999.
                addCommand(4, random.nextInt(6000) + 4000)
                addCommand(1006, 0)
                addCommand(6, 0)
            }
            3 -> {
                addCommand(7, 0)
                addCommand(1007, 0)
                addCommand(6, 0)
            }
            4 -> {
                addCommand(7, 0)
                addCommand(1008, 0)
            }
            5 -> {
                addCommand(7, 0)
                addCommand(1009, 0)
                addCommand(6, 0)
            }
            6 -> {
                addCommand(7, 0)
                addCommand(1010, 0)
            }
            7 -> {
                addCommand(7, 0)
                addCommand(1011, 0)
                addCommand(6, 0)
            }
            8 -> {
                // The attach sequences run only while no tree shake is active and only on step 1,
                // so on other steps the values 8 and 9 add nothing.
                if (!treeShaking) {
                    if (stepIndex == 1) {
                        addCommand(1000, 0)
                        queueState(1013)
                        addCommand(1012, 0)
                        // nextInt(5, 7) yields 5 or 6, and the inclusive range 0..n runs n+1
                        // times, so (1012, 1) is queued 6 or 7 times.
                        val n = random.nextInt(5, 7)
                        for (i in 0..n) {
                            addCommand(1012, 1)
                        }
                        addCommand(1012, 2)
                    }
                }
            }
            9 -> {
                if (!treeShaking) {
                    if (stepIndex == 1) {
                        addCommand(12, -132)
                        addCommand(22, 8)
                        addCommand(1000, 1)
                        addCommand(1012, 6)
                        addCommand(1000, 1)
                    }
                }
            }
        }
    }

    private fun waitForRouteEnd() {
        // Picks another random route node for as long as the call returns 0
        while (walkToPoint(route.random()) == 0) {
        }
    }

    /**
     * Matches only (1012, 1), the repeated command from the value-8 sequence, which the tree_shake
     * handler looks for in the queue.
     */
    private fun isAttachCommand(command: Pair<Int, Int>): Boolean {
        if (command.first == 1012) {
            if (command.second == 1) {
                return true
            }
        }
        return false
    }

    override fun getSpeed(): Float {
        // With no current track on channel 0, or a track with no animation name, the speed is 0.
        val track = spine.state.getCurrent(0)
        if (track == null) return 0f
        val animationName = track.getAnimationName() ?: return 0f

        val speed: Float = speedFactor * baseSpeed
        // Only the lazy walk is scaled here. For example, speedFactor 1 and baseSpeed 10 give 4.5,
        // and every other animation uses the base speed.
        return when (animationName) {
            "walk/0_lazy" -> speed * 0.45f
            else -> super.getSpeed()
        }
    }

    override fun chooseNextAction() {
        playRouteEvents()
        // Move 0 advances a route, move 1 goes back, and move 2 waits. Advancing at step 3 waits,
        // then finishes; going back at step 0 only waits, so stepIndex stays within 0..3 and
        // routes[stepIndex] never goes out of bounds.
        val roadVariants = WeightedPicker(arrayOf(Pair(1f, 0), Pair(1f, 1), Pair(1f, 2)))
        // Advance, go back and wait each have chance 1/3.
        val move = roadVariants.pick()
        when (move) {
            0 -> {
                when (stepIndex) {
                    0 -> {
                        addCommand(12, 160)
                        addCommand(13, 0)
                        addCommand(22, 5)
                        addCommand(1000, 0)
                        queueState(1013)
                        // Pre-increment moves stepIndex before the lookup, so route always matches
                        // the new step.
                        route = routes[++stepIndex]
                    }
                    1 -> {
                        addCommand(1000, 1)
                        queueState(1015)
                        route = routes[++stepIndex]
                    }
                    2 -> {
                        if (random.nextBoolean()) {
                            addCommand(1, 9)
                            addCommand(1000, 0)
                        } else {
                            addCommand(1, 3)
                            addCommand(1000, 1)
                        }
                        queueState(1017)
                        route = routes[++stepIndex]
                    }
                    3 -> {
                        waitForRouteEnd()
                        addCommand(5, 0)
                    }
                }
            }
            1 -> {
                when (stepIndex) {
                    0 -> {
                        waitForRouteEnd()
                    }
                    1 -> {
                        addCommand(1000, 1)
                        queueState(1014)
                        route = routes[--stepIndex]
                    }
                    2 -> {
                        addCommand(12, 90)
                        addCommand(22, 9)
                        addCommand(1000, 0)
                        queueState(1016)
                        route = routes[--stepIndex]
                    }
                    3 -> {
                        if (random.nextBoolean()) {
                            addCommand(1, 15)
                            addCommand(1000, 0)
                        } else {
                            addCommand(1, 11)
                            addCommand(1000, 1)
                        }
                        queueState(1018)
                        route = routes[--stepIndex]
                    }
                }
            }
            2 -> {
                waitForRouteEnd()
            }
        }
    }

    override fun doFinish() {
        super.doFinish()
        eventBus.unregister(this)
    }

    override fun doStart() {
        // The graph is built from the node ids of the current route, and route[0] gives the
        // starting spot.
        val graph = life.getLayoutHelper().graphFor(route)
        sceneActor.setWorldX(graph.node(route[0]).position().toArray()[0])
        sceneActor.setWorldZ(graph.node(route[0]).position().toArray()[1])
        val screenPos = Vector2(0f, 0f)
        // Runs nine times, each pass setting world Z to the second coordinate of the graph point
        // nearest the current position.
        for (i in 0..8) {
            val worldPos = graph.nearestPoint(Vector2(sceneActor.getWorldX(), sceneActor.getWorldZ()))
            sceneActor.setWorldZ(worldPos.toArray()[1])
            sceneActor.setScreenX(landscapeView.globalToLocal(screenPos).toArray()[0])
        }
        // After snapping, the actor is placed 50 units toward lower X.
        sceneActor.setWorldX(sceneActor.getWorldX() - 50)
        setState(2)
        stop()
        // Queued with the last node id of the current route.
        addCommand(15, route.last())
        super.doStart()
        // Listeners are registered only after super.doStart(), and doFinish removes them after
        // super.doFinish().
        eventBus.listen("beware_road", this)
        eventBus.listen("tree_shake", this)
        eventBus.listen("disappear", this)
    }

    override fun onEvent(o: Any?) {
        // Any payload that is not an EventBus.Event fails this cast with ClassCastException.
        handleRoadEvent(o as EventBus.Event)
    }

    override fun chooseAnimation(z: Float, tryChoose: Boolean): String? {
        // Only when the current animation is "walk", tryChoose is set and z is below 20 does this
        // pick between the normal and lazy walk; getSpeed slows the lazy one.
        if (this.currentAnimationName == "walk" && tryChoose) {
            if (z < 20.0f) {
                val list = listOf("walk/0", "walk/0_lazy")
                return list.random()
            }
        }
        return super.chooseAnimation(z, tryChoose)
    }

    /**
     * Set by tree_shake and cleared only when the grandpa actor disappears. While set, it blocks
     * both attach sequences in playRouteEvents.
     */
    private var treeShaking: Boolean = false

    fun handleRoadEvent(event: EventBus.Event) {
        if (isLoggable()) {
            log("===" + sceneActor.getName() + ".onEvent(" + event.name + ")")
        }
        var shift: Int
        when (event.name) {
            "disappear" -> {
                val target = event.target
                if (target == null)
                    // A disappear event without a target stops event handling with this exception.
                    throw IllegalStateException("Required value was null.")

                if (target.sceneActor == life.grandpaActor) {
                    treeShaking = false
                }
            }
            "tree_shake" -> {
                treeShaking = true
                // State 3 is set only if an attach command is still queued, so an empty queue
                // keeps its current state.
                if (this.hasQueued({ isAttachCommand(it) })) {
                    setState(3)
                }
            }
            "beware_road" -> {
                val graph = landscape.graphFor(life.getPositionIds())

                val worldPos = graph.nearestPoint(currentPosition)
                // offset is the actor's signed distance in the second coordinate from the nearest
                // point on the graph, and its sign picks a shift of -20 or 20.
                var offset: Float = currentPosition.toArray()[1] - worldPos.toArray()[1]
                if (offset < 0) {
                    shift = -20
                } else {
                    shift = 20
                }
                // Acts only within 20 units of the graph. For example, offset 5 gives shift 20,
                // and the Z target moves by 15 so the actor ends 20 away. Offset -30 returns with
                // nothing changed.
                if (Math.abs(offset) > Math.abs(shift)) return
                this.setZTarget(sceneActor.getWorldZ() + (shift - offset))
                this.setZSmoothTime(2f)
                val newPositionId = life.findPositionIdNear(currentPosition, currentDirection, 250f)
                // A negative id means no position was found within 250 units along the current
                // direction, so only the Z adjustment is kept.
                if (newPositionId < 0) return
                // The queued plan is dropped and replaced by the sidestep sequence, which moves to
                // the found position.
                clearQueue()
                queueState(1002)
                addCommand(12, 0)
                addCommand(13, shift)
                addCommand(11, newPositionId)
                queueState(1001)
                setState(3)
            }
            else -> return
        }
    }
}
