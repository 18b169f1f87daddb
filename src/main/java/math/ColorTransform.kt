package math

/** A colour (r, g, b, a), used to tint an 8-float slot colour transform. */
class ColorTransform(r: Float, g: Float, b: Float, a: Float) {
    private val values = floatArrayOf(r, g, b, a)

    constructor(rgb: Vector3, a: Float) : this(rgb.x, rgb.y, rgb.z, a)

    fun rgba(): FloatArray = values

    fun components(): FloatArray = values
}
