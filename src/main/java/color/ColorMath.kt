package color

import kotlin.math.PI
import kotlin.math.sin

/** Light effects over time and a colour's brightness. */
object ColorMath {
    /** A smooth beat: 1 at the peaks, down to 1 - [depth] between them; [perMinute] beats a minute. */
    fun pulse(timeSec: Float, perMinute: Float, depth: Float): Float {
        val wave = 0.5f + 0.5f * sin(2f * PI.toFloat() * timeSec * perMinute / 60f)
        return 1f - depth * (1f - wave)
    }

    /** A candle-like flicker between 1 - [depth] and 1: two unrelated waves at about [rate] a second. */
    fun flicker(timeSec: Float, rate: Float, depth: Float): Float {
        val a = sin(timeSec * rate)
        val b = sin(timeSec * rate * 2.37f + 1.3f)
        return 1f - depth * (0.5f + 0.25f * a + 0.25f * b)
    }

    /** Perceived brightness 0..1 of an RGB colour (0xRRGGBB). */
    fun brightness(color: Int): Float {
        val r = (color shr 16) and 0xFF
        val g = (color shr 8) and 0xFF
        val b = color and 0xFF
        return (0.299f * r + 0.587f * g + 0.114f * b) / 255f
    }
}
