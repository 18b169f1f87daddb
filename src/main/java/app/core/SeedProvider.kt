package app.core

/** Seeds for the scenes' random generators. */
object SeedProvider {
    fun current(): Long = System.nanoTime()

    fun seed(): Long = current()
}
