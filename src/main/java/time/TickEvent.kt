package time

/** One frame of a ticking script: the elapsed milliseconds since the last one. */
class TickEvent(val deltaMs: Long)
