package hc

/** What changed in a landscape context: everything, or the season. */
class LandscapeContextDelta(val all: Boolean = false, val season: Boolean = false)
