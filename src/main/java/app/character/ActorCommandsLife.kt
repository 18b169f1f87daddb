package app.character

import rs.lib.mp.gl.actor.Actor
import rs.lib.mp.gl.actor.ActorScript

/** The village part (LifePart) an actor script lives in, under the names the scripts use. */
val ActorCommands.life: LifePart get() = owner as LifePart
val ActorCommands.scene: LifePart get() = life
@get:JvmName("villageOf")
val ActorCommands.village: LifePart get() = life
fun ActorCommands.getHouse(): LifePart = life
fun ActorCommands.getHome(): LifePart = life
fun ActorCommands.getVillage(): LifePart = life
fun ActorCommands.getOwner(): LifePart = life
fun ActorCommands.getLandscape(): LifePart = life
fun ActorCommands.target(): LifePart = life
fun ActorCommands.landscape(): LifePart = life
fun ActorCommands.host(): LifePart = life

/** A tap counts on the actor unless a script running on it (or under it) has set it not interactive. */
fun Actor.isInteractive(): Boolean {
    var s: Any? = getScript()
    while (s is ActorScript) {
        if (s is ActorCommands && !s.isInteractive()) return false
        s = s.childScript
    }
    return true
}

/** The tree the cat climbs. */
fun ActorCommands.getHost(): Actor = life.treeActor

/** LifePart's properties under the getter names the grandpa scenes call. */
fun LifePart.getPigActor(): Actor = pigActor
fun LifePart.getAnimalIds(): List<Int> = animalIds
fun LifePart.getContainer(): rs.lib.mp.pixi.Container = container

/** LifePart under the names the horse calls: grandpa, the roamed and animal ids, the graph, the layer. */
fun LifePart.actor(): Actor = grandpaActor
fun LifePart.spawnList(): List<Int> = positionIdsList
fun LifePart.homeSpawns(): List<Int> = animalIds
fun LifePart.spawns(): NavGraph = getLayoutHelper()
fun LifePart.layers(): LifePart = this
fun LifePart.addToLayer(a: Actor) = container.addChild(a)

/** LifePart under the names the dog calls: grandpa, and the far (animal) and near exit ids. */
val LifePart.scriptActor: Actor get() = grandpaActor
val LifePart.points: List<Int> get() = animalIds
val LifePart.offscreenPoints: List<Int> get() = positionIdsList
