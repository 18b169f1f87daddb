// Stand-in for the analytics service: keeps logged events and user properties in memory, sends nothing.
package reporting

object Analytics {
    val events = mutableListOf<Pair<String, Map<String, Any?>?>>()
    val userProperties = mutableMapOf<String, String>()

    @Synchronized
    fun logEvent(name: String, params: Map<String, Any?>?) {
        events.add(name to params?.toMap())
    }

    @Synchronized
    fun setUserProperty(key: String, value: String) {
        userProperties[key] = value
    }
}
