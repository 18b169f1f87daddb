/*
 * Gives a grandpa artist and a grandma on the bench scripted sequences; no priority is set, so
 * adjustDepth leaves their depths alone.
 */
package app.thinking

import app.character.ActorCommands
import app.grandma.GrandmaBench
import app.grandpa.GrandpaArtist
import kotlin.random.Random

class BenchThinking(
    a: ActorCommands,
    b: ActorCommands,
    startNow: StartMode
) : ThinkingPair(a, b, startNow) {

    override fun thinkingA(s: ActorCommands) {
        require(s is GrandpaArtist)
        s.addAction(2000, 36)
        // each step has a one in three chance of an extra action before it
        for (i in 0 until 6) {
            // The loop queues 23 to 28, each optionally preceded by 29 to 34; for i = 2 it may
            // queue 31 just before 25.
            if (Random.nextInt(3) == 0) s.addAction(2000, 29 + i)
            s.addAction(2000, 23 + i)
        }
        s.addTransition(21); s.addAction(2000,22)
        s.addAction(1, 9); s.addTransition(20)
    }

    override fun thinkingB(s: ActorCommands) {
        // A failed check throws IllegalArgumentException carrying this message.
        require(s is GrandmaBench) { "grandma on bench expected" }
        s.addAction(2000, 7); s.addAction(2000, 8); s.addTransition(21)
        s.addAction(4, 3000)
        s.addAction(2000, 9); s.addTransition(20)
    }
}
