package env

/** A job posted to one of the app's threads. */
abstract class RsRunnable : Runnable {
    abstract override fun run()
}
