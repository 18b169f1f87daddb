package math

import kotlin.random.Random

object MathUtils {
    fun clamp(v: Float, min: Float, max: Float): Float = if (v < min) min else if (v > max) max else v

    /** Where v lies between min and max: 0 at min, 1 at max, not clamped. */
    fun normalize(v: Float, min: Float, max: Float): Float = (v - min) / (max - min)

    fun progress(v: Float, min: Float, max: Float): Float = normalize(v, min, max)

    /** normalize clamped to 0..1; zeroAt > oneAt gives a falling ramp. */
    fun ramp(v: Float, zeroAt: Float, oneAt: Float): Float = clamp(normalize(v, zeroAt, oneAt), 0f, 1f)

    fun linearStep(v: Float, zeroAt: Float, oneAt: Float): Float = ramp(v, zeroAt, oneAt)

    /** The stage index a state stands for: its offset from an activity's first state, 2000. */
    fun toStage(state: Int): Int = state - 2000

    /** Direction 2 (+x) gives +1, any other (1, -x) gives -1. */
    fun sign(direction: Int): Int = if (direction == 2) 1 else -1

    /** A positive sign gives direction 2 (+x), otherwise direction 1 (-x). */
    fun directionFromSign(sign: Int): Int = if (sign > 0) 2 else 1

    /** A whole number of units from the range: 8f..12f gives 8, 9, 10 or 11. */
    fun randomInt(range: ClosedFloatingPointRange<Float>, random: Random): Float =
        range.start + ((range.endInclusive - range.start) * random.nextFloat()).toInt()
}
