/*
 * An object form of listener for Signal: onEvent receives each dispatched value.
 */
package rs.core.event

abstract class EventListener<T> {
    abstract fun onEvent(value: T)
}
