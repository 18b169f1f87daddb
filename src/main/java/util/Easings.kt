package util

import kotlin.random.Random

object Easings {
    /** A value picked evenly between [from] (included) and [to]. */
    fun ease(from: Float, to: Float): Float = from + (to - from) * Random.nextFloat()
}
