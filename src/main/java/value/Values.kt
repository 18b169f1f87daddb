package value

/** Analytics parameter values, as the analytics service takes them. */
object Values {
    fun of(value: Boolean): Any = if (value) "true" else "false"
}
