/*
 * Runs the main screen: builds MainWindow and its helper controllers in onCreateView, starts the
 * window's load task and waits for the window's onReady callback, which calls afterAppReady.
 * Intents, activity results and alarm events that arrive earlier are parked in pending fields and
 * replayed there. Native activities, popups and the location search opened over the GL view are
 * counted in childWindowCount, and onPause/onResume use that count to decide whether the window
 * pauses or resumes. Results return through ActivityResultController, by registered request codes
 * or one-shot listeners. Model work goes to the GL thread; locationInfo and views stay on the main
 * thread.
 */
package app.main

import alarm.AlarmEvent
import alerts.WeatherAlertReport
import android.app.AlertDialog
import android.app.UiModeManager
import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.res.Configuration
import android.media.AudioManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.RelativeLayout
import android.widget.Toast
import app.preload.MainWindow
import androidx.core.os.bundleOf
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import anim.Anims
import camera.CameraIntents
import camera.PhotoFiles
import com.android.deskclock.YoAlarmInitReceiver
import compat.PermissionCallback
import compat.ScopedStorage
import content.ContentFile
import content.ContentFiles
import device.DeviceInfo
import device.UriPermissions
import dialog.DuplicateAppDialog
import dialog.FiveStarDialogController
import dialog.ResourceErrorDialog
import editor.LandscapeEditorIntents
import debug.DebugFlags
import env.RsRunnable
import guide.AndroidGuideController
import guide.NewLandscapesGuide
import help.HelpController
import host.Host
import host.LocationPermissionDialog
import i18n.Translations
import landscape.LandscapeLoadTask
import location.LocationDelta
import location.LocationInfo
import location.LocationInfoCollection
import locations.LocationSearchResult
import migration.LandscapeMigrationTask
import notification.OngoingNotification
import ongoing.OngoingNotificationOptions
import organizer.LandscapeListFragment
import permissions.PermissionUiController
import picker.PhotoPickerIntents
import platform.BundleConverter
import platform.EdgeToEdge
import platform.SpeechRecognition
import platform.Toasts
import radarui.RadarScreen
import reporting.Analytics
import reporting.CrashReporter
import request.OpenActivityRequest
import request.PermissionRequest
import request.ToastRequest
import rs.core.RsError
import rs.core.event.Event
import rs.core.event.EventListener
import rs.core.event.Signal
import rs.core.event.ValueEvent
import rs.core.file.FilePurgeManager
import rs.core.file.ImageFiles
import rs.core.log
import rs.core.logWithTag
import rs.core.severe
import rs.core.task.DelayTask
import rs.core.task.LazyTask
import rs.core.task.Task
import rs.core.task.TaskEvent
import rs.lib.mp.pixi.InteractionEvent
import sale.SaleLauncher
import screen.FpsViewController
import screens.EditorScreen
import splash.SplashFadeAnimation
import store.AppFlavor
import store.Edition
import store.Store
import sys.DeviceProfile
import logging.Logger
import platform.Platform
import sys.ReviewController
import time.TimeUtil
import time.Timer
import tips.TipController
import tracking.FragmentTracker
import ui.ActivityResultController
import ui.LandscapeEditFragment
import ui.StorageFolderRequest
import ui.StoragePurpose
import urls.AppUrls
import util.LocationPermissions
import util.RsAndroidUtil
import weather.WeatherConditions
import weather.WeatherReportState
import weatherreport.ReportWeatherDialog
import window.LandscapeWizard
import yo.activity.MainActivity
import yo.activity.YoActivityInputException
import yo.app.R
import yo.app.view.ads.ExitAdController
import yo.core.options.GeneralOptions
import yo.core.options.LaunchOptions
import yo.host.service.OngoingNotificationService
import yo.host.ui.alarm.AlarmListActivity
import yo.host.ui.landscape.LandscapeOrganizerFragment
import yo.host.ui.options.SettingsActivity
import yo.host.ui.options.WeatherSettingsActivity
import yo.host.worker.RuConfigDownloadWorker
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.YoModelHelper
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeServer
import yo.lib.mp.model.landscapeStorage
import yo.lib.mp.model.options.DebugOptions
import yo.lib.mp.model.options.UiOptions
import yo.lib.mp.model.options.UserWeatherOptions
import yo.lib.mp.model.storage.YoStorage
import yo.location.ui.mp.properties.LocationPropertiesActivity
import yo.location.ui.mp.search.LocationSearchFragment
import yo.radar.RadarActivity
import yo.ui.view.ProgressView
import yo.weather.ui.mp.CurrentWeatherSettingsActivity
import yo.weather.ui.mp.WeatherAlertActivity
import yo.weather.ui.mp.WeatherAlertListActivity
import kotlin.random.Random

/**
 * isAppReady is set only in afterAppReady and never cleared, while isStarted and the paused state
 * from setPaused follow the lifecycle; afterAppReady catches up on whichever start or resume work
 * already happened before readiness.
 */
class MainFragment : BaseFragment() {
    /**
     * Camera output URI chosen by takePhoto. It is written to the saved state and read back in
     * onCreate, so if the fragment is recreated while the camera app is in front,
     * onStartWizardAfterPick can still find the photo; it is cleared when that result is consumed.
     */
    private var pendingPhotoUri: String? = null
    /**
     * The pending DelayTask from startValidateOngoingNotificationTask; non-null only while it
     * waits, which keeps at most one such task alive.
     */
    private var validateTask: Task? = null
    /**
     * Dispatched by onConfigurationChanged only after a layout pass reports a new view width, so
     * listeners see the new size rather than the old one.
     */
    val onOrientationChange = Signal<Unit>()
    lateinit var win: MainWindow
    private lateinit var mainContentLayout: RelativeLayout
    /**
     * Time and location from an intent delivered to onNewIntent; checkSubscription applies it
     * through applyPendingInput, which clears it before doing any work.
     */
    private var pendingInput: MainActivityInput? = null
    private val handler = Handler(Looper.getMainLooper())
    private var savedInstanceBundle: Bundle? = null
    /**
     * True only when onCreate had no saved state; it gates handling of the launching intent and
     * the lookup of a restored location search fragment.
     */
    private var isFirstCreate = false
    private var isStarted = false
    private var hasWindowFocus = false
    var isAppReady = false
        private set
    private var isGlListenersAttached = false
    /**
     * True from onPostResume until onPause; settings actions that arrive outside this span wait in
     * pendingSettingsAction.
     */
    private var isPostResumed = false
    /**
     * Last insets from the listener set in onCreateView, which is only installed when edge-to-edge
     * is supported; until a value arrives applyInsets returns without doing anything.
     */
    private var windowInsets: WindowInsetsCompat? = null

    /**
     * Activity result received before the app was ready, handled in afterAppReady().
     */
    private var appReadyResult: AppReadyResult? = null
    /**
     * Intent that reached handleIntent before readiness; afterAppReady handles and clears it, and
     * onAlarmStarted looks at it so the same alarm is not also stored as an event.
     */
    private var pendingIntent: Intent? = null
    /**
     * Set when a native activity reports its close; the next onResume clears it and decrements
     * childWindowCount, because activity results are delivered before the host's onResume.
     */
    private var isChildWindowClosing = false
    /**
     * Settings action waiting for onPostResume; -1 means none.
     */
    private var pendingSettingsAction = -1
    /**
     * Number of native windows open over the GL view. Example: openOptionsActivity raises it to 1,
     * so onPause skips onApplicationPause; the result sets isChildWindowClosing, onResume sees 1
     * and does not call win.resume, then drops the count to 0. Popups such as help and location
     * search decrement it directly in onAfterNativePopupClosed. Before readiness it is only
     * counted, and afterAppReady passes it to the window.
     */
    private var childWindowCount = 0
    /**
     * Counts onCreateView runs that passed the startup error checks; a value above 1 is only
     * logged.
     */
    private var createCount = 0
    /**
     * Orientation last seen; onConfigurationChanged acts only when the new value differs from it.
     */
    private var lastOrientation = 0
    /**
     * Wall-clock millis of the latest touch on the GL view; the touch listener is only added in
     * afterAppReady, so it stays 0 before that.
     */
    var lastTouchTime: Long = 0
        private set
    private var pendingShare = false
    /**
     * Set in onCreate when a location search fragment survived recreation; that fragment stays
     * hidden until onStartAfterAppReady reattaches its listeners and shows it.
     */
    private var pendingLocationSearch = false
    /**
     * Created in onCreateView with 5000L and 1 and started in afterAppReady; each touch stops and
     * restarts it, and its tick calls updateSystemUiVisibility.
     */
    private lateinit var hideSystemUiTimer: Timer
    /**
     * Load task created lazily on the GL thread by createLandscapeLoadTask; onDestroyView cancels
     * it if it is still running.
     */
    private var landscapeLoader: LandscapeLoadTask? = null
    /**
     * Backing value for locationInfo; null until afterAppReady, and onLocationDelta keeps it in
     * step with the model afterwards.
     */
    private var currentLocation: LocationInfo? = null
    /**
     * Guards showReportWeatherDialog against a second dialog; cleared when the dialog is
     * dismissed.
     */
    private var reportDialogOpen = false
    private lateinit var progressView: ProgressView
    /**
     * Alarm that fired before readiness; afterAppReady forwards it to alarmController, and onStop
     * drops it, so an alarm parked before a stop is not replayed after it.
     */
    private var pendingAppReadyEvent: AlarmEvent? = null
    /**
     * The one location permission dialog on screen; showing another dismisses this one first, and
     * its close callback sets the field back to null.
     */
    private var locationPermissionDialog: LocationPermissionDialog? = null
    private var reviewController: ReviewController? = null
    /**
     * Set by openSkyEditor and invoked by handleActivityResult for request code 25, so
     * openSkyEditor must run before such a result arrives.
     */
    private lateinit var editLandscapeSkyCallback: () -> Unit
    lateinit var landscapeOrganizerController: LandscapeOrganizerController
        private set
    lateinit var landscapeCardController: LandscapeCardController
        private set
    lateinit var activityResultController: ActivityResultController
        private set
    private var notificationController: NotificationController? = null
    lateinit var overflowMenuController: OverflowMenuController
        private set
    lateinit var shareController: ShareController
        private set
    lateinit var fiveStarDialogController: FiveStarDialogController
        private set
    private lateinit var fpsViewController: FpsViewController
    private var sensorController: SensorController? = null
    private var alarmController: AlarmController? = null
    private lateinit var statisticsController: StatisticsController
    private lateinit var helpController: HelpController
    private var tipController: TipController? = null
    lateinit var backStackController: BackStackController
        private set
    lateinit var exitAdController: ExitAdController
        private set
    private var purchaseController: PurchaseController? = null
    var mandatoryUpdateController: MandatoryUpdateController? = null
        private set
    lateinit var permissionUiController: PermissionUiController
        private set
    lateinit var testController: TestController
        private set

    /**
     * Test switches read from the launching intent's extras in onCreateView; runTests acts on
     * them, and afterAppReady only calls runTests when DebugFlags.isDebug is set.
     */
    private var isTestingWidgets = false
    private var isTestingSubscriptions = false
    private var isTestingSale = false
    private var isTestingLandscapeCard = false
    private var isTestingWeatherSettings = false
    private var isTestingWithTestController = false
    private var isTestingOpenComment = false
    private var isTestingAlarm = false
    private var isTestingRadar = false
    private var isTestingLocationSearch = false
    private var isTestingLandscapeOrganizer = false
    private var isTestingLandscapeOrganizerScroll = false
    private var isTestingEditLandscape = false

    /**
     * Listens to the alarm watcher between onStart and onStop, only in flavors with an alarm
     * clock. The activity is first made to show over the lock screen; then the alarm goes to
     * alarmController when ready, is skipped when a pending alarm-triggered intent will deliver
     * it, or is parked for afterAppReady.
     */
    private val onAlarmStarted = object : EventListener<AlarmEvent>() {
        override fun onEvent(value: AlarmEvent) {
            Logger.logFormat("MainFragment", "onAlarmStarted id=%d, appReady=%b", value.id, isAppReady)
            val activity = requireActivity()
            if (activity is MainActivity) {
                if (!activity.isShowWhenLocked()) {
                    activity.showWhenLocked()
                }
            }
            if (isAppReady) {
                alarmController?.onAlarmStarted(value)
                return
            }
            // The pending alarm intent reaches alarmController.handleIntent from afterAppReady, so
            // the event is not stored as well.
            if (pendingIntent != null) {
                val action = pendingIntent?.action
                if (action == "com.trigg.alarmclock.ACTION_ALARM_TRIGGERED") {
                    return
                }
            }
            logWithTag("MainFragment", "onAlarmStarted: setting as pending")
            pendingAppReadyEvent = value
        }
    }

    /**
     * Fades the splash out when the window reports pre-ready, ahead of onReady.
     */
    private val onPreReadyCallback: () -> Unit = {
        hideSplash()
    }

    /** The window asks for the landscapes folder: the user picks it, as when a landscape file opens. */
    private val onLandscapeStorageRequest: () -> Unit = {
        StorageFolderRequest(this, activityResultController).request(StoragePurpose.SAVE_LANDSCAPE)
    }

    /**
     * Runs afterAppReady first, then posts attachGlListeners to the GL thread; the destroyed check
     * covers a fragment torn down before that post runs.
     */
    private val onReadyCallback: () -> Unit = {
        afterAppReady()
        win.getGlThread().post {
            if (!isDestroyedOrDetached()) {
                attachGlListeners()
            }
        }
    }

    /**
     * On pointer-down on the landscape stage, when DebugFlags.interceptTouch is on and the
     * inspector is closed, opens the inspector and marks the event consumed; otherwise the event
     * is left alone.
     */
    private val onDisplayEvent = object : EventListener<Event>() {
        override fun onEvent(value: Event) {
            val inspector = win.getScreen().getMainController().getInspector()
            if (DebugFlags.interceptTouch && !inspector.isOpen()) {
                inspector.open()
                value.consumed = true
            }
        }
    }

    /**
     * Request code 22, the landscape editor. args[0] is the isAfterNativeWindow flag added by
     * handleActivityResult: true for results that came through onActivityResult, false for the one
     * replayed by afterAppReady. The close is recorded before the result is applied.
     */
    private val afterLandscapeEditResult = object : EventListener<ActivityResultController.Result>() {
        override fun onEvent(value: ActivityResultController.Result) {
            val isAfterNativeWindow = value.args[0] as Boolean
            log("onSkyEraserResult, isAfterNativeWindow=$isAfterNativeWindow")
            if (isAfterNativeWindow) {
                onAfterNativeActivityClosed()
            }
            onLandscapeEditResult(value.resultCode, value.data)
        }
    }

    /**
     * Request code 23, used by openSubscriptionActivity; its only job is to record the close of
     * the native window counted when the subscription screen opened.
     */
    private val afterNativeClosed = object : EventListener<ActivityResultController.Result>() {
        override fun onEvent(value: ActivityResultController.Result) {
            onAfterNativeActivityClosed()
        }
    }

    /**
     * Forwards each activity event from MainActivity to the window; added in onCreateView and
     * removed in onDestroyView.
     */
    private val onActivityEvent = object : EventListener<ActivityEvent>() {
        override fun onEvent(value: ActivityEvent) {
            win.handleActivityEvent()
        }
    }

    /**
     * Restarts the system UI timer on each GL touch and stamps lastTouchTime.
     */
    private val onTouch = object : EventListener<InteractionEvent>() {
        override fun onEvent(value: InteractionEvent) {
            if (isAppReady) {
                hideSystemUiTimer.stop()
                hideSystemUiTimer.start()
            }
            lastTouchTime = System.currentTimeMillis()
        }
    }

    /**
     * Returns false, so key events are never consumed; it is only installed when the device has
     * hardware keys.
     */
    private val onKeyListener = View.OnKeyListener { _, _, _ -> false }

    /**
     * Added to YoModel.options.onChange in afterAppReady and removed in onDestroyView only when
     * the app became ready, matching the add.
     */
    private val onSettingsChanged = object : EventListener<Any?>() {
        override fun onEvent(value: Any?) {
            onOptionsChanged()
        }
    }

    /**
     * Called after returning from the options activity.
     */
    private val onSettingsResult = object : EventListener<ActivityResultController.Result>() {
        // Request code 19. The result code is used as the settings action number, and the action
        // is handled or deferred before the native-window close is recorded.
        override fun onEvent(value: ActivityResultController.Result) {
            val isAfterNativeWindow = value.args[0] as Boolean
            onSettingsActivityResult(value.resultCode)
            log("onSettingsActivityResult, isAfterNativeWindow=$isAfterNativeWindow")
            if (isAfterNativeWindow) {
                onAfterNativeActivityClosed()
            }
        }
    }

    /**
     * Each timer tick re-applies the system UI flags through updateSystemUiVisibility.
     */
    private val onHideTimer = object : EventListener<Timer>() {
        override fun onEvent(value: Timer) {
            updateSystemUiVisibility()
        }
    }

    /**
     * Request code 20, the location settings screen opened by openActivity and registered in
     * attachLocationSearch. After recording the close it asks the search controller to re-read
     * location settings, when a search fragment exists.
     */
    private val onLocationSearchDone = object : EventListener<ActivityResultController.Result>() {
        override fun onEvent(value: ActivityResultController.Result) {
            val isAfterNativeWindow = value.args[0] as Boolean
            if (isAfterNativeWindow) {
                onAfterNativeActivityClosed()
            }
            locationSearchFragment?.getController()?.onLocationSettingsResult()
        }
    }

    /**
     * Request code 21, location properties. The result is used only when the data intent has
     * extras: the location manager is invalidated and re-applied, and the parsed edit goes to the
     * search fragment if it is visible.
     */
    private val onLocationPropertiesResult = object : EventListener<ActivityResultController.Result>() {
        override fun onEvent(value: ActivityResultController.Result) {
            val isAfterNativeWindow = value.args[0] as Boolean
            log("onLocationPropertiesResult, isAfterNativeWindow=$isAfterNativeWindow")
            if (isAfterNativeWindow) {
                onAfterNativeActivityClosed()
            }
            val data = value.data
            val extras = data?.extras
            if (data != null && extras != null) {
                val locationManager = Host.getLocationService().getManager()
                locationManager.invalidate()
                locationManager.apply()
                val search = locationSearchFragment
                if (search != null && search.isVisible) {
                    search.getController().onLocationEdited(LocationSearchFragment.parseEditResult(extras))
                }
            }
        }
    }

    /**
     * Clears the dialog field when the dialog closes; registered with once for each dialog shown.
     */
    private val onLocationPermissionDialogClosed: () -> Unit = {
        locationPermissionDialog = null
    }

    /**
     * Debug-only logging hooks on FilePurgeManager's running file tasks, attached in afterAppReady
     * and removed in onDestroyView.
     */
    private val onFileTasksStart: (TaskEvent) -> Unit = {
        Logger.log("FilePurgeManager.runningFileTasks.start")
    }

    private val onFileTasksFinish = object : EventListener<TaskEvent>() {
        override fun onEvent(value: TaskEvent) {
            Logger.log("FilePurgeManager.runningFileTasks.finish")
        }
    }

    /**
     * Added on the GL thread in attachGlListeners. When the selected location switches or the home
     * changes, locationInfo is reread on the main thread, since its setter asserts the main
     * thread; other deltas are ignored.
     */
    private val onLocationDelta = object : EventListener<ValueEvent>() {
        override fun onEvent(value: ValueEvent) {
            val delta = value.data as LocationDelta
            if (delta.switched || delta.home) {
                Platform.mainThread().post {
                    if (!isDestroyedOrDetached()) {
                        locationInfo = checkNotNull(win.getModel().getLocation().getInfo())
                    }
                }
            }
        }
    }

    /**
     * Runs when the delay task finishes. validateTask is cleared first, so a later
     * startValidateOngoingNotificationTask can start again; a null task means the check was
     * already canceled. With the ongoing notification option enabled it reads the channel and
     * notification permission state, which is logged only in service debug mode.
     */
    private val onValidateOngoingNotification = fun(_: Event) {
        val task = validateTask ?: return
        validateTask = null
        task.cancel()
        if (!YoModel.options.isOngoingNotificationEnabled()) {
            return
        }
        val isChannelEnabled = RsAndroidUtil.isChannelEnabled(requireContext(), "prima")
        val isNotificationsEnabled = RsAndroidUtil.areNotificationsEnabled(requireContext())
        if (OngoingNotificationService.debug) {
            Logger.log(
                "MainFragment.onValidateOngoingNotification(): enabled=" + OngoingNotificationOptions.isEnabled() +
                    ", shown=" + OngoingNotification.isShown + ", channel=" + isChannelEnabled +
                    ", notif=" + isNotificationsEnabled
            )
        }
    }

    /**
     * Request code 26, the camera launched by takePhoto. A result that is not OK reopens the
     * landscape organizer. The photo comes from pendingPhotoUri, not from the result, and the
     * field is cleared before the wizard starts; if the wizard declines without an error,
     * takePhoto runs again for a new shot.
     */
    private val onStartWizardAfterPick = object : EventListener<ActivityResultController.Result>() {
        override fun onEvent(value: ActivityResultController.Result) {
            if (!value.isOk) {
                win.openLandscapeOrganizer()
                return
            }
            val photoUri = pendingPhotoUri ?: return
            logWithTag("AuthorLandscape.Wizard", "picked photo $photoUri")
            pendingPhotoUri = null
            val controller = win.getEditLandscapeController()
            val source = LandscapeWizard.Source.Photo(photoUri)
            controller.startWizard(source) { isStarted: Boolean, error: RsError? ->
                if (error != null) {
                    showLoadError(error)
                } else if (!isStarted) {
                    takePhoto()
                }
            }
        }
    }

    /**
     * Request code 24, the photo picker from openPhotoPicker. The picked URI sits in the result
     * intent's data; with no URI the organizer reopens, and when the wizard declines without an
     * error the picker opens again.
     */
    private val onSendWizardResult = object : EventListener<ActivityResultController.Result>() {
        override fun onEvent(value: ActivityResultController.Result) {
            val data = value.data?.data
            if (data != null) {
                logWithTag("AuthorLandscape.Wizard", "picked photo $data")
                val controller = win.getEditLandscapeController()
                controller.startWizard(LandscapeWizard.Source.Photo(data.toString())) { isStarted: Boolean, error: RsError? ->
                    if (error != null) {
                        showLoadError(error)
                    } else if (!isStarted) {
                        openPhotoPicker()
                    }
                }
                return
            }
            win.openLandscapeOrganizer()
        }
    }

    /**
     * Looked up on every access, so it is null whenever no search fragment is attached to the
     * child fragment manager.
     */
    private val locationSearchFragment: LocationSearchFragment?
        get() = childFragmentManager.findFragmentById(R.id.location_search_fragment) as LocationSearchFragment?

    var locationInfo: LocationInfo
        get() {
            // Main-thread only in both directions; reading before afterAppReady has set it throws
            // IllegalStateException from checkNotNull.
            Platform.mainThread().assertThread()
            return checkNotNull(currentLocation)
        }
        set(value) {
            Platform.mainThread().assertThread()
            currentLocation = value
        }

    /**
     * Results first go to the handlers registered with activityResultController; only unhandled
     * ones reach the fallbacks here, request code 18 for the update flow and 25 for the sky
     * editor. When the GL thread is not ready the result is reported and dropped, since the
     * handlers touch the window.
     */
    private fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?, isAfterNativeWindow: Boolean) {
        if (debug) {
            Logger.log("handleActivityResult: requestCode=%d, resultCode=%d".format(requestCode, resultCode))
        }
        if (!win.isGlReady()) {
            CrashReporter.report(IllegalStateException("gl thread is not ready, skipped"))
            return
        }
        if (activityResultController.handle(requestCode, resultCode, data, arrayOf<Any>(isAfterNativeWindow))) {
            return
        }
        if (requestCode == 18) {
            mandatoryUpdateController?.onActivityResult(resultCode)
        } else if (requestCode == 25) {
            invokeEditLandscapeSkyCallback()
        }
    }

    /**
     * The input is copied and pendingInput cleared on the main thread, then the moment is changed
     * on the GL thread. A non-zero gmtTime wins over localTime, which wins over isLive. Example:
     * gmtTime 0, localTime non-zero and isLive true give setLocalTime only. With a location id,
     * the back stack's initial location is set on the main thread only if the model's location id
     * still differs when that post runs, and the location is selected on the GL thread.
     */
    private fun applyPendingInput() {
        val input = checkNotNull(pendingInput)
        val gmtTime = input.gmtTime
        val localTime = input.localTime
        val locationId = input.locationId
        val isLive = input.isLive
        pendingInput = null
        win.getGlThread().execute(object : RsRunnable() {
            override fun run() {
                if (isDestroyedOrDetached()) {
                    return
                }
                val moment = win.getModel().getWeatherContext().moment
                if (gmtTime != 0L) {
                    moment.setGmtTime(gmtTime)
                } else if (localTime != 0L) {
                    moment.setLocalTime(localTime)
                } else if (isLive) {
                    moment.setLive()
                }
                moment.apply()
                if (locationId != null) {
                    Platform.get().getMainThread().post {
                        if (!isDestroyedOrDetached() && win.getModel().getLocation().getId() != locationId) {
                            backStackController.setInitialLocation(locationId)
                        }
                    }
                    win.selectLocation(locationId, true)
                }
            }
        })
    }

    /**
     * Only one event_id value has an effect, applying the promo discount; any other app URL is
     * only logged.
     */
    private fun handleAppUrl(url: String, params: Map<String, String>) {
        val eventId = params["event_id"]
        log("handleAppUrl(), url=$url event_id=$eventId")
        if (eventId == "user_photo_rustore_2023") {
            applyRustorePromo()
        }
    }

    /**
     * Shows the error's string form in a plain dialog under a translated title.
     */
    private fun showLoadError(error: RsError) {
        val builder = AlertDialog.Builder(activity)
        builder.setMessage(error.toString())
        builder.setTitle(Translations.get("Landscape load error"))
        builder.create().show()
    }

    /**
     * Sets a yearly discount id on the local discount with an expiry one day (86,400,000 ms) after
     * a fixed start time converted to GMT, then calls change() on the license manager.
     */
    private fun applyRustorePromo() {
        val startTime = TimeUtil.dateToMillis(2023, 6, 28)
        val localDiscount = YoModel.licenseManager.localDiscount
        localDiscount.yearDiscountId = "yearly_40_off"
        localDiscount.expirationGmt = TimeUtil.toGmt(startTime + 86400000L)
        log("expirationGmt=" + TimeUtil.formatGmt(localDiscount.expirationGmt))
        YoModel.licenseManager.change()
    }

    /**
     * Gate checks run in order and each can drop the intent: a required mandatory update, then a
     * duplicate install of the other edition. Only a MainActivity host goes on; an alarm-triggered
     * intent first makes it show over the lock screen, then the intent is handled now or kept in
     * pendingIntent for afterAppReady.
     */
    private fun handleIntent(intent: Intent) {
        if (debug) {
            Logger.log("MainFragment.handleIntent() $intent")
        }
        if (YoModel.remoteConfig.isMandatoryUpdateRequired) {
            // With in-app updates the update-required dialog shows only when the check reports an
            // error; without them it shows at once. Either way the intent is not handled.
            if (AppFlavor.hasInAppUpdates()) {
                mandatoryUpdateController?.check(1) { error: RsError? ->
                    if (error != null) {
                        MandatoryUpdateController.showUpdateRequired(this)
                    }
                }
                return
            }
            MandatoryUpdateController.showUpdateRequired(this)
            return
        }

        val activity = requireActivity()
        if (!DebugFlags.skipInstallCheck) {
            // && binds tighter than ||, so the warn option matters only for the free edition.
            // Example: an unlimited build with the free package installed always shows the dialog;
            // a free build with the paid package installed shows it only when
            // shouldWarnAboutPaidVersion returns true.
            if (AppFlavor.getEdition() == Edition.UNLIMITED && RsAndroidUtil.isInstalled(activity, "yo.app.free")
                || AppFlavor.getEdition() == Edition.FREE && RsAndroidUtil.isInstalled(activity, "yo.app") &&
                GeneralOptions.shouldWarnAboutPaidVersion()
            ) {
                DuplicateAppDialog.create(requireActivity()).show()
                return
            }
        }

        if (activity is MainActivity) {
            if ("com.trigg.alarmclock.ACTION_ALARM_TRIGGERED".equals(intent.action, ignoreCase = true)) {
                if (!activity.isShowWhenLocked()) {
                    activity.showWhenLocked()
                }
            }
            if (isAppReady) {
                afterAppReadyHandleIntent(intent)
            } else {
                pendingIntent = intent
            }
        }
    }

    /**
     * Reported and skipped below API 30. The dialog text uses the notification-specific
     * translation when one exists, otherwise the widgets text, and the asked flag is set before
     * the dialog opens.
     */
    private fun requestOngoingNotificationLocationPermission() {
        if (Build.VERSION.SDK_INT < 30) {
            CrashReporter.report(IllegalStateException("Ongoing notification background permission asked prior Android R"))
            return
        }
        val widgetsText = Translations.get("YoWindow widgets are not able to display your current location.")
        val text = if (Translations.find("YoWindow Ongoing Notification is not able to display your current location.") != null)
            Translations.get("YoWindow Ongoing Notification is not able to display your current location.") else widgetsText
        Host.ongoingNotificationPermissionAsked = true
        showLocationPermissionDialog(text)
    }

    /**
     * Blocking error dialog whose OK button finishes the activity; onCreateView returns right
     * after it without building the window.
     */
    private fun showInitError(error: Exception) {
        val builder = AlertDialog.Builder(activity)
        val message = """
            ${error.message}
            Probably your Android software was modified
            """.trimIndent()
        builder.setMessage(message)
        builder.setTitle("YoWindow cannot be launched")
        builder.setPositiveButton("OK") { _, _ -> requireActivity().finish() }
        builder.create().show()
    }

    /**
     * Returns true on every path, so a VIEW intent with data always counts as handled. A .yla
     * content landscape opens first; for non-image input, content URIs are inspected and rejected
     * with a toast when unreadable or neither landscape nor image, then the URL is tried as app
     * URL, image content, comments URL, landscape page URL and finally a local or content
     * landscape file. Image MIME types or URIs start the photo wizard directly.
     */
    private fun handleViewIntent(intent: Intent): Boolean {
        val type = intent.type
        // The only caller passes intents whose data is non-null, so this check holds.
        val data = checkNotNull(intent.data)
        val params = RsAndroidUtil.parseQuery(data.query)
        val activity = activity
        Logger.logFormat("MainFragment", "handleViewIntent: %s", data)
        val url = data.toString()
        val lastPathSegment = data.lastPathSegment
        if (lastPathSegment != null && lastPathSegment.endsWith(".yla") && LandscapeInfo.isContentUrl(url)) {
            openLandscapeFile(data)
            return true
        }
        if (!ImageFiles.isImageMimeType(type) && !ImageFiles.isImageUri(data)) {
            val scheme = data.scheme
            val contentFile: ContentFile?
            if (scheme != null && scheme.startsWith("content")) {
                contentFile = ContentFiles.inspect(data.toString())
                if (contentFile == null) {
                    Toast.makeText(activity, Translations.get("Landscape load error"), Toast.LENGTH_SHORT).show()
                    return true
                }
                if (!contentFile.isLandscape() && !contentFile.isImage()) {
                    Toast.makeText(activity, Translations.get("Landscape load error"), Toast.LENGTH_SHORT).show()
                    return true
                }
            } else {
                contentFile = null
            }
            if (AppUrls.isAppUrl(url)) {
                handleAppUrl(url, params)
                return true
            }
            // A content URI whose type is not an image MIME type can still be an image by its
            // contents. Example: a content URI with a null type that inspection reports as an
            // image reaches the photo wizard here.
            if (contentFile != null && contentFile.isImage()) {
                startPhotoWizard(data)
                return true
            }
            if (LandscapeServer.isLandscapeCommentoUrl(url)) {
                landscapeCardController.openComments(url)
                return true
            }
            if (LandscapeServer.isLandscapeUrl(url)) {
                // A landscape URL that yields no id still counts as handled, with nothing opened.
                val landscapeId = landscapeIdFromUrl(url)
                if (landscapeId != null) {
                    landscapeCardController.open(landscapeId)
                }
                return true
            }
            if (LandscapeInfo.isContentUrl(url) || LandscapeInfo.isLocal(url)) {
                openLandscapeFile(data)
            }
            return true
        }
        startPhotoWizard(data)
        return true
    }

    /**
     * With scoped storage and no usable landscapes folder, a stale folder is forgotten and the
     * user is asked to pick one; only an OK status continues, running LandscapeMigrationTask
     * behind the progress view first when required, and any other status loads nothing. Otherwise
     * the file loads at once as a new landscape.
     */
    private fun openLandscapeFile(uri: Uri) {
        val landscapeStorage = YoStorage.landscapeStorage
        if (ScopedStorage.isEnabled() && !landscapeStorage.isStorageDirAvailable) {
            if (ScopedStorage.isEnabled() && landscapeStorage.isInitialized) {
                landscapeStorage.forgetCurrentStorageFolder()
            }
            val request = StorageFolderRequest(this, activityResultController)
            request.onResult.once { status: StorageFolderRequest.Status ->
                if (status == StorageFolderRequest.Status.OK) {
                    if (LandscapeMigrationTask.isRequired()) {
                        showProgress()
                        val task: Task = LandscapeMigrationTask()
                        task.onFinishSignal.once {
                            hideProgress()
                            if (!isDestroyedOrDetached()) {
                                loadLandscape(createLandscapeLoadTask(uri), true)
                            }
                        }
                        task.start()
                    } else {
                        loadLandscape(createLandscapeLoadTask(uri), true)
                    }
                }
            }
            request.request(StoragePurpose.SAVE_LANDSCAPE)
            return
        }
        loadLandscape(createLandscapeLoadTask(uri), true)
    }

    /**
     * Only file-scheme URIs the activity cannot read go through the storage permission request,
     * and the wizard then starts only when the first grant result is 0. Content URIs and other
     * schemes start the wizard directly.
     */
    private fun startPhotoWizard(uri: Uri) {
        if (uri.scheme != null) {
            val scheme = checkNotNull(uri.scheme)
            if (scheme.startsWith("file")) {
                if (!UriPermissions.canRead(requireActivity(), uri)) {
                    requestStoragePermission(object : PermissionCallback {
                        override fun onResult(grantResults: IntArray) {
                            if (grantResults[0] != 0) {
                                return
                            }
                            win.getEditLandscapeController().startWizard(LandscapeWizard.Source.Photo(uri.toString()))
                        }
                    })
                    return
                }
            }
        }
        win.getEditLandscapeController().startWizard(LandscapeWizard.Source.Photo(uri.toString()))
    }

    /**
     * Returns whether the intent was handled; afterAppReady starts the guide only on false.
     * Statistics see every intent first, and actions are tested in a fixed order, with
     * notification intents ahead of the alarm-triggered action. A SEND intent without a stream
     * extra returns false.
     */
    private fun afterAppReadyHandleIntent(intent: Intent): Boolean {
        Logger.logFormat("MainFragment", "afterAppReadyHandleIntent: %s", intent)
        val action = intent.action
        statisticsController.onIntent(intent)
        if ("com.trigg.alarmclock.ACTION_VIEW_ALARM" == action) {
            AlarmListActivity.open(requireActivity(), intent.data)
            return true
        }
        if ("yo.activity.ACTION_NEW_LANDSCAPES" == action) {
            showNewLandscapesGuide()
            return true
        }
        if (NotificationIntents.isNotificationIntent(intent)) {
            notificationController?.handleIntent(intent)
            return true
        }
        if ("com.trigg.alarmclock.ACTION_ALARM_TRIGGERED".equals(action, ignoreCase = true)) {
            alarmController?.handleIntent(intent)
            return true
        }
        if ("yo.activity.ACTION_WALLPAPER_LOCATION_PERMISSION" == action) {
            requestWallpaperLocationPermission()
            return true
        }
        if ("yo.activity.ACTION_ONGOING_NOTIFICATION_LOCATION_PERMISSION" == action) {
            requestOngoingNotificationLocationPermission()
            return true
        }
        if ("android.intent.action.SEND" == action) {
            val stream = intent.getParcelableExtra<Uri>("android.intent.extra.STREAM") ?: return false
            win.getEditLandscapeController().startWizard(LandscapeWizard.Source.Photo(stream.toString()))
            return true
        }
        return "android.intent.action.VIEW" == action && intent.data != null && handleViewIntent(intent)
    }

    /**
     * Reported and skipped below API 29; otherwise shows the location dialog with the wallpaper
     * text.
     */
    private fun requestWallpaperLocationPermission() {
        if (Build.VERSION.SDK_INT < 29) {
            CrashReporter.report(IllegalStateException("Wallpaper permission asked prior Android Q"))
            return
        }
        showLocationPermissionDialog(Translations.get("YoWindow Wallpaper is not able to display your current location."))
    }

    /**
     * Needs readiness because purchaseController is created in afterAppReady, and only in flavors
     * with billing; without it checkNotNull throws. The native window is counted before opening
     * with request code 23, whose handler records the close.
     */
    private fun openSubscriptionActivity(source: Int) {
        if (!isAppReady) {
            Logger.warning("openSubscriptionActivity() was not called")
            return
        }
        onBeforeNativeWindowOpen()
        checkNotNull(purchaseController).openSubscription(source, 23)
    }

    private fun invokeEditLandscapeSkyCallback() {
        editLandscapeSkyCallback.invoke()
    }

    /**
     * commitAllowingStateLoss lets the removal go through even after the state has been saved;
     * animate false drops the exit animation.
     */
    private fun hideLocationSearch(animate: Boolean) {
        val fragment = locationSearchFragment ?: return
        val exitAnimation = if (animate) Anims.exit else 0
        childFragmentManager.beginTransaction().setCustomAnimations(0, exitAnimation).remove(fragment).commitAllowingStateLoss()
    }

    /**
     * The splash view is set to GONE only when the fade finishes, so it stays laid out during the
     * animation.
     */
    private fun hideSplash() {
        val splashView = requireView().requireViewById<View>(R.id.splash_view)
        val animation = SplashFadeAnimation(splashView)
        animation.onFinish.once {
            splashView.visibility = View.GONE
        }
        animation.start()
    }

    /**
     * Tries three ways to reach a live wallpaper screen, moving on each time the system throws
     * ActivityNotFoundException: a change request naming the app's wallpaper component, then the
     * general chooser, both through activityResultController with an empty one-shot listener, then
     * a third action through startActivity. Only the last failure shows the error dialog. The
     * native-window count is not changed here.
     */
    private fun setLiveWallpaper() {
        val context: Context = requireActivity()
        try {
            val component = ComponentName(context.packageName, "yo.wallpaper.Wallpaper")
            val intent = Intent("android.service.wallpaper.CHANGE_LIVE_WALLPAPER")
            intent.putExtra("android.service.wallpaper.extra.LIVE_WALLPAPER_COMPONENT", component)
            activityResultController.onResult.once { }
            activityResultController.start(this, intent)
        } catch (e: ActivityNotFoundException) {
            try {
                val intent = Intent("android.service.wallpaper.LIVE_WALLPAPER_CHOOSER")
                activityResultController.onResult.once { }
                activityResultController.start(this, intent)
            } catch (e: ActivityNotFoundException) {
                try {
                    val intent = Intent()
                    intent.action = "com.bn.nook.CHANGE_WALLPAPER"
                    startActivity(intent)
                } catch (e: ActivityNotFoundException) {
                    val builder = AlertDialog.Builder(context)
                    builder.setMessage("Live wallpaper error")
                    builder.setTitle(":(")
                    builder.create().show()
                }
            }
        }
    }

    /**
     * Reads as (phone or tablet) && first store, || second store. Example: a tablet in the first
     * store qualifies; a device that is neither phone nor tablet qualifies only in the second
     * store.
     */
    private fun isInAppReviewAvailable(): Boolean {
        return (DeviceInfo.isPhone() || DeviceInfo.isTablet()) && AppFlavor.store == Store.PLAY_STORE ||
            AppFlavor.store == Store.RUSTORE
    }

    /**
     * Missing provider weather is reported but the message still shows, with "Fixed!", since the
     * match test needs provider weather. With reportCount 0 the text is always the thank-you;
     * otherwise the thank-you has chance 0.5, the "send more often" text 0.25 and the condition
     * text 0.25. The message animation is built on the GL thread.
     */
    private fun onWeatherReported() {
        val providerWeather = win.getModel().getWeatherContext().weather.getProviderWeather()
        if (providerWeather == null) {
            CrashReporter.setProperty("location.isHome", win.getModel().getWeatherContext().location.isHome())
            CrashReporter.report(IllegalStateException("provierWeather is null"))
        }
        val reportedConditionId = checkNotNull(WeatherReportState.current.conditionId)
        val conditionName = WeatherConditions.getName(reportedConditionId)
        val resultText = if (providerWeather != null && WeatherConditions.matches(reportedConditionId, providerWeather)) {
            "$conditionName. " + Translations.get("Confirmed!")
        } else {
            "$conditionName. " + Translations.get("Fixed!")
        }
        val reportCount = UserWeatherOptions.reportCount
        var text = Translations.get("Thank you!")
        if (reportCount != 0L && Random.nextDouble() < 0.5) {
            text = if (Random.nextDouble() < 0.5) Translations.get("Send weather more often") else resultText
        }
        val finalText = text
        win.getGlThread().post {
            if (!isDestroyedOrDetached()) {
                val mainController = win.getScreen().getMainController()
                mainController.setMessage(finalText)
                val animation = mainController.createMessageAnimation()
                mainController.addChild(animation)
                animation.start()
            }
        }
    }

    /**
     * Hands the task to the screen's landscape loader on the GL thread; isNew passes through
     * unchanged.
     */
    private fun loadLandscape(task: Task, isNew: Boolean) {
        win.getGlThread().execute(object : RsRunnable() {
            override fun run() {
                win.getScreen().getLandscapeLoader().load(task, isNew)
            }
        })
    }

    /**
     * Wires a search fragment's callbacks, both for a new fragment and for one restored in
     * onCreate. A restart request removes the fragment without animation and re-shows it on the
     * next main-loop turn, keeping the initial-home flag, only if the fragment is still started.
     * Request code 20 is registered here for location settings results.
     */
    private fun attachLocationSearch(fragment: LocationSearchFragment) {
        fragment.onRestartRequest.addCallback {
            hideLocationSearch(false)
            handler.post {
                if (isStarted) {
                    showLocationSearch(fragment.getController().isInitialHomeSearch())
                }
            }
        }
        fragment.getController().onCloseRequest.addCallback { animate: Boolean -> hideLocationSearch(animate) }
        fragment.getController().onResult.addCallback(::onLocationSearchResult)
        fragment.getController().onPermissionRequest.addCallback(::onLocationPermissionRequest)
        fragment.getController().onOpenActivityRequest.addCallback(::onOpenActivityRequest)
        fragment.getController().onOpened.addCallback { onSearchOpened() }
        fragment.getController().onClosed.addCallback { onSearchClosed() }
        fragment.getController().onToast.add(object : EventListener<ToastRequest>() {
            override fun onEvent(value: ToastRequest) {
                Toast.makeText(activity, value.text, Toasts.duration(value.length)).show()
            }
        })
        activityResultController.register(20, onLocationSearchDone)
    }

    /**
     * The action number comes from the settings screen's result code. Action 9, and action 10 when
     * it requests a review, return early; every other action ends with the weather report dialog
     * for 11 or win.invalidate. Action 5 may show a TV debug dialog and refreshes the display
     * mode; action 10 logs analytics and stamps the rate time, then either requests a review or
     * shows the five-star dialog depending on remote config.
     */
    private fun handleSettingsAction(action: Int) {
        if (action == 9) {
            if (AppFlavor.hasInAppUpdates()) {
                // With in-app updates the store rate page opens when the check's callback runs;
                // without them the update-required dialog shows.
                mandatoryUpdateController?.check(0) {
                    YoModelHelper.openStoreRatePage(requireActivity())
                }
            } else {
                MandatoryUpdateController.showUpdateRequired(this)
            }
            return
        }
        if (action == 1) {
            openSubscription(0)
        } else if (action == 5) {
            if (DeviceInfo.isTvDebugEnabled()) {
                var info = "DeviceProfile.isTv=" + DeviceProfile.isTv + "\n"
                info += "RsAndroidUtil.isTv=" + RsAndroidUtil.isTv(requireContext()) + "\n"
                val uiModeManager = requireContext().getSystemService(Context.UI_MODE_SERVICE) as UiModeManager
                info += "uiModeManager.currentModeType=" + uiModeManager.currentModeType
                val dialog = AlertDialog.Builder(requireActivity()).create()
                dialog.setMessage(info)
                dialog.show()
            }
            win.getDisplayModeController().refresh()
        } else if (action == 10) {
            val properties = HashMap<String, String>()
            properties["name"] = "settings"
            Analytics.logEvent("action", properties)
            GeneralOptions.setLastRateTime(TimeUtil.nowGmt())
            if (!YoModel.remoteConfig.getBoolean("five_star_trick")) {
                requestAppReview()
                return
            }
            fiveStarDialogController.show()
        } else if (action == 7) {
            openWallpaperPicker()
        } else if (action == 8) {
            YoModel.ad.consentController
        }
        if (action == 11) {
            showReportWeatherDialog()
        } else {
            win.invalidate()
        }
    }

    /**
     * Pauses the window; callers reach it only when childWindowCount is 0.
     */
    private fun onApplicationPause() {
        if (debug) {
            Logger.log("onApplicationPause()")
        }
        win.pause()
    }

    /**
     * Back navigation through backStackController comes first. The exit ad needs every condition:
     * a free, non-trial license in an ad flavor, exit ads allowed, splash ads not disabled in
     * debug options, orientation value 1 or a non-phone device, and a session count of at least
     * the remote minimum or a debug build. Example: a free user on session 3 with a minimum of 5
     * exits directly.
     */
    private fun onExitRequested() {
        Platform.mainThread().assertThread()
        if (backStackController.goBack()) {
            return
        }
        val orientation = win.getAndroidContext().resources.configuration.orientation
        val minLaunchCount = YoModel.remoteConfig.getLongParameter("exit_ad_minimal_launch_count")
        val licenseManager = YoModel.licenseManager
        if (licenseManager.isFree && AppFlavor.hasAds() && !licenseManager.isTrial && GeneralOptions.isExitAdAllowed()
            && !DebugOptions.isSplashAdsDisabled && (orientation == 1 || !DeviceInfo.isPhone())
            && (LaunchOptions.getSessionCount() >= minLaunchCount || DebugFlags.isDebug)
        ) {
            exitAdController.openDialog()
            return
        }
        (requireActivity() as MainActivity).exit()
    }

    private fun onOptionsChanged() {
        updateSystemUiVisibility()
    }

    /**
     * Finish listeners are removed before cancel, so onValidateOngoingNotification cannot run for
     * the canceled task.
     */
    private fun cancelValidateOngoingNotificationTask() {
        val task = validateTask
        if (task != null) {
            if (OngoingNotificationService.debug) {
                Logger.log("MainFragment.cancelValidateOngoingNotificationTask()")
            }
            task.onFinishSignal.removeAll()
            task.cancel()
            validateTask = null
        }
    }

    /**
     * Status bars are included only when bars are shown and the full-screen option is off. Left
     * and right insets pad the main view, whose bottom padding is kept only for a free license.
     * Example: a 48 px navigation bar gives the main view bottom padding 48 for a free user and 0
     * otherwise, while the splash content always gets 48.
     */
    private fun applyInsets() {
        val insets = windowInsets ?: return
        val baseTypes = WindowInsetsCompat.Type.navigationBars() or WindowInsetsCompat.Type.displayCutout()
        val systemInsets = insets.getInsets(
            if (!shouldHideSystemBars() && !GeneralOptions.isFullScreen()) baseTypes or WindowInsetsCompat.Type.statusBars() else baseTypes
        )
        win.setSystemInsets(systemInsets.top, systemInsets.bottom)
        val mainView = requireView().requireViewById<View>(R.id.main)
        val bottomPadding = if (YoModel.licenseManager.isFree) systemInsets.bottom else 0
        mainView.setPadding(systemInsets.left, mainView.paddingTop, systemInsets.right, bottomPadding)
        val splashContent = requireView().requireViewById<View>(R.id.splash_view_content)
        splashContent.setPadding(systemInsets.left, splashContent.paddingTop, systemInsets.right, systemInsets.bottom)
    }

    /**
     * Called from onStart and compared with the time onStop stores. Example: a stop 5 minutes ago
     * leaves the count unchanged; 11 minutes ago, or no stop recorded (0), adds one.
     */
    private fun updateSessionCount() {
        val now = TimeUtil.nowGmt()
        val lastStopTime = LaunchOptions.getLastStopTime()
        // a new session starts after 10 minutes in background
        if (lastStopTime == 0L || now - lastStopTime > 600000L) {
            val count = LaunchOptions.getSessionCount() + 1
            log("New activity session, count=$count")
            LaunchOptions.setSessionCount(count)
        }
    }

    /**
     * Any data in the result makes the location manager reload; system UI flags are re-applied
     * afterwards either way.
     */
    private fun onCurrentWeatherSettingsResult(result: ActivityResultController.Result) {
        if (result.data != null) {
            val locationManager = Host.getLocationService().getManager()
            locationManager.invalidate()
            locationManager.apply()
        }
        updateSystemUiVisibility()
    }

    /**
     * Example: for ".../123/landscape.yla" the index steps back over the slash before the file
     * name, leaving ".../123"; the last segment "123" parses as a number, so the trimmed URL
     * itself is returned. For ".../abc" the segment does not parse, and "abc" gets the fixed
     * package-style prefix. A URL without a path segment gives null.
     */
    private fun landscapeIdFromUrl(landscapeUrl: String): String? {
        var url = landscapeUrl
        var index = url.indexOf("landscape.yla")
        if (index != -1) {
            index--
            url = url.substring(0, index)
        }
        val lastPathSegment = Uri.parse(url).lastPathSegment ?: return null
        return try {
            lastPathSegment.toInt()
            url
        } catch (e: NumberFormatException) {
            "com.yowindow.$lastPathSegment"
        }
    }

    /**
     * LazyTask receives the GL thread and a builder; whenever the builder runs it creates the
     * LandscapeLoadTask for the URI and records it in landscapeLoader, so onDestroyView can cancel
     * it.
     */
    private fun createLandscapeLoadTask(uri: Uri): Task {
        return LazyTask(win.getGlThread()) {
            val task = LandscapeLoadTask(uri)
            landscapeLoader = task
            task
        }
    }

    /**
     * Looks up HttpResponseCache by reflection and flushes the installed cache when there is one;
     * any failure is reported, not thrown. onPause calls it once the app is ready.
     */
    private fun flushHttpCache() {
        try {
            val cache = Class.forName("android.net.http.HttpResponseCache").getMethod("getInstalled").invoke(null)
            if (cache != null) {
                Class.forName("android.net.http.HttpResponseCache").getMethod("flush").invoke(cache)
            }
        } catch (e: Exception) {
            CrashReporter.report(e)
        }
    }

    private fun onLocationSearchResult(result: LocationSearchResult) {
        onLocationSelected(result)
    }

    /**
     * RsAndroidUtil.ensure checks that no search fragment is present. Listeners are attached
     * before the transaction commits, so the fragment's callbacks find them in place.
     */
    private fun showLocationSearch(isInitialHomeSearch: Boolean) {
        Logger.logFormat("MainFragment", "showLocationSearch: isInitialHomeSearch=%b ", isInitialHomeSearch)
        RsAndroidUtil.ensure(childFragmentManager.findFragmentById(R.id.location_search_fragment) == null, "Already shown")
        YoModel.ad.consentController
        val fragment = LocationSearchFragment.newInstance(isInitialHomeSearch, false)
        attachLocationSearch(fragment)
        childFragmentManager.beginTransaction().setCustomAnimations(Anims.enter, 0).replace(R.id.location_search_fragment, fragment).commit()
    }

    /**
     * Location permission asked for by the search fragment goes through permissionUiController,
     * and the raw grant results are handed back to the request.
     */
    private fun onLocationPermissionRequest(request: PermissionRequest) {
        requestPermissionsWithCallback(LocationPermissions.get(), object : PermissionCallback {
            override fun onResult(grantResults: IntArray) {
                request.onResult(grantResults)
            }
        })
    }

    /**
     * Converts the request's optional params to a Bundle and opens by activity id.
     */
    private fun onOpenActivityRequest(request: OpenActivityRequest) {
        val params = request.params
        openActivity(if (params != null) BundleConverter.toBundle(params.toMap()) else null, request.activityId)
    }

    /**
     * Keeps one dialog at a time; the prompt time is stamped before showing, and the close
     * callback is registered with once.
     */
    private fun showLocationPermissionDialog(text: String) {
        locationPermissionDialog?.dismiss()
        val now = TimeUtil.nowGmt()
        GeneralOptions.getLocationPermissionPrompt().setLastTime(now)
        val dialog = LocationPermissionDialog(permissionUiController, 2)
        locationPermissionDialog = dialog
        dialog.setText(text)
        dialog.onClose.once(onLocationPermissionDialogClosed)
        dialog.show()
    }

    /**
     * Does nothing while another guide step runs; otherwise starts the new-landscapes step as
     * forced.
     */
    private fun showNewLandscapesGuide() {
        val guideController = win.getGuideController() as AndroidGuideController
        if (guideController.getCurrentStep() != null) {
            return
        }
        val step = NewLandscapesGuide(guideController)
        step.isForced = true
        guideController.start(step)
    }

    /**
     * After destruction the dismissal is ignored; otherwise the open flag clears and a sent report
     * shows the thank-you message.
     */
    private fun onReportWeatherDialogDismissed(dialog: ReportWeatherDialog) {
        if (isDestroyedOrDetached()) {
            return
        }
        reportDialogOpen = false
        if (dialog.isSent) {
            onWeatherReported()
        }
    }

    /**
     * Runs only from afterAppReady in debug builds. Most tests are posted to the main handler so
     * they start after afterAppReady returns, several after 1000 ms; the comments and alarm tests
     * run at once. isTestingSale only matters together with isTestingSubscriptions.
     */
    private fun runTests() {
        val locationManager = Host.getLocationService().getManager()
        val mainHandler = Platform.get().getHandler()
        if (isTestingSubscriptions) {
            DebugFlags.setSubscriptionTesting(DebugFlags.isDebug)
            mainHandler.post {
                if (isTestingSale) {
                    SaleLauncher.open(requireActivity(), false)
                } else {
                    openSubscription(0)
                }
            }
        }
        if (isTestingWidgets) {
            mainHandler.post { requireActivity().finish() }
        }
        if (isTestingLandscapeCard) {
            mainHandler.post { testController.showLandscapeCard() }
        }
        if (isTestingWeatherSettings) {
            mainHandler.post { openWeatherSettings() }
        }
        if (isTestingWithTestController) {
            mainHandler.postDelayed({ testController.toggle() }, 1000L)
        }
        if (isTestingOpenComment) {
            testController.openComments()
        }
        if (isTestingAlarm) {
            overflowMenuController.openAlarms()
        }
        if (isTestingRadar) {
            mainHandler.postDelayed({ openRadarActivity() }, 1000L)
        }
        if (isTestingLocationSearch) {
            mainHandler.postDelayed({ openLocationSearch() }, 1000L)
        }
        if (isTestingLandscapeOrganizer) {
            mainHandler.postDelayed({ win.openLandscapeOrganizer() }, 1000L)
        }
        if (isTestingLandscapeOrganizerScroll) {
            mainHandler.postDelayed({ testController.scrollOrganizer() }, 1000L)
        }
        if (isTestingEditLandscape) {
            mainHandler.postDelayed({
                val locationId = checkNotNull(win.getModel().getLocation().getResolvedId())
                LandscapeOrganizerFragment.openLandscapeEditor(
                    this,
                    Uri.parse(LocationInfoCollection.require(locationManager.findInfo(locationId)).getLandscapeId()),
                    22,
                    Bundle.EMPTY
                )
            }, 1000L)
        }
    }

    /**
     * Runs from afterAppReady when not paused and from onResume once ready. With billing the
     * billing controller must exist, and the purchase check is skipped for one store. It is also
     * where a pending input from onNewIntent gets applied.
     */
    protected open fun checkSubscription() {
        if (AppFlavor.hasBilling()) {
            checkNotNull(YoModel.billingController) { "BillingController is null" }
            if (AppFlavor.store != Store.RUSTORE) {
                checkNotNull(purchaseController).check(false)
            }
        }
        if (pendingInput != null) {
            applyPendingInput()
        }
    }

    /**
     * A closing search fragment brings no onResume, so the popup path decrements the counter at
     * once.
     */
    private fun onSearchClosed() {
        if (debug) {
            Logger.log("MainFragment.onSearchClosed()")
        }
        onAfterNativePopupClosed()
    }

    /**
     * An opening search fragment counts as a native window, like an activity.
     */
    private fun onSearchOpened() {
        if (debug) {
            Logger.log("MainFragment.onSearchOpened()")
        }
        onBeforeNativeWindowOpen()
    }

    /**
     * Example: a result arriving before onPostResume is stored; onPostResume then handles it and
     * resets the field to -1.
     */
    private fun onSettingsActivityResult(action: Int) {
        if (!isPostResumed) {
            pendingSettingsAction = action
            return
        }
        handleSettingsAction(action)
    }

    /**
     * Only a result code of -1 with data goes on. When param_landscape_updated is set the data
     * string must hold the landscape id; the organizer refreshes, the landscape is selected for
     * the location, and with scoped storage an uninitialized landscape storage is requested
     * through the window.
     */
    private fun onLandscapeEditResult(resultCode: Int, data: Intent?) {
        if (data == null) {
            return
        }
        if (resultCode != -1) {
            return
        }
        GeneralOptions.setPhotoLandscapeMade(true)
        Analytics.setUserProperty("photo_landscape_made", "true")
        val dataString = data.dataString
        if (data.getBooleanExtra("param_landscape_updated", false)) {
            val landscapeId = checkNotNull(dataString)
            landscapeOrganizerController.refresh()
            win.selectLandscape(landscapeId, "location")
            if (ScopedStorage.isEnabled() && !YoStorage.landscapeStorage.isInitialized) {
                win.requestLandscapeStorage()
            }
        }
    }

    /**
     * Reached once per start after readiness: from onStart when already ready, or from
     * afterAppReady when the fragment started first. A search fragment restored in onCreate is
     * reattached and shown here.
     */
    protected open fun onStartAfterAppReady() {
        log("MainFragment.onStartAfterAppReady()")
        sensorController?.onStart()
        landscapeOrganizerController.onStart()
        if (pendingLocationSearch) {
            val fragment = locationSearchFragment
            if (fragment != null) {
                attachLocationSearch(fragment)
                // Its onOpened went out before these listeners: it is counted open here.
                onSearchOpened()
                childFragmentManager.beginTransaction().show(fragment).commit()
            }
            pendingLocationSearch = false
        }
    }

    /**
     * Counterpart of onStartAfterAppReady, called from onStop once ready.
     */
    protected open fun onStopAfterAppReady() {
        sensorController?.onStop()
    }

    /**
     * Result code 1 opens the weather report dialog instead of invalidating the window.
     */
    private fun onWeatherSettingsResult(result: ActivityResultController.Result) {
        if (result.data != null) {
            val locationManager = Host.getLocationService().getManager()
            locationManager.invalidate()
            locationManager.apply()
        }
        if (result.resultCode == 1) {
            showReportWeatherDialog()
        } else {
            win.invalidate()
        }
        updateSystemUiVisibility()
    }

    /**
     * A second call while a task is pending does nothing; the task's finish triggers
     * onValidateOngoingNotification once.
     */
    private fun startValidateOngoingNotificationTask() {
        if (validateTask != null) {
            return
        }
        if (OngoingNotificationService.debug) {
            Logger.log("MainFragment.startValidateOngoingNotificationTask()")
        }
        val task: Task = DelayTask(5000L)
        task.onFinishSignal.once(onValidateOngoingNotification)
        validateTask = task
        task.start()
    }

    /**
     * Counts a native window before opening. Id 9 opens location properties with params, which
     * must be non-null (request 21); id 12 the system location settings (request 20); id 13 speech
     * recognition with a one-shot listener. That listener records the close and puts the first
     * result into the query only while the search fragment is visible.
     */
    private fun openActivity(params: Bundle?, activityId: Int) {
        if (debug) {
            log("openActivity()")
        }
        onBeforeNativeWindowOpen()
        if (activityId == 9) {
            val intent = Intent(requireActivity(), LocationPropertiesActivity::class.java)
            intent.flags = intent.flags or 0x4000000
            intent.putExtras(checkNotNull(params))
            activityResultController.startForResult(21, this, intent)
        } else if (activityId == 12) {
            val intent = RsAndroidUtil.createLocationSettingsIntent(requireActivity())
            activityResultController.startForResult(20, this, intent)
        } else if (activityId == 13) {
            val intent = SpeechRecognition.createRecognizerIntent()
            activityResultController.onResult.once(fun(result: ActivityResultController.Result) {
                val fragment = locationSearchFragment
                log("After speech recognize, fragment=$fragment, fragment.isVisible=${fragment?.isVisible}")
                if (fragment != null && fragment.isVisible) {
                    onAfterNativeActivityClosed()
                    if (!result.isOk) {
                        return
                    }
                    val data = checkNotNull(result.data)
                    val results = data.getStringArrayListExtra("android.speech.extra.RESULTS")
                    if (results != null && results.isNotEmpty()) {
                        fragment.getController().setQuery(results[0])
                    }
                }
            })
            activityResultController.start(this, intent)
        }
    }

    private fun onAppReadyInit() {}

    /**
     * Runs on the GL thread; the flag tells onDestroyView to stop the GL thread and detach these
     * listeners.
     */
    private fun attachGlListeners() {
        isGlListenersAttached = true
        win.getModel().getLocation().onChange.add(onLocationDelta)
        win.getScreen().getMainController().getLandscapeView().getStage().onPointerDown.add(onDisplayEvent)
    }

    /**
     * Handles a settings action that onSettingsActivityResult deferred.
     */
    override fun onPostResume() {
        if (debug) {
            Logger.log("MainFragment.onPostResume()")
        }
        isPostResumed = true
        val action = pendingSettingsAction
        if (action != -1) {
            handleSettingsAction(action)
            pendingSettingsAction = -1
        }
    }

    fun openSubscription(source: Int) {
        openSubscriptionActivity(source)
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        if (debug) {
            Logger.log("onWindowFocusChanged(), hasFocus=$hasFocus")
        }
        this.hasWindowFocus = hasFocus
    }

    /**
     * The close listener removes itself on its first call, so each openHelp adds one listener used
     * once; help is counted as a popup.
     */
    fun openHelp() {
        helpController.getOnClose().add(object : EventListener<Any?>() {
            override fun onEvent(value: Any?) {
                helpController.getOnClose().remove(this)
                onAfterNativePopupClosed()
            }
        })
        log("openHelp(), before native-window open")
        onBeforeNativeWindowOpen()
        helpController.open()
    }

    /**
     * Does nothing if a search fragment already exists. It opens in initial-home mode when no home
     * location is set or the caller asks for it.
     */
    fun openLocationSearch(isInitialHomeSearch: Boolean = false) {
        val fragment = locationSearchFragment
        if (fragment != null) {
            Logger.info("MainFragment", "openLocationSearch: already openned")
            return
        }
        showLocationSearch(Host.getLocationService().getManager().getHomeId() == null || isInitialHomeSearch)
    }

    /**
     * Request code 19 routes the result to onSettingsResult.
     */
    fun openOptionsActivity() {
        if (debug) {
            Logger.log("MainFragment.openOptionsActivity()")
        }
        onBeforeNativeWindowOpen()
        val intent = Intent(activity, SettingsActivity::class.java)
        intent.flags = intent.flags or 0x4000000
        activityResultController.startForResult(19, this, intent)
    }

    /**
     * Coordinates come from the geolocation when the current location is a geo location;
     * otherwise, or when that latitude is NaN, from locationInfo's earth position, which requires
     * readiness. The one-shot listener records the native close.
     */
    fun openRadarActivity() {
        log("openRadarActivity(), before native-window open")
        onBeforeNativeWindowOpen()
        GeneralOptions.markFeatureUsed("radar")
        GeneralOptions.setLastRadarOpenTime(TimeUtil.nowGmt())
        val location = win.getModel().getLocation()
        val locationManager = location.getManager()
        var latitude: Double
        var longitude: Double
        if (location.isGeoLocation()) {
            val geoLocation = locationManager.getGeoLocation()
            latitude = geoLocation.getLatitude()
            longitude = geoLocation.getLongitude()
        } else {
            latitude = Double.NaN
            longitude = Double.NaN
        }
        if (latitude.isNaN()) {
            val earthPosition = locationInfo.getEarthPosition()
            latitude = earthPosition.getLatitude()
            longitude = earthPosition.getLongitude()
        }
        val intent = Intent(context, RadarActivity::class.java)
        intent.putExtras(RadarScreen.createArguments(latitude, longitude, location.getId()))
        intent.flags = intent.flags or 0x4000000
        activityResultController.onResult.once { result: ActivityResultController.Result ->
            val isAfterNativeWindow = result.args[0] as Boolean
            log("onRadarClose, isAfterNativeWindow=$isAfterNativeWindow")
            if (isAfterNativeWindow) {
                onAfterNativeActivityClosed()
            }
        }
        activityResultController.start(this, intent)
    }

    /**
     * A second open logs a severe message and returns. The dismiss listener processes the result
     * and clears the flag.
     */
    fun showReportWeatherDialog() {
        if (reportDialogOpen) {
            severe("ReportWeatherDialog is already open")
            return
        }
        reportDialogOpen = true
        val dialog = ReportWeatherDialog()
        dialog.onDismiss = DialogInterface.OnDismissListener { onReportWeatherDialogDismissed(dialog) }
        dialog.show(parentFragmentManager, "send_weather_dialog")
    }

    fun openWallpaperPicker() {
        setLiveWallpaper()
    }

    fun hideProgress() {
        progressView.visibility = View.GONE
    }

    /**
     * Exactly one alert opens its detail screen with its id; any other count, zero included, opens
     * the list. Both get abstractId, and the one-shot listener records the close.
     */
    fun openWeatherAlert(abstractId: String, alertReport: WeatherAlertReport) {
        onBeforeNativeWindowOpen()
        val intent: Intent
        if (alertReport.getAlerts().size == 1) {
            intent = Intent(activity, WeatherAlertActivity::class.java)
            intent.putExtra("alertId", alertReport.getAlerts()[0].getId())
        } else {
            intent = Intent(activity, WeatherAlertListActivity::class.java)
        }
        intent.putExtra("abstractId", abstractId)
        activityResultController.onResult.once { onAfterNativeActivityClosed() }
        activityResultController.start(this, intent)
    }

    /**
     * Runs once, from onReadyCallback; a second call fails the check. It builds what needs the
     * window, catches up on lifecycle steps taken before readiness, then replays parked input in
     * this order: the pending intent, the stored activity result, the pending alarm event.
     */
    fun afterAppReady() {
        Logger.info("MainFragment", "afterAppReady")
        if (isDestroyedOrDetached()) {
            return
        }
        check(!isAppReady) { "App already started" }
        isAppReady = true
        // Before readiness onBeforeNativeWindowOpen only counts, so the window learns the count
        // now.
        if (childWindowCount != 0) {
            win.setChildWindowCount(childWindowCount)
        }
        statisticsController.onAppReady()
        onAppReadyInit()
        YoAlarmInitReceiver.init(activity)
        locationInfo = checkNotNull(win.getModel().getLocation().getInfo())
        // Example: a session count of 4 stores launch count 5 and the user property "5".
        val launchCount = LaunchOptions.getSessionCount() + 1
        LaunchOptions.setLaunchCount(launchCount)
        Analytics.setUserProperty("launch_count", "" + launchCount)
        fpsViewController = FpsViewController(this).also { it.start() }
        hideSystemUiTimer.start()
        exitAdController.start()
        val screen = win.getScreen()
        screen.getGlView().onTouch.add(onTouch)
        if (RsAndroidUtil.hasHardwareKeys()) {
            screen.getGlView().setOnKeyListener(onKeyListener)
        }
        if (AppFlavor.hasBilling()) {
            purchaseController = PurchaseController(this).also { it.start() }
        }
        if (isStarted) {
            onStartAfterAppReady()
        }
        // A paused fragment pauses the window unless native windows are open; a resumed one checks
        // the subscription and applies pending input.
        if (isPaused()) {
            if (childWindowCount == 0) {
                onApplicationPause()
            }
        } else {
            checkSubscription()
        }
        onOptionsChanged()
        YoModel.options.onChange.add(onSettingsChanged)
        val intent = pendingIntent
        var isIntentHandled = false
        if (intent != null) {
            isIntentHandled = afterAppReadyHandleIntent(intent)
            pendingIntent = null
        }
        // The guide starts only when no intent was handled and neither onboarding nor showcase nor
        // immersive mode is active.
        if (!isIntentHandled) {
            if (!win.getOnboarding().isActive() && !DebugFlags.isImmersive && !DebugFlags.isShowcase) {
                win.getGuideController().start()
            }
        }
        val result = appReadyResult
        if (result != null) {
            // The stored result is replayed with isAfterNativeWindow false, so handlers do not
            // record a native close for it.
            handleActivityResult(result.requestCode, result.resultCode, result.data, false)
        }
        landscapeOrganizerController.onAppReady()
        testController.onAppReady()
        if (DebugFlags.isDebug) {
            val fileTasks = FilePurgeManager.getRunningFileTasks()
            fileTasks.onStartSignal.addCallback(onFileTasksStart)
            fileTasks.onFinishSignal.add(onFileTasksFinish)
        }
        val event = pendingAppReadyEvent
        if (event != null) {
            alarmController?.onAlarmStarted(event)
            pendingAppReadyEvent = null
        }
        // One store flavor runs an update check here, with a callback that only logs.
        if (AppFlavor.store == Store.HUAWEI) {
            mandatoryUpdateController?.check(0) {
                log("testAppUpdate(), callback")
            }
        }
        if (DebugFlags.isDebug) {
            runTests()
        }
        fiveStarDialogController.setMinStars(YoModel.remoteConfig.getLongParameter("five_star_trick_min_stars").toInt())
    }

    /**
     * Back in showcase or immersive mode goes to that mode's controller on the GL thread and
     * counts as handled; otherwise returns false.
     */
    fun handleModeBack(): Boolean {
        if (DebugFlags.isShowcase) {
            win.getGlThread().execute(object : RsRunnable() {
                override fun run() {
                    win.getShowcaseController().onBack()
                }
            })
            return true
        }
        if (DebugFlags.isImmersive) {
            win.getGlThread().post {
                win.getImmersiveController().onBack()
            }
            return true
        }
        return false
    }

    /**
     * The one-shot listener applies the result first, then records the native close.
     */
    fun openWeatherSettings() {
        log("openWeatherSettings(), before native-window open")
        onBeforeNativeWindowOpen()
        val intent = Intent(activity, WeatherSettingsActivity::class.java)
        activityResultController.onResult.once { result: ActivityResultController.Result ->
            onWeatherSettingsResult(result)
            val isAfterNativeWindow = result.args[0] as Boolean
            log("after weather settings, isAfterNativeWindow=$isAfterNativeWindow")
            if (isAfterNativeWindow) {
                onAfterNativeActivityClosed()
            }
        }
        activityResultController.start(this, intent)
    }

    /**
     * Permission requests from this fragment use request id 2; onRequestPermissionsResult passes
     * results on only for the controller's own ids.
     */
    fun requestPermissionsWithCallback(permissions: Array<String>, callback: PermissionCallback) {
        permissionUiController.request(2, permissions, callback)
    }

    /**
     * Requires the GL thread; the counter is not changed here but in the next onResume through
     * isChildWindowClosing.
     */
    fun onAfterNativeActivityClosed() {
        log("onAfterNativeActivityClosed()")
        if (!win.isGlReady()) {
            throw RuntimeException("gl thread is not ready")
        }
        isChildWindowClosing = true
        win.onNativeWindowClosed()
    }

    /**
     * Request code 24 routes the result to onSendWizardResult; the picker is not counted as a
     * native window.
     */
    fun openPhotoPicker() {
        val intent = PhotoPickerIntents.create()
        activityResultController.startForResult(24, this, intent)
    }

    /**
     * Decrements at once, unlike the activity path, then tells the window.
     */
    fun onAfterNativePopupClosed() {
        log("onAfterNativePopupClosed()")
        if (!win.isGlReady()) {
            throw RuntimeException("gl thread is not ready")
        }
        childWindowCount--
        win.onNativeWindowClosed()
    }

    /**
     * With in-app reviews enabled remotely and available for the device and store, the review flow
     * runs and opens the store page from its callback; otherwise the store page opens directly.
     */
    fun requestAppReview() {
        if (YoModel.remoteConfig.getBoolean("in_app_reviews") && isInAppReviewAvailable()) {
            val controller = checkNotNull(reviewController)
            controller.requestReview(requireActivity()) {
                YoModelHelper.openStoreRatePage(requireActivity())
            }
            return
        }
        YoModelHelper.openStoreRatePage(requireActivity())
    }

    /**
     * Ignored after destruction. Before readiness only the count rises; afterAppReady hands it to
     * the window.
     */
    fun onBeforeNativeWindowOpen() {
        log("onBeforeNativeWindowOpen()")
        if (isDestroyedOrDetached()) {
            return
        }
        childWindowCount++
        if (!isAppReady) {
            return
        }
        win.onNativeWindowOpen()
    }

    /**
     * Uses request id 3 for the write-storage permission.
     */
    fun requestStoragePermission(callback: PermissionCallback) {
        permissionUiController.request(3, arrayOf("android.permission.WRITE_EXTERNAL_STORAGE"), callback)
    }

    /**
     * The editor opens on the sky screen for the landscape id parsed as a URI; the callback is
     * kept for request code 25, which handleActivityResult serves as a fallback.
     */
    fun openSkyEditor(landscapeId: String, callback: () -> Unit) {
        val uri = Uri.parse(landscapeId)
        val intent = LandscapeEditorIntents.create(
            requireContext(),
            uri,
            bundleOf("EXTRA_SCREEN" to EditorScreen.SKY_EDITOR.getId())
        )
        editLandscapeSkyCallback = callback
        activityResultController.startForResult(25, this, intent)
    }

    /**
     * Needs the search fragment to be present. A selected location id is pushed onto
     * backStackController with its new-location flag, which onExitRequested consults before
     * exiting; the window is invalidated either way.
     */
    fun onLocationSelected(result: LocationSearchResult) {
        val fragment = checkNotNull(locationSearchFragment)
        fragment.getController().onResultApplied(result)
        val locationId = result.getLocationId()
        val isNewLocation = result.isNewLocation()
        if (locationId != null) {
            backStackController.pushLocation(locationId, isNewLocation)
        }
        win.invalidate()
    }

    fun share() {
        shareController.share()
    }

    /**
     * Shows the progress view with the translated wait text; hideProgress only hides it again.
     */
    fun showProgress() {
        progressView.visibility = View.VISIBLE
        progressView.setText(Translations.get("Please wait..."))
    }

    /**
     * Bars are hidden only on edge-to-edge capable devices while the HUD is hidden.
     */
    fun shouldHideSystemBars(): Boolean {
        return isEdgeToEdge() && !UiOptions.hud.isVisible
    }

    fun isEdgeToEdge(): Boolean {
        return EdgeToEdge.isSupported(requireContext())
    }

    /**
     * Before readiness only the latest result is kept; an earlier one is overwritten with a
     * warning.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (debug) {
            Logger.log("MainFragment.onActivityResult(), requestCode=$requestCode")
        }
        if (isAppReady) {
            handleActivityResult(requestCode, resultCode, data, true)
            return
        }
        if (appReadyResult != null) {
            Logger.warning("MainFragment.onActivityResult(), myAppReadyActivityResult is not null, overwritten")
        }
        appReadyResult = AppReadyResult(requestCode, resultCode, data)
    }

    /**
     * The orientation is read before the super call. The layout listener waits until the view
     * width differs from the width at this moment, then removes itself, re-applies system UI and
     * dispatches onOrientationChange. Example: a 1080 px wide portrait view turning to landscape
     * may lay out again at 1080 first; those passes are skipped.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        val newOrientation = newConfig.orientation
        super.onConfigurationChanged(newConfig)
        if (lastOrientation != newOrientation) {
            lastOrientation = newOrientation
            val observer = requireView().viewTreeObserver
            val attachedWidth = requireView().width
            observer.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    // Wait for the width to actually change
                    if (requireView().width != attachedWidth) {
                        requireView().viewTreeObserver.removeOnGlobalLayoutListener(this)
                        updateSystemUiVisibility()
                        onOrientationChange.dispatch()
                    }
                }
            })
        }
    }

    /**
     * Restores the camera URI and records whether this is a first create. On recreation a
     * surviving search fragment is hidden and flagged for onStartAfterAppReady. The review
     * controller is created once per instance.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState != null) {
            pendingPhotoUri = savedInstanceState.getString("param_last_take_picture_uri")
        }
        savedInstanceBundle = savedInstanceState
        isFirstCreate = savedInstanceState == null
        val activity = requireActivity()
        if (activity is MainActivity) {
            setPaused(activity.isPaused())
        }
        if (!isFirstCreate) {
            val locationSearch = locationSearchFragment
            pendingLocationSearch = locationSearch != null
            if (locationSearch != null) {
                childFragmentManager.beginTransaction().hide(locationSearch).commit()
            }
        }
        FragmentTracker.track(this)

        if (reviewController == null) {
            reviewController = Host.reviewFactory.create()
        }
    }

    /**
     * The returns for init, rslib and missing-resource errors leave win uninitialized. That is why
     * the lifecycle callbacks check ::win.isInitialized.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        if (debug) {
            Logger.log("MainFragment.onCreate(), action=" + requireActivity().intent.action)
        }
        val intent = requireActivity().intent
        isTestingWidgets = intent.getBooleanExtra("testing_widgets", false)
        isTestingSubscriptions = intent.getBooleanExtra("testing_subscriptions", false)
        isTestingSale = intent.getBooleanExtra("testing_sale", false)
        isTestingLandscapeCard = intent.getBooleanExtra("test_landscape_card", false)
        isTestingWeatherSettings = intent.getBooleanExtra("testing_weather_settings", false)
        isTestingWithTestController = intent.getBooleanExtra("testing_with_test_controller", false)
        isTestingOpenComment = intent.getBooleanExtra("testing_open_comment", false)
        isTestingAlarm = intent.getBooleanExtra("testing_alarm", false)
        isTestingRadar = intent.getBooleanExtra("testing_radar", false)
        isTestingLocationSearch = intent.getBooleanExtra("testing_location_search", false)
        isTestingLandscapeOrganizer = intent.getBooleanExtra("testing_landscape_organizer", false)
        isTestingLandscapeOrganizerScroll = intent.getBooleanExtra("testing_landscape_organizer_scroll", false)
        isTestingEditLandscape = intent.getBooleanExtra("testing_edit_landscape", false)

        val startTime = System.currentTimeMillis()
        val view = inflater.inflate(R.layout.mobile_root_fragment, container, false)
        DeviceProfile.update(false)

        // The activity window background is cleared, and each of the three startup errors returns
        // the inflated view before the window exists.
        requireActivity().window.setBackgroundDrawable(null)
        val initError = Host.getInitError()
        if (initError != null) {
            showInitError(initError)
            return view
        }
        if (Platform.rslibLoadFailed) {
            ResourceErrorDialog.create(requireActivity(), "rslib").show()
            CrashReporter.report(RuntimeException("Rslib load error reported"))
            return view
        }
        val missingResource = Platform.missingResource
        if (missingResource != null) {
            ResourceErrorDialog.create(requireActivity(), missingResource).show()
            CrashReporter.report(RuntimeException("Resource NOT found dialog shown"))
            return view
        }
        createCount++
        if (createCount > 1) {
            Logger.warning("MainFragment.onCreate() called more than 1 time, count=$createCount")
        }
        progressView = view.requireViewById(R.id.progress_view)
        helpController = HelpController(this)
        // Notification and sensor controllers are not created for one store flavor, so they stay
        // null there.
        if (AppFlavor.store != Store.HUAWEI) {
            notificationController = NotificationController(this)
        }
        overflowMenuController = OverflowMenuController(this)
        shareController = ShareController(this)
        fiveStarDialogController = FiveStarDialogController(this)
        if (AppFlavor.store != Store.HUAWEI) {
            sensorController = SensorController(this)
        }
        if (AppFlavor.hasAlarmClock()) {
            alarmController = AlarmController(this)
        }
        statisticsController = StatisticsController(this)
        exitAdController = ExitAdController(this)
        testController = TestController(this)
        permissionUiController = PermissionUiController(this)
        // Request codes bind to their result handlers here; code 20 is registered in
        // attachLocationSearch and code 25 is served by handleActivityResult.
        activityResultController = ActivityResultController()
        activityResultController.register(19, onSettingsResult)
        activityResultController.register(21, onLocationPropertiesResult)
        activityResultController.register(22, afterLandscapeEditResult)
        activityResultController.register(23, afterNativeClosed)
        activityResultController.register(23, afterNativeClosed)
        activityResultController.register(24, onSendWizardResult)
        activityResultController.register(26, onStartWizardAfterPick)
        // In debug builds the update controller exists only for that store flavor or a forced
        // update check; elsewhere it is null and callers go through ?.
        if (AppFlavor.store == Store.HUAWEI || !DebugFlags.isDebug || AppFlavor.isForcedUpdateCheck()) {
            mandatoryUpdateController = MandatoryUpdateController(this)
        }
        // The window comes first: the organizer listens to it from its creation.
        win = MainWindow(this, view)
        landscapeOrganizerController = LandscapeOrganizerController(this)
        landscapeCardController = LandscapeCardController(landscapeOrganizerController)
        landscapeCardController.setOrganizerController(landscapeOrganizerController)
        if (savedInstanceState != null) {
            landscapeOrganizerController.restoreState()
        }
        mainContentLayout = view.requireViewById(R.id.main_content)
        // The launching intent is handled only on a first create, so recreating the fragment does
        // not run it again.
        if (isFirstCreate) {
            handleIntent(intent)
        }
        // A parse error shows a toast, but the input object is still given to the window.
        val input = MainActivityInput()
        try {
            input.parse(intent)
        } catch (e: YoActivityInputException) {
            Toast.makeText(activity, Translations.get("Landscape load error"), Toast.LENGTH_SHORT).show()
        }
        win.setContainer(mainContentLayout)
        win.input = input
        // Callbacks are added before the window starts and its load task begins, so onPreReady and
        // onReady can fire any time after this.
        win.onPreReady.addCallback(onPreReadyCallback)
        win.onReady.addCallback(onReadyCallback)
        win.onLandscapeStorageRequest.addCallback(onLandscapeStorageRequest)
        win.onIntent(intent)
        win.start()
        // The window must have a load task after start; this fragment starts it.
        val loadTask = checkNotNull(win.getLoadTask())
        loadTask.start()
        val activity = requireActivity()
        if (activity is MainActivity) {
            activity.onActivityEvent.add(onActivityEvent)
        }

        lastOrientation = requireContext().resources.configuration.orientation

        activity.volumeControlStream = AudioManager.STREAM_MUSIC
        // The timer built here is only started in afterAppReady.
        hideSystemUiTimer = Timer(5000L, 1)
        hideSystemUiTimer.onTick.add(onHideTimer)
        backStackController = BackStackController(win)
        // A location id from the launching intent becomes the back stack's initial location.
        input.locationId?.let { backStackController.setInitialLocation(it) }

        // On edge-to-edge devices navigation bar contrast is turned off on API 29 and above, and
        // each insets dispatch is stored and applied, returning the insets unchanged.
        if (EdgeToEdge.isSupported(requireContext())) {
            if (Build.VERSION.SDK_INT >= 29) {
                requireActivity().window.isNavigationBarContrastEnforced = false
            }
            ViewCompat.setOnApplyWindowInsetsListener(view) { _, insets ->
                windowInsets = insets
                applyInsets()
                insets
            }
        }
        val endTime = Platform.now()
        if (debug) {
            Logger.log("MainFragment.onCreateView(), ms=" + (endTime - startTime))
        }
        return view
    }

    /**
     * Clears show-when-locked if set and marks the fragment destroyed before the super call.
     */
    override fun onDestroy() {
        val activity = requireActivity()
        if (activity is MainActivity) {
            if (activity.isShowWhenLocked()) {
                activity.clearShowWhenLocked()
            }
        }
        YoModel.ad.consentController
        setDestroyed(true)
        if (debug) {
            Logger.log("MainFragment.onDestroy()")
        }
        super.onDestroy()
    }

    /**
     * Marks destroyed first, so posted work that checks isDestroyedOrDetached bails out; without a
     * window only the super call runs. Listeners, controllers and the window are released; GL
     * listeners are detached only when attachGlListeners ran, after stopping the GL thread, and
     * locationInfo takes a last read from the model.
     */
    override fun onDestroyView() {
        setDestroyed(true)
        if (!::win.isInitialized) return super.onDestroyView()
        if (debug) {
            Logger.log("MainFragment.onDestroyView()")
        }
        win.onPreReady.remove(onPreReadyCallback)
        win.onReady.remove(onReadyCallback)
        win.onLandscapeStorageRequest.remove(onLandscapeStorageRequest)
        LaunchOptions.setLastDestroyTime(TimeUtil.nowGmt())
        helpController.dispose()

        notificationController?.dispose()
        notificationController = null

        win.getGuideController().dispose()

        tipController?.dispose()
        tipController = null

        hideSystemUiTimer.onTick.remove(onHideTimer)

        overflowMenuController.dispose()
        shareController.dispose()
        fiveStarDialogController.dispose()

        sensorController?.dispose()
        sensorController = null

        alarmController?.dispose()

        permissionUiController.dispose()
        activityResultController.dispose()

        statisticsController.dispose()
        // fpsViewController is only created in afterAppReady, so it is disposed only then.
        if (isAppReady) {
            fpsViewController.dispose()
        }

        exitAdController.dispose()
        purchaseController?.dispose()
        purchaseController = null

        mandatoryUpdateController?.dispose()
        mandatoryUpdateController = null

        if (isAppReady) {
            YoModel.options.onChange.remove(onSettingsChanged)
        }

        if (DebugFlags.isDebug) {
            val fileTasks = FilePurgeManager.getRunningFileTasks()
            fileTasks.onStartSignal.removeCallback(onFileTasksStart)
            fileTasks.onFinishSignal.remove(onFileTasksFinish)
        }
        val activity = requireActivity()
        if (activity is MainActivity) {
            activity.onActivityEvent.remove(onActivityEvent)
        }
        // The GL view is taken off the layout only when the GL side is ready.
        if (win.isGlReady()) {
            val screen = win.getScreen()
            val glView = screen.getGlView()
            val mainLayout = requireView().requireViewById<RelativeLayout>(R.id.main_content)
            glView.onTouch.remove(onTouch)
            glView.setOnKeyListener(null)
            mainLayout.removeView(glView)
            if (isGlListenersAttached) {
                win.getGlThread().stop(true)
                val location = win.getModel().getLocation()
                locationInfo = checkNotNull(location.getInfo())
                location.onChange.remove(onLocationDelta)
                screen.getMainController().getLandscapeView().getStage().onPointerDown.remove(onDisplayEvent)
            }
        }
        win.dispose()
        // A still-running load task is canceled before the reference is dropped.
        val loader = landscapeLoader
        if (loader != null) {
            if (loader.isRunning) {
                loader.cancel()
            }
            landscapeLoader = null
        }
        cancelValidateOngoingNotificationTask()
        backStackController.dispose()

        landscapeOrganizerController.dispose()

        super.onDestroyView()
    }

    /**
     * Marks paused and ends the post-resume span even without a window. Once ready, the alarm
     * controller pauses, the window pauses only with no native window open, and the HTTP cache is
     * flushed.
     */
    override fun onPause() {
        super.onPause()
        if (debug) {
            Logger.log("MainFragment.onPause()")
        }
        setPaused(true)
        isPostResumed = false
        if (!::win.isInitialized) {
            return
        }
        win.onFragmentPause()
        if (!isAppReady) {
            return
        }
        alarmController?.onPause()
        if (childWindowCount == 0) {
            onApplicationPause()
        }
        flushHttpCache()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        // Results for request codes not issued by permissionUiController are ignored.
        if (!permissionUiController.isOwnRequest(requestCode)) {
            return
        }
        permissionUiController.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    /**
     * The window resumes only with no native window counted; a pending close from
     * onAfterNativeActivityClosed is applied afterwards, so returning from a native activity does
     * not resume the window here. Once ready, the subscription is checked and pending input
     * applied.
     */
    override fun onResume() {
        if (debug) {
            Logger.log("MainFragment.onResume(), childWindowCount=$childWindowCount, isChildWindowClosing=$isChildWindowClosing")
        }
        super.onResume()
        setPaused(false)
        if (!::win.isInitialized) return
        if (childWindowCount == 0) {
            win.resume()
        }
        if (isChildWindowClosing) {
            isChildWindowClosing = false
            childWindowCount--
        }
        updateSystemUiVisibility()
        if (!::win.isInitialized) {
            return
        }
        win.onFragmentResume()
        if (isAppReady) {
            checkSubscription()
        }
        if (pendingShare) {
            pendingShare = false
            shareController.share()
        }
        mandatoryUpdateController?.onResume()
    }

    /**
     * Only the pending camera URI is saved.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        val photoUri = pendingPhotoUri
        if (photoUri != null) {
            outState.putString("param_last_take_picture_uri", photoUri)
        }
    }

    /**
     * The alarm watcher is active only between onStart and onStop. Ready work runs through
     * onStartAfterAppReady; radar data loads after host init when remote config enables it, unless
     * the fragment has been destroyed by then.
     */
    override fun onStart() {
        if (AppFlavor.hasAlarmClock()) {
            val alarmWatcher = Host.getAlarmWatcher()
            alarmWatcher.onAlarm.add(onAlarmStarted)
            alarmWatcher.isActive = true
        }
        val startTime = System.currentTimeMillis()
        super.onStart()
        isStarted = true
        updateSessionCount()
        if (isAppReady) {
            onStartAfterAppReady()
        }
        if (::win.isInitialized) win.onFragmentStart()
        RuConfigDownloadWorker.schedule()
        Host.postAfterInit(object : RsRunnable() {
            override fun run() {
                if (isDestroyedOrDetached()) {
                    return
                }
                if (YoModel.remoteConfig.getBoolean("radar_load_caps_on_main_window_open")) {
                    YoModel.radar.load()
                }
            }
        })
        val endTime = System.currentTimeMillis()
        if (debug) {
            Logger.log("MainFragment.onStart(), ms=" + (endTime - startTime))
        }
    }

    /**
     * The stop time is recorded first for updateSessionCount. The alarm watcher is deactivated and
     * an alarm parked before readiness is dropped.
     */
    override fun onStop() {
        LaunchOptions.setLastStopTime(TimeUtil.nowGmt())
        if (AppFlavor.hasAlarmClock()) {
            val alarmWatcher = Host.getAlarmWatcher()
            alarmWatcher.isActive = false
            alarmWatcher.onAlarm.remove(onAlarmStarted)
        }
        pendingAppReadyEvent = null
        if (debug) {
            Logger.log("MainFragment.onStop()")
        }
        isStarted = false
        if (isAppReady) {
            onStopAfterAppReady()
        }
        if (::win.isInitialized) {
            win.onFragmentStop()
        }
        alarmController?.onStop()
        super.onStop()
    }

    /**
     * Starts the delayed ongoing-notification check once the view exists.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        startValidateOngoingNotificationTask()
    }

    /**
     * Returns silently when no temp URI or camera intent is available. The URI is kept in
     * pendingPhotoUri for the result under request code 26.
     */
    fun takePhoto() {
        val uri = PhotoFiles.createTempUri(requireContext()) ?: return
        val intent = CameraIntents.create(requireActivity(), uri) ?: return
        pendingPhotoUri = uri.toString()
        activityResultController.startForResult(26, this, intent)
    }

    /**
     * Before readiness it returns false, leaving back to the activity. Then, in order: alarm
     * controller, visible test panel, landscape edit fragment, location search, organizer list
     * fragment (popped), organizer controller. Anything left goes to the window, which leads to
     * onExitRequested only when it did not handle back itself; from there the method returns true.
     */
    override fun onBackPressed(): Boolean {
        if (debug) {
            Logger.log("MainFragment.onBackPressed()")
        }
        if (!isAppReady) {
            return false
        }
        val alarmController = alarmController
        if (alarmController != null && alarmController.handleBack()) {
            return true
        }
        val testFragment = childFragmentManager.findFragmentById(R.id.test_fragment_container)
        if (testFragment != null && testFragment.isVisible) {
            testController.toggle()
            return true
        }
        val editFragment = childFragmentManager.findFragmentById(R.id.landscape_edit_fragment) as? LandscapeEditFragment
        if (editFragment != null && editFragment.handleBack()) {
            return true
        }
        val searchFragment = childFragmentManager.findFragmentById(R.id.location_search_fragment) as LocationSearchFragment?
        if (searchFragment != null && searchFragment.handleBack()) {
            return true
        }
        val fragmentManager = childFragmentManager
        val organizerFragment = fragmentManager.findFragmentById(R.id.landscape_organizer_container)
        if (organizerFragment != null && organizerFragment is LandscapeListFragment) {
            fragmentManager.popBackStack()
            return true
        }
        if (landscapeOrganizerController.handleBack()) {
            return true
        }
        win.requestExit { isHandled: Boolean ->
            if (!isHandled) {
                onExitRequested()
            }
        }
        return true
    }

    /**
     * The one-shot listener applies the result, then records the native close.
     */
    fun openCurrentWeatherSettings() {
        log("openCurrentWeatherSettings(), before native-window open")
        onBeforeNativeWindowOpen()
        val intent = Intent(activity, CurrentWeatherSettingsActivity::class.java)
        activityResultController.onResult.once { result: ActivityResultController.Result ->
            onCurrentWeatherSettingsResult(result)
            val isAfterNativeWindow = result.args[0] as Boolean
            log("openCurrentWeatherSettings(), isAfterNativeWindow=$isAfterNativeWindow")
            if (isAfterNativeWindow) {
                onAfterNativeActivityClosed()
            }
        }
        activityResultController.start(this, intent)
    }

    /**
     * Display-only flavors OR one flag into the decor view and return before insets. Otherwise
     * insets are applied on the main thread; immersive debug mode hides status bars through
     * WindowInsetsControllerCompat. Else the flags come from shouldHideSystemBars, replaced by the
     * full-screen value when that option is on, with one more bit for sticky-immersive flavors,
     * and are set on mainContentLayout.
     */
    fun updateSystemUiVisibility() {
        val window = requireActivity().window
        if (AppFlavor.isDisplayOnly()) {
            val decorView = window.decorView
            decorView.systemUiVisibility = decorView.systemUiVisibility or 0x800
            return
        }
        applyInsets()
        Platform.get().getMainThread().assertThread()
        if (DebugFlags.isImmersive) {
            val controller = WindowInsetsControllerCompat(window, mainContentLayout)
            controller.hide(WindowInsetsCompat.Type.statusBars())
            controller.setSystemBarsBehavior(2)
            return
        }
        var flags = if (shouldHideSystemBars()) 5380 else 0
        if (GeneralOptions.isFullScreen()) {
            flags = 5894
        }
        if (AppFlavor.useImmersiveSticky()) {
            flags = flags or 0x1000
        }
        mainContentLayout.systemUiVisibility = flags
    }

    /**
     * The activity's intent is replaced so later reads see this one. The parsed time and location
     * wait in pendingInput until checkSubscription; handleIntent may handle the intent now or
     * defer it to afterAppReady, and the window also receives it.
     */
    override fun onNewIntent(intent: Intent) {
        val startTime = System.currentTimeMillis()
        if (debug) {
            log("MainFragment.onNewIntent(), action=" + intent.action)
        }
        requireActivity().intent = intent
        val input = MainActivityInput()
        try {
            input.parse(intent)
        } catch (e: YoActivityInputException) {
            Toast.makeText(activity, Translations.get("Landscape load error"), Toast.LENGTH_SHORT).show()
        }
        pendingInput = input
        handleIntent(intent)
        win.onIntent(intent)
        val endTime = System.currentTimeMillis()
        if (debug) {
            log("MainFragment.onCreateView(), ms=" + (endTime - startTime))
        }
    }

    /**
     * A result that arrived before readiness, kept for handleActivityResult to replay.
     */
    inner class AppReadyResult(val requestCode: Int, val resultCode: Int, val data: Intent?)

    companion object {
        /**
         * Turns on the debug logging lines in this class.
         */
        @JvmField
        var debug = false
    }
}
