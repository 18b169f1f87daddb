/*
 * Pairs a grandpa bench actor with a grandma bench actor under A-first depth priority and gives
 * each a fixed script of four actions, each followed by a transition, the last one different.
 */
package app.thinking

import app.character.ActorCommands
import app.grandma.GrandmaBench
import app.grandpa.GrandpaBenchActor

class AFirstThinking(
    a: ActorCommands,
    b: ActorCommands,
    startNow: StartMode
) : ThinkingPair(a, b, startNow) {
    /**
     * Runs after the ThinkingPair init has linked and possibly restarted both actors, so priority
     * is still DEFAULT during that wiring.
     */
    init { setPriority(Priority.A_FIRST) }

    override fun thinkingA(s: ActorCommands) {
        // Any other actor type makes require throw IllegalArgumentException.
        require(s is GrandpaBenchActor)
        s.addAction(2002, 23); s.addTransition(21)
        s.addAction(2002, 24); s.addTransition(21)
        s.addAction(2002, 25); s.addTransition(21)
        s.addAction(2002, 26); s.addTransition(20)
    }

    override fun thinkingB(s: ActorCommands) {
        require(s is GrandmaBench)
        s.addAction(2000, 3); s.addTransition(21)
        s.addAction(2000, 4); s.addTransition(21)
        s.addAction(2000, 5); s.addTransition(21)
        s.addAction(2000, 6); s.addTransition(20)
    }
}
