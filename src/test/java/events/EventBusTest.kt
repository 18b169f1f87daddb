/*
 * Checks on Robolectric's main looper that EventBus.post with a delay delivers the event once, to
 * the listeners subscribed to its name, after exactly that many milliseconds. It also checks that
 * contains reports the pending post until then and that cancel drops it so it never fires.
 */
package events

import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class EventBusTest {
    private val bus = EventBus()
    private val heard = mutableListOf<String>()
    private val listener = object : EventBus.EventListener {
        override fun onEvent(event: Any?) {
            heard.add((event as EventBus.Event).name)
        }
    }

    /**
     * Advances the main looper's clock by ms and runs the messages that fall due within that span.
     */
    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    @Test
    fun delayedPostFiresOnceAfterItsDelay() {
        bus.subscribe("rain", listener)
        bus.post(EventBus.Event("rain", null), 8000)
        // 7999 ms is one short of the 8000 ms delay, so the idle(1) below is the first moment the
        // event may be heard.
        idle(7999)
        assertTrue(heard.isEmpty())
        assertTrue(bus.contains("rain"))
        idle(1)
        assertEquals(listOf("rain"), heard)
        assertFalse(bus.contains("rain"))
        // A further 20 s of idling shows the post is not repeated.
        idle(20000)
        assertEquals(listOf("rain"), heard)
    }

    @Test
    fun cancelledPostNeverFires() {
        bus.subscribe("rain", listener)
        bus.post(EventBus.Event("rain", null), 8000)
        idle(4000)
        bus.cancel("rain")
        assertFalse(bus.contains("rain"))
        idle(20000)
        assertTrue(heard.isEmpty())
    }
}
