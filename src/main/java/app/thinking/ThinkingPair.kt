/*
 * Binds two actors into a pair by cross-linking their linked scripts, routing each actor's
 * thinking to a subclass callback and restarting actors when events arrive. Subclasses supply
 * thinkingA and thinkingB and may set a priority that adjustDepth uses to keep the two ordered in
 * depth. Construction does all the wiring, then resets the actors chosen by StartMode and switches
 * them to state 3, 0.
 */
package app.thinking

import app.character.ActorCommands
import script.SpineEvents

abstract class ThinkingPair(
    private val a: ActorCommands,
    private val b: ActorCommands,
    startNow: StartMode
) {
    enum class StartMode { BOTH, A, B, NONE }

    enum class Priority { DEFAULT, A_FIRST, B_FIRST }

    /**
     * Initialised before the init block runs, so it is DEFAULT throughout construction; subclass
     * init blocks set it afterwards.
     */
    private var priority: Priority = Priority.DEFAULT

    init {
        // Clearing first drops links to any earlier partner before the two are linked to each
        // other.
        a.linkedScripts().clear(); b.linkedScripts().clear()
        a.linkedScripts().add(b); b.linkedScripts().add(a)
        a.setThinking(this::thinkingA)
        b.setThinking(this::thinkingB)
        a.events.subscribe(this::handleEventA)
        b.events.subscribe(this::handleEventB)
        when (startNow) {
            StartMode.BOTH -> { a.reset(); b.reset(); a.switchState(3, 0); b.switchState(3, 0) }
            StartMode.A -> { a.reset(); a.switchState(3, 0) }
            StartMode.B -> { b.reset(); b.switchState(3, 0) }
            StartMode.NONE -> Unit
        }
    }

    /**
     * A spine event from either actor triggers the same rebalance, and the event itself is
     * ignored.
     */
    private fun handleEventA(event: SpineEvents.SpineEvent) = rebalance()
    private fun handleEventB(event: SpineEvents.SpineEvent) = rebalance()

    abstract fun thinkingA(s: ActorCommands)
    abstract fun thinkingB(s: ActorCommands)

    fun rebalance() {
        // Only an actor still using this pair's callback is unlinked from its partner and
        // restarted.
        if (a.isThinking(::thinkingA)) { a.linkedScripts().remove(b); a.reset(); a.switchState(3, 0) }
        if (b.isThinking(::thinkingB)) { b.linkedScripts().remove(a); b.reset(); b.switchState(3, 0) }
    }

    fun setPriority(value: Priority) { priority = value }

    // keeps the two scripts at least 0.01 apart in depth, ordered by priority
    fun adjustDepth() {
        when (priority) {
            // Example: a at 1.000 and b at 1.004 give a midpoint of 1.002, so a becomes 0.997 and
            // b becomes 1.007.
            Priority.A_FIRST -> if (b.transform.worldZ - a.transform.worldZ < 0.01f) {
                val midZ = (a.transform.worldZ + b.transform.worldZ) / 2
                a.transform.worldZ = midZ - 0.005f; b.transform.worldZ = midZ + 0.005f
            }
            Priority.B_FIRST -> if (a.transform.worldZ - b.transform.worldZ < 0.01f) {
                val midZ = (a.transform.worldZ + b.transform.worldZ) / 2
                a.transform.worldZ = midZ + 0.005f; b.transform.worldZ = midZ - 0.005f
            }
            Priority.DEFAULT -> Unit
        }
    }
}
