package i5

/** A closed range start..end. */
class Interval(val start: Float, val end: Float)
