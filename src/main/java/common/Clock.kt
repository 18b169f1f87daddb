/*
 * Epoch milliseconds from the system clock, under two names.
 */
package common

/** Wall clock. */
object Clock {
    fun now(): Long = System.currentTimeMillis()

    fun currentTimeMillis(): Long = now()
}
