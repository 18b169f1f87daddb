package color

import math.ColorTransform

/**
 * Helpers for the 8-float slot colour transform: r, g, b, a multipliers, then r, g, b, a offsets.
 */
object ColorTransformUtils {
    /** Identity colour with the given alpha multiplier. */
    fun create(alpha: Float): FloatArray = floatArrayOf(1f, 1f, 1f, alpha, 0f, 0f, 0f, 0f)

    fun copy(ct: FloatArray): FloatArray = ct.copyOf()

    /** A copy of ct with its multipliers multiplied by the colour's r, g, b, a. */
    fun multiply(ct: FloatArray, color: ColorTransform): FloatArray {
        val result = ct.copyOf()
        val c = color.rgba()
        for (i in 0..3) result[i] *= c[i]
        return result
    }

    /** ct tinted by the colour: multipliers times its r, g, b, alpha multiplier times its a. */
    fun tint(ct: FloatArray, color: ColorTransform): FloatArray = multiply(ct, color)

    /** Linear mix: a at t = 0, b at t = 1. */
    fun mix(a: FloatArray, b: FloatArray, t: Float): FloatArray =
        FloatArray(a.size) { a[it] + (b[it] - a[it]) * t }
}

/** Alpha-only slot colour transform. */
fun createColorTransform(alpha: Float): FloatArray = ColorTransformUtils.create(alpha)
