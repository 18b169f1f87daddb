package moment

import landscape.Season
import rs.core.event.Signal
import time.TimeUtil

/** The model time a window shows, in ms. */
class Moment(private var timeMs: Long = System.currentTimeMillis()) {
    /** The time follows the clock until one is set. */
    var isLive = true
        private set
    val onChange = Signal<Unit>()

    /** The season shown at this moment (the window's landscapes show it). */
    val season = Season()

    fun time(): Long = timeMs

    fun getTimeMs(): Long = timeMs

    fun setTimeMs(value: Long) = setGmtTime(value)

    /** Model ms per real ms: 1 while live, 0 once a time is set. */
    fun getSpeed(): Float = if (isLive) 1f else 0f

    /** A live moment stops at the clock's present time (TimeUtil.now(), which a debug time moves). */
    fun pause() {
        if (isLive) setGmtTime(TimeUtil.now())
    }

    fun setGmtTime(gmtTime: Long) {
        timeMs = gmtTime
        isLive = false
    }

    fun setLocalTime(localTime: Long) {
        setGmtTime(TimeUtil.toGmt(localTime))
    }

    fun setLive() {
        timeMs = System.currentTimeMillis()
        isLive = true
    }

    /** Tells the listeners the time was changed. */
    fun apply() {
        onChange.dispatch()
    }
}
