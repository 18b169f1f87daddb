/*
 * Drives the door's spine animation on track 0 and reacts to its named events. playAnimation
 * starts an animation and binds a listener that routes spine events to handleEventName. That
 * method maps event names to changes in the house model's door state and to sounds played through
 * the life part's spine manager. playDoorAnimation either runs a fixed door sequence or makes the
 * grandpa script enter or leave.
 */
package village.door

import app.character.LifePart
import app.character.LandscapePart
import app.grandpa.SceneController
import house.Door
import landscape.LandscapeView
import rs.core.severe
import rs.lib.mp.pixi.Container
import rs.lib.mp.spine.SpineObject
import rs.lib.mp.spine.SpineTrackEntry
import rs.lib.mp.gl.actor.Actor
import util.RandomGenerator

class DoorController(
    private val view: LandscapeView
) {
    private val landscape = view.landscape as LandscapePart

    private val container: Container = getLife().container

    /**
     * Order matters because handleEventName matches by index: 0 starts opening, 1 ends opening, 2
     * starts closing, 3 ends closing, 4 knocks and 5 slams.
     */
    private val animationNames = arrayOf<String>("open_start", "open_end", "close_start", "close_end", "knock", "slam")

    private val openRandom = RandomGenerator(2)

    private val closeRandom = RandomGenerator(2)


    companion object {
        // Looping entries forward start, complete and event callbacks as they arrive.
        private fun bindListener(loop: Boolean, doorAnim: SpineTrackEntry, handler: (Int, String) -> Unit) {
            if (loop) {
                doorAnim.setListener { _, type, _, name ->
                    forwardLoopingEvent(handler, type, name)
                }
            } else {
                // Without looping, event 0 is reported right away and only events 3 and 5 are forwarded.
                handler(SpineTrackEntry.START, "")

                doorAnim.setListener { _, type, _, name ->
                    forwardNonLoopingEvent(handler, type, name)
                }
            }
        }

        private fun forwardLoopingEvent(handler: (Int, String) -> Unit, type: Int, name: String) {
            if (type == SpineTrackEntry.START || type == SpineTrackEntry.COMPLETE || type == SpineTrackEntry.EVENT) {
                handler(type, name)
            }
        }

        private fun forwardNonLoopingEvent(handler: (Int, String) -> Unit, type: Int, name: String) {
            if (type == SpineTrackEntry.COMPLETE || type == SpineTrackEntry.EVENT) {
                handler(type, name)
            }
        }

        private fun handleEventName(controller: DoorController, type: Int, name: String) {
            // Start and complete callbacks reach this point but are ignored. Only event callbacks
            // whose name matches an entry do anything.
            if (type != SpineTrackEntry.EVENT) return

            when (name) {
                controller.animationNames[0] -> controller.onOpenStart()
                controller.animationNames[1] -> controller.onOpenEnd()
                controller.animationNames[2] -> controller.onCloseStart()
                controller.animationNames[3] -> controller.onCloseEnd()
                controller.animationNames[4] -> controller.playKnockSound()
                controller.animationNames[5] -> controller.playSlamSound()
            }
        }
    }

    private fun onCloseEnd() {
        getDoorState().setOpen(false)
    }

    private fun onOpenEnd() {

    }

    private fun onCloseStart() {
        // Adding one shifts the draw, so a draw of 0 selects door_close_1.
        val index: Int = closeRandom.nextInt(5) + 1
        getLife().spineManager.playSound("village/door_close_$index.ogg", 0.05f, 0.0f)
    }

    private fun onOpenStart() {
        // The door counts as open from the start of opening until the close animation ends, so it
        // stays open throughout closing.
        getDoorState().setOpen(true)
        val index: Int = openRandom.nextInt(5) + 1
        getLife().spineManager.playSound("village/door_open_$index.ogg", 0.05f, 0.0f)
    }

    private fun getGrandpaScript(): SceneController {
        return getLife().grandpaActor.script as SceneController
    }

    private fun getDoorState(): Door {
        return landscape.house.door
    }

    private fun getLife(): LifePart {
        return landscape.life
    }

    private fun getDoorSpine(): SpineObject {
        return getDoorActor().spineObject
    }

    fun getDoorActor(): Actor {
        // The container must hold an Actor named door_spn, or this cast throws.
        return container.getChildByName("door_spn") as Actor
    }

    private fun playKnockSound() {
        getLife().spineManager.playSound("village/knock.ogg", 0.3f, 0.0f)
    }

    private fun playSlamSound() {
        getLife().spineManager.playSound("village/slam.ogg", 0.3f, 0.0f)
    }

    fun hasAnimation(animationName: String): Boolean {
        return getDoorSpine().state.hasAnimation(animationName)
    }

    /**
     * Returns true when track 0 has no current entry or no animation name. If it is playing idle,
     * the entry's completion is returned. Any other animation, such as open_full, gives false.
     */
    fun isIdleComplete(): Boolean {
        var idleAlreadyComplete = false
        val current = getDoorSpine().state.getCurrent(0)

        if (current == null) {
            idleAlreadyComplete = true
        } else {
            val animationName = current.animationName
            if (animationName == null) {
                idleAlreadyComplete = true
            } else {
                val idleName: String = "idle"

                if (animationName == idleName) {
                    idleAlreadyComplete = current.isComplete
                }
            }
        }
        return idleAlreadyComplete
    }

    fun playDoorAnimation() {
        // When the grandpa script is inactive, the door plays its own sequence, but only if the
        // script is not busy. When the script is active, the call makes grandpa leave if inside
        // and enter otherwise.
        if (!getGrandpaScript().isActive()) {
            if (!getGrandpaScript().isBusy()) {
                playAnimation("open_full", 1.0f)
                playAnimation("idle_full", 1.0f, true)
                playAnimation("idle_full", 1.0f, true)
                playAnimation("close_full", 1.0f, true)
                playAnimation("idle", 1.0f, true)
            }
            return
        }
        if (getGrandpaScript().isInside()) {
            getGrandpaScript().leave()
        } else {
            getGrandpaScript().enter()
        }
    }

    /**
     * Logs and returns null when track 0 has no such animation. Otherwise the entry gets the time
     * scale and an event listener, and the spine is updated with zero elapsed time before the
     * entry is returned.
     */
    fun playAnimation(animName: String, timeScale: Float, loop: Boolean = false): SpineTrackEntry? {
        val doorAnim = getDoorSpine().setAnimation(0, animName, false, loop)
        if (doorAnim.isNull) {
            severe("===" + getDoorActor().name + ": No such animation \"" + animName + "\" track:0")
            return null

        }
        doorAnim.setTimeScale(timeScale)
        bindListener(loop, doorAnim) { type, name -> handleEventName(this, type, name) }

        getDoorSpine().update(0.0f)
        return doorAnim
    }

    fun play(animName: String, timeScale: Float, loop: Boolean = false): SpineTrackEntry? = playAnimation(animName, timeScale, loop)


}
