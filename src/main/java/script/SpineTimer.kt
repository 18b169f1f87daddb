package script

import rs.lib.mp.pixi.Ticker

/**
 * The wait script: finishes after [ms] milliseconds of its ticker's time, or of its parent's
 * ticks when it has no ticker.
 */
class SpineTimer(private val ms: Long) : SpineEvents() {
    constructor(ms: Int) : this(ms.toLong())

    private var ticker: Ticker? = null
    private var elapsed = 0L
    private val onTick: (Long) -> Unit = { dt -> advance(dt) }

    fun setTarget(value: Ticker) {
        ticker = value
    }

    fun useTicker(value: Ticker) = setTarget(value)

    override fun doStart() {
        ticker?.onTick?.add(onTick)
        if (ms <= 0) finish()
    }

    override fun doTick(dt: Long) {
        if (ticker == null) advance(dt)
    }

    private fun advance(dt: Long) {
        if (!isRunning) return
        elapsed += dt
        if (elapsed >= ms) finish()
    }

    override fun doDispose() {
        ticker?.onTick?.remove(onTick)
    }
}
