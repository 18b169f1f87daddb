package platform

/** Work queued on a renderer, run on its thread. */
abstract class StageJob : Runnable {
    abstract override fun run()
}
