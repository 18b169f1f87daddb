package math

/**
 * An easing curve over progress 0..1: the cubic Bézier from (0, 0) to (1, 1) with the control
 * points [p1] and [p2]. [evaluate] gives the curve's y at x.
 */
class Curve(private val p1: Vector2, private val p2: Vector2) {
    fun evaluate(x: Float): Float {
        if (x <= 0f) return 0f
        if (x >= 1f) return 1f
        // x(t) starts at 0 and ends at 1: bisection finds a t with x(t) = x.
        var lo = 0f
        var hi = 1f
        repeat(32) {
            val t = (lo + hi) / 2f
            if (bezier(t, p1.x, p2.x) < x) lo = t else hi = t
        }
        return bezier((lo + hi) / 2f, p1.y, p2.y)
    }

    private fun bezier(t: Float, a: Float, b: Float): Float {
        val u = 1f - t
        return 3f * u * u * t * a + 3f * u * t * t * b + t * t * t
    }
}
