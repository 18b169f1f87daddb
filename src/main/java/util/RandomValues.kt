package util

import kotlin.random.Random

/** Random values in a range. */
object RandomValues {
    /** A float in [a, b). */
    fun between(a: Float, b: Float): Float = a + (b - a) * Random.nextFloat()

    fun range(a: Float, b: Float): Float = between(a, b)
}
