/*
 * Loads a photo landscape from its url in stages that are chained through task callbacks. doLoad
 * schedules a worker-thread task that builds the main task: first an optional redownload of a
 * cached archive, then a manifest load. When that task succeeds, the landscape is marked loaded
 * and a sync task for a fresh LandscapeInfo joins the same preload task. When the sync succeeds,
 * the info is installed and the preload task goes to the preloader. The listeners and disposal all
 * share preloadTask.
 */
package photo

import debug.DebugFlags
import rs.core.thread.Threads
import landscape.Landscape
import landscape.LandscapeRedownloadTask
import landscape.LandscapeVersionCheckTask
import rs.core.file.LocalFile
import rs.core.p
import rs.core.task.CompositeTask
import rs.core.task.Task
import rs.core.task.TaskBuilder
import rs.core.task.TaskEvent
import rs.core.task.ThreadTask
import rs.core.task.TimedTask
import time.TimeUtil
import reporting.Analytics
import reporting.CrashReporter
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.LandscapeManifestLoadTask
import yo.lib.mp.model.landscape.LandscapeServer

class PhotoLandscape(val url: String) : Landscape() {
    private var loaded = false

    /**
     * Becomes true once the worker-built main task succeeds, before the info sync and the
     * preloader hand-off have run.
     */
    val isLoaded: Boolean get() = loaded

    val preloader = PhotoPreloader()
    private var preloadTask: CompositeTask? = null

    private lateinit var glInfo: LandscapeInfo

    init {
        root.addChild(preloader)
    }

    override fun doInit() {
        preloader.initialize()
    }

    /**
     * Does nothing on failure or after disposal, and reports a crash if the loaded id has no entry
     * in the collection. Only for remote ids does it extend file expiration, possibly start a
     * version check, and save the info and the collection.
     */
    private val manifestListener: Task.FinishCallback = object : Task.FinishCallback {
        override fun onFinish(event: TaskEvent) {
            val loadTask = event.getTask() as LandscapeManifestLoadTask
            if (!loadTask.isSuccess) return
            if (isDisposed) return
            val landscapeId: String = loadTask.landscapeId
            val info: LandscapeInfo? = LandscapeInfoCollection.getOrNull(landscapeId)
            if (info == null) {
                CrashReporter.putExtra("url", url.toString())
                CrashReporter.putExtra("loadTask.getLandscapeId()", loadTask.landscapeId)
                CrashReporter.report(IllegalStateException("info is null"))
                return
            }
            val infoId = info.id ?: error("Required value was null.")
            if (LandscapeInfo.isRemote(infoId)) {
                extendFilesExpiration(info)
                checkServerVersion(info)
                info.apply()
                LandscapeInfoCollection.apply()
            }
        }
    }

    // Checks the server version at most once a day, once a minute in debug builds.
    private fun checkServerVersion(info: LandscapeInfo) {
        val id = info.id
        val now = TimeUtil.now()
        val timestamp = info.serverVersionCheckTimestamp
        // With a check at time T, a release build still skips at T + 86,400,000 ms and checks
        // again from T + 86,400,001 ms.
        if (!LandscapeInfo.isRemote(id) || !TimeUtil.isUnset(timestamp) && now <= (timestamp + if (DebugFlags.isDebug) 60000 else 24 * 60 * 60 * 1000)) return
        p("CheckLandscapeServerVersion for $id")
        Analytics.logEvent("check_photo_server_version", null)
        info.serverVersionCheckTimestamp = now
        LandscapeVersionCheckTask(id).start()
    }

    private fun extendFilesExpiration(info: LandscapeInfo) {
        val now = TimeUtil.now()
        // Sets expiration to seven days in milliseconds, 604,800,000, counted from now. This
        // replaces any earlier value.
        info.filesExpirationGmt = now + 7 * 24 * 60 * 60 * 1000
    }

    /**
     * Runs when the worker-built main task finishes. The sync task it adds goes into preloadTask,
     * which throws if disposal has already cleared it.
     */
    private val syncListener: Task.FinishCallback = object : Task.FinishCallback {
        override fun onFinish(event: TaskEvent) {
            if (!event.getTask().isSuccess) return
            loaded = true
            glInfo = LandscapeInfo(url.toString())
            val infoSyncTask = glInfo.syncToMainInfo()
            infoSyncTask.onFinishCallback = preloadListener
            val mainTask = preloadTask?: error("Required value was null.")
            mainTask.add(infoSyncTask)
        }
    }

    private val preloadListener: Task.FinishCallback = object : Task.FinishCallback {
        override fun onFinish(event: TaskEvent) {
            if (!event.getTask().isSuccess) return
            // After the sync, both the landscape manifest and its default view's manifest must
            // exist, or check throws before setInfo.
            check(glInfo.hasManifest)
            check(glInfo.defaultView.hasManifest) { "glInfo.defaultView Manifest missing" }
            setInfo(glInfo)
            val mainTask = preloadTask?: error("Required value was null.")
            preloader.enqueue(mainTask)
        }
    }

    private fun onStartPreload(task: CompositeTask) {
        watchTask(task)
    }

    /**
     * Must run on the worker thread. If the collection has no LandscapeInfo for the url, one is
     * created and stored so later lookups by the url find it.
     */
    private fun createMainTask(): CompositeTask {
        Threads.getWorker().assertThread()
        val task = CompositeTask()
        task.name = "PhotoLandscape.mainTask()"
        val id: String = url.toString()
        var info = LandscapeInfoCollection.getOrNull(id)
        if (info == null) {
            info = LandscapeInfo(id)
            LandscapeInfoCollection.put(info)
        }
        if (info.isRedownloadPending) {
            val shortId = LandscapeServer.parseShortId(id)
            val archiveFile = LocalFile(LandscapeServer.resolveCachePath(shortId))
            // A pending redownload runs first only when the cached archive exists. The flag is
            // cleared when the redownload succeeds, or at once when there is no archive.
            if (archiveFile.exists() == true) {
                val redownloadTask = LandscapeRedownloadTask(id)
                task.add(redownloadTask, false, "successive")
                redownloadTask.onFinishSignal.once {
                    if (redownloadTask.isSuccess) {
                        info?.isRedownloadPending = false
                        info?.apply()
                        LandscapeInfoCollection.apply()
                    }
                }
            } else {
                info.isRedownloadPending = false
                info.apply()
                LandscapeInfoCollection.apply()
            }
        }
        val loadTask = LandscapeManifestLoadTask(
            url = url
        )
        loadTask.onFinishCallback = manifestListener
        task.add(loadTask, false, "successive")
        return task
    }

    override fun doLoad(parent: CompositeTask) {
        val task = CompositeTask()
        val mainTask = ThreadTask(Threads.getWorker(), object : TaskBuilder {
            override fun build(): Task {
                return createMainTask()
            }
        })
        mainTask.onFinishCallback = syncListener
        task.add(mainTask)
        task.name = "PhotoLandscape.myLoadTask, uri=" + url
        task.onStartSignal.listen { onStartPreload(task) }

        // Remote urls are wrapped in a TimedTask with 2000, and local ones join the parent
        // unchanged. Either way preloadTask keeps the inner task, so the listeners and disposal
        // act on it rather than on the wrapper.
        var t: Task = task
        if (LandscapeInfo.isRemote(url)) {
            t = TimedTask(2000, task)
        }
        parent.add(t, false, "successive")
        task.name = "PhotoLandscape.myPreloadTask, uri=" + url
        preloadTask = task
    }

    override fun doDispose() {
        preloadTask?.let {
            if (!it.isFinished) {
                it.cancel()
            }
        }
        preloadTask = null
        super.doDispose()
    }

    override fun toString(): String {
        val manifest = getInfo()
        if (manifest != null && manifest.manifest.name != null) {
            return manifest.manifest.name.toString()
        }
        return if (url != null) {
            url.toString()
        } else {
            super.toString()
        }
    }
}
