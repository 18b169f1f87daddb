// Stand-in for the crash-reporting service: keeps reported exceptions and their keys in memory, sends nothing.
package reporting

object CrashReporter {
    val exceptions = mutableListOf<Throwable>()
    val properties = mutableMapOf<String, Any?>()

    @Synchronized
    fun report(t: Throwable) {
        exceptions.add(t)
    }

    fun recordException(t: Throwable) = report(t)

    @Synchronized
    fun setProperty(key: String, value: Any?) {
        properties[key] = value
    }

    fun setBoolean(key: String, value: Boolean) = setProperty(key, value)

    fun setString(key: String, value: String?) = setProperty(key, value)

    fun putExtra(key: String, value: String?) = setProperty(key, value)
}
