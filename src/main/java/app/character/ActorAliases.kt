package app.character

import rs.lib.mp.gl.actor.Actor
import rs.lib.mp.spine.SpineObject

// Names of an ActorCommands' members that some subclasses also use for private members of their
// own; as extensions they leave those private members alone.

/** The script's actor (cat behaviours; an event's target). */
val ActorCommands.sceneActor: Actor get() = actor

/** The actor's spine. */
fun ActorCommands.getSpine(): SpineObject = getSpineObject()

/** The speed factor (RoadCrossingBehavior). */
val ActorCommands.speedFactor: Float get() = getSpeedFactor()

/** Seconds since the script started (CowActor); EntranceScript keeps its own private one. */
val ActorCommands.elapsedTime: Float get() = getElapsedTime()

/** The view the actor is shown in, under the dog's name for it; its stage gives the screen. */
fun ActorCommands.getActivity(): landscape.LandscapeView = actor.landscapeView

fun landscape.LandscapeView.getAudio(): sound.SoundManager = getStage().root.soundManager
