// Stand-in for the remote-config download job: there is no config server, so scheduling only
// records that a download was asked for.
package yo.host.worker

object RuConfigDownloadWorker {
    var scheduleCount = 0
        private set

    fun schedule() {
        scheduleCount++
    }
}
