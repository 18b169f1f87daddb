// Stand-in for the native spine runtime's manager registry (o6.NativeSpine): hands out manager ids
// and keeps the live ones; no native memory is involved.
package o6

object NativeSpine {
    private val runtime = Runtime()

    fun runtime(): Runtime = runtime

    class Runtime {
        private val api = Api()
        internal val live = HashSet<Long>()

        fun api(): Api = api

        /** True when [managerId] is a live manager. */
        fun checkConsistency(managerId: Long): Boolean = managerId in live

        inner class Api {
            private var nextId = 1L

            fun createSpineManager(): Long {
                val id = nextId++
                live.add(id)
                return id
            }

            fun destroySpineManager(managerId: Long) {
                live.remove(managerId)
            }
        }
    }
}
