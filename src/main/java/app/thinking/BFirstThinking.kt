/*
 * Drives a two-phase exchange in which B's first thinking pass prepares and its second reacts,
 * while A queues a single waiting action on each pass until B has reacted. The two flags carry
 * this state between calls and nothing here resets them.
 */
package app.thinking

import app.character.ActorCommands
import app.grandma.GrandmaBench
import app.grandpa.GrandpaBenchActor
import kotlin.random.Random

class BFirstThinking(
    a: ActorCommands,
    b: ActorCommands,
    startNow: StartMode
) : ThinkingPair(a, b, startNow) {
    init { setPriority(Priority.B_FIRST) }

    private var reacted = false
    private var prepared = false

    override fun thinkingA(s: ActorCommands) {
        require(s is GrandpaBenchActor)
        // While waiting, no transition is queued.
        if (reacted) { s.addAction(2002, 7); s.addTransition(20) } else s.addAction(2002, 8)
    }

    override fun thinkingB(s: ActorCommands) {
        require(s is GrandmaBench)
        if (prepared) { s.addAction(2000, 12); s.addTransition(20); reacted = true }
        else {
            s.addAction(2000, 10)
            // nextInt(5, 7) yields 5 or 6, so 6 or 7 copies are queued.
            repeat(Random.nextInt(5, 7) + 1) { s.addAction(2000, 11) }
            prepared = true
        }
    }
}
