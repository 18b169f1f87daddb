/*
 * An event that carries one untyped data value, which may be null.
 */
package rs.core.event

open class ValueEvent(val data: Any?) : Event()
