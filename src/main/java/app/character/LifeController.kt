package app.character

import events.EventBus
import landscape.ActivityController
import landscape.Landscape
import landscape.LandscapeView
import rs.lib.mp.gl.actor.Actor
import rs.lib.mp.pixi.Container
import rs.lib.mp.spine.SpineTrackEntry
import village.door.DoorController
import village.door.VillageActorOffset
import eh.ChickenFlock

/**
 * LifePart's base: a landscape activity controller that owns the village's actors (ActorOwner),
 * and the names the character scripts reach LifePart's members by. Such names belong here, not in
 * LifePart, whose first-commit lines are kept. A getter of one of LifePart's properties
 * (getDogActor for dogActor) cannot be one of them: read the property.
 */
abstract class LifeController(landscape: Landscape, path: String) : ActivityController(landscape, path), ActorOwner {
    private val life: LifePart get() = this as LifePart

    override val actorBus: EventBus get() = life.weatherEffects
    override val actorNavGraph: NavGraph get() = life.getLayoutHelper()
    override val actorContainer: Container get() = container

    override fun playDoor(name: String, timeScale: Float, add: Boolean): SpineTrackEntry? =
        life.doorController.playAnimation(name, timeScale, add)

    override fun isDoorIdle(): Boolean = life.doorController.isIdleComplete()

    fun getLightModel(): LandscapeView = view
    fun partner(): Actor = life.grandmaActor
    fun getMainActor(): Actor = life.grandmaActor
    fun getBench(): VillageActorOffset = life.benchController
    fun benchLayout(): VillageActorOffset = life.benchController
    fun getChickens(): ChickenFlock = life.chickenFlock
    fun getGrandpa(): Actor = life.grandpaActor
    fun getGrandma(): Actor = life.grandmaActor
    fun getDoor(): DoorController = life.doorController
    fun getLayout(): VillageActorOffset = life.benchController
    fun getWaypoint(id: Int): NavGraph.Node = life.getLayoutHelper().node(id)
    fun getExtraActor(): Actor = life.pigActor
    fun getContent(): Container = container
    fun getPositionIds(): List<Int> = life.positionIdsList
    fun getRouteMap(): NavGraph = life.getLayoutHelper()
    fun getProjector(): landscape.Projector = view.projector
    val disposed: Boolean get() = isDisposed
}
