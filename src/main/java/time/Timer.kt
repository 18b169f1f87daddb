package time

import android.os.Handler
import android.os.Looper
import rs.core.event.Signal

/**
 * Ticks every [delayMs] on the main thread, [repeatCount] times (0: until stopped). A stop then
 * start waits the full delay again.
 */
open class Timer(private val delayMs: Long, private val repeatCount: Int) {
    val onTick = Signal<Timer>()
    private val handler = Handler(Looper.getMainLooper())
    private var count = 0
    private var running = false

    private val tick: Runnable = Runnable {
        count++
        if (repeatCount != 0 && count >= repeatCount) {
            running = false
        } else {
            handler.postDelayed(tick, delayMs)
        }
        onTick.dispatch(this)
    }

    fun isRunning(): Boolean = running

    fun start() {
        if (running) return
        running = true
        handler.postDelayed(tick, delayMs)
    }

    fun stop() {
        running = false
        handler.removeCallbacks(tick)
    }

    /** Stops and counts the ticks from zero again. */
    fun reset() {
        stop()
        count = 0
    }
}

/** The launch watchdog's timer: [signal] tells its listeners which timer ticked. */
class LaunchStuckTimer(delayMs: Long, repeatCount: Int) : Timer(delayMs, repeatCount) {
    val signal = Signal<LaunchStuckTimer>()

    init {
        onTick.add { _: Timer -> signal.dispatch(this) }
    }
}
