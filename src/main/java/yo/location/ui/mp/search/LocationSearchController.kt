package yo.location.ui.mp.search

import android.content.pm.PackageManager
import location.LocationInfo
import location.LocationInfoCollection
import location.LocationSearchTask
import locations.LocationSearchResult
import request.OpenActivityRequest
import request.PermissionRequest
import request.ToastRequest
import rs.core.event.Signal

/** What came back from the location properties screen. */
class LocationEditResult(val locationId: String?)

/**
 * The location search: a query filters the saved locations by name and asks the lookup server by
 * name; picking one reports it on [onResult], a new one saved first. Screens and permissions it
 * needs are asked of the host through its signals.
 */
class LocationSearchController(private val isInitialHomeSearch: Boolean) {
    val onCloseRequest = Signal<Boolean>()
    val onResult = Signal<LocationSearchResult>()
    val onPermissionRequest = Signal<PermissionRequest>()
    val onOpenActivityRequest = Signal<OpenActivityRequest>()
    val onOpened = Signal<Unit>()
    val onClosed = Signal<Unit>()
    val onResultsChange = Signal<Unit>()
    val onToast = Signal<ToastRequest>()

    var query = ""
        private set
    var resultIds: List<String> = emptyList()
        private set

    /** What the lookup server found for the query, by id; the ones not saved are new. */
    private val found = LinkedHashMap<String, LocationInfo>()
    private var searchTask: LocationSearchTask? = null

    fun isInitialHomeSearch(): Boolean = isInitialHomeSearch

    fun setQuery(text: String) {
        query = text
        resultIds = LocationInfoCollection.getAll().values
            .filter { text.isNotEmpty() && it.title.contains(text, ignoreCase = true) }
            .map { it.id }
        onResultsChange.dispatch()
        search(text)
    }

    /** The lookup server's answer for [text] joins the results. */
    private fun search(text: String) {
        searchTask?.cancel()
        found.clear()
        if (text.isEmpty()) return
        val task = LocationSearchTask(text)
        searchTask = task
        task.onFinishSignal.once {
            if (!task.isSuccess) return@once
            task.locationInfos.forEach { found[it.id] = it }
            resultIds = (resultIds + found.keys).distinct()
            onResultsChange.dispatch()
        }
        task.start()
    }

    /** The saved record of [locationId], else the one the lookup server found. */
    fun findInfo(locationId: String): LocationInfo? = LocationInfoCollection.find(locationId) ?: found[locationId]

    fun select(locationId: String) {
        val isNew = LocationInfoCollection.find(locationId) == null
        if (isNew) {
            LocationInfoCollection.put(checkNotNull(found[locationId]))
            LocationInfoCollection.apply()
        }
        onResult.dispatch(LocationSearchResult(locationId, isNew))
    }

    /** The host has switched to the picked location: the search closes. */
    fun onResultApplied(result: LocationSearchResult) {
        onCloseRequest.dispatch(true)
    }

    fun openLocationProperties(locationId: String) {
        onOpenActivityRequest.dispatch(OpenActivityRequest(9, mapOf("locationId" to locationId)))
    }

    fun openLocationSettings() {
        onOpenActivityRequest.dispatch(OpenActivityRequest(12, null))
    }

    fun startVoiceSearch() {
        onOpenActivityRequest.dispatch(OpenActivityRequest(13, null))
    }

    /** The search by the current place needs the location permission. */
    fun requestGeoLocation() {
        onPermissionRequest.dispatch(PermissionRequest { grantResults ->
            if (grantResults.isEmpty() || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                onToast.dispatch(ToastRequest("Location permission denied", 2000))
            }
        })
    }

    /** Back from the system location settings: the list is read again. */
    fun onLocationSettingsResult() {
        setQuery(query)
    }

    /** A location was edited in its properties: the list is read again. */
    fun onLocationEdited(result: LocationEditResult) {
        setQuery(query)
    }

    fun close() {
        onCloseRequest.dispatch(true)
    }
}
