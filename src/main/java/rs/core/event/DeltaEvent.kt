/*
 * An event that carries a change as an untyped delta, which may be null.
 */
package rs.core.event

open class DeltaEvent(val delta: Any?) : Event()
