package app.character

import rs.core.task.Task
import rs.lib.mp.gl.actor.Actor
import rs.lib.mp.gl.actor.BaseActor
import rs.lib.mp.spine.SpineObject

/**
 * Makes the village's actors and props for [life]: each actor loads its skeleton from its asset
 * folder and waits, hidden, in the life's container for its script; the props' skeletons are
 * loaded by the preload tasks and placed at their waypoints once the life is attached.
 */
class SpriteFactory(private val life: LifePart) {

    fun loadDoorSpine(onLoaded: (SpineObject?) -> Unit): Task = SpineLoadTask("village/door.skel", onLoaded)
    fun loadWellSpine(onLoaded: (SpineObject?) -> Unit): Task = SpineLoadTask("village/well.skel", onLoaded)
    fun loadStumpSpine(onLoaded: (SpineObject?) -> Unit): Task = SpineLoadTask("village/stump.skel", onLoaded)
    fun loadTreeSpine(onLoaded: (SpineObject?) -> Unit): Task = SpineLoadTask("village/tree.skel", onLoaded)
    fun loadTreeAddSpine(onLoaded: (SpineObject?) -> Unit): Task = SpineLoadTask("village/tree_add.skel", onLoaded)
    fun loadSnowmanSpine(onLoaded: (SpineObject?) -> Unit): Task = SpineLoadTask("village/snowman.skel", onLoaded)

    /** Grandpa; a tap cycles his skins. */
    fun createGrandpa(): Actor = createActor("grandpa", HUMAN_SCALE).also { it.onTap.add(life.getSkinCycleListener()) }

    /** Grandma; a tap cycles her skins. */
    fun createGrandma(): Actor = createActor("grandma", HUMAN_SCALE).also { it.onTap.add(life.getAltSkinCycleListener()) }

    fun createDog(): Actor = createActor("dog", DOG_SCALE)
    fun createHorse(): Actor = createActor("horse", ANIMAL_SCALE)
    fun createCow(): Actor = createActor("cow", ANIMAL_SCALE)
    fun createPig(): Actor = createActor("pig", DOG_SCALE)
    fun createCat(): Actor = createActor("cat", CAT_SCALE)
    fun createTractor(): Actor = createActor("tractor", ANIMAL_SCALE)

    /** The village has no actors beyond the named ones; the chickens are the flock's. */
    fun createOtherActors() {}

    /** The door; a tap plays it or sends grandpa out or in (DoorController.playDoorAnimation). */
    fun addDoor(spine: SpineObject) {
        addProp("door_spn", spine, 2).onTap.add { life.doorController.playDoorAnimation() }
    }

    fun addWell(spine: SpineObject) {
        addProp("well_spn", spine, 33)
    }

    fun addStump(spine: SpineObject) {
        addProp("stump_spn", spine, 36)
    }

    /** The tree at waypoint 8: idle on track 0, its storm sway looping on track 1 (mixed by the wind). */
    fun addTree(spine: SpineObject): Actor {
        val actor = addProp("tree_spn", spine, 8)
        spine.setAnimation(0, "idle", true)
        spine.setAnimation(1, "storm", true)
        return actor
    }

    /** The tree's storm add-on (leaves, snow), playing on track 0 when the wind asks for it. */
    fun addTreeAdd(spine: SpineObject) {
        val actor = BaseActor(spine)
        actor.name = "tree_add_spn"
        placeAt(actor, 8)
        life.container.addChild(actor)
    }

    /** The snowman grandpa built, 125 left of waypoint 9; nothing without one. */
    fun addSnowman(spine: SpineObject?) {
        spine ?: return
        val actor = addProp("snowman_spn", spine, 9)
        actor.worldX -= 125f
    }

    private fun addProp(name: String, spine: SpineObject, nodeId: Int): Actor {
        val actor = Actor(life.view, spine)
        actor.name = name
        placeAt(actor, nodeId)
        life.container.addChild(actor)
        return actor
    }

    private fun placeAt(actor: BaseActor, nodeId: Int) {
        val p = life.getLayoutHelper().node(nodeId).position()
        actor.worldX = p.x
        actor.worldZ = p.y
    }

    private fun createActor(name: String, scale: Float): Actor {
        val actor = Actor(life.view)
        actor.name = name
        actor.isVisible = false
        actor.setAssetPath(name)
        actor.setAtlasName(name)
        actor.setSkeletons(arrayOf("$name.skel"))
        actor.setAnimationName("idle")
        actor.scale = scale
        life.container.addChild(actor)
        actor.load { }
        return actor
    }

    /** Loads one skeleton and hands it over once: the spine, or null when it could not load. */
    private class SpineLoadTask(private val file: String, private val onLoaded: (SpineObject?) -> Unit) : Task() {
        override fun doStart() {
            val spine = SpineObject()
            spine.setSkeleton(file)
            onLoaded(if (spine.isLoaded) spine else null)
            done()
        }
    }

    private companion object {
        const val HUMAN_SCALE = 0.125f
        const val DOG_SCALE = 0.09375f
        const val CAT_SCALE = 0.0625f
        const val ANIMAL_SCALE = 0.15f
    }
}
