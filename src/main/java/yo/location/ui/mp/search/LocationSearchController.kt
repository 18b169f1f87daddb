package yo.location.ui.mp.search

import android.content.pm.PackageManager
import location.LocationInfoCollection
import locations.LocationSearchResult
import request.OpenActivityRequest
import request.PermissionRequest
import request.ToastRequest
import rs.core.event.Signal

/** What came back from the location properties screen. */
class LocationEditResult(val locationId: String?)

/**
 * The location search: a query filters the known locations by name; picking one reports it on
 * [onResult]. Screens and permissions it needs are asked of the host through its signals.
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

    fun isInitialHomeSearch(): Boolean = isInitialHomeSearch

    fun setQuery(text: String) {
        query = text
        resultIds = LocationInfoCollection.getAll().values
            .filter { text.isNotEmpty() && it.title.contains(text, ignoreCase = true) }
            .map { it.id }
        onResultsChange.dispatch()
    }

    fun select(locationId: String) {
        onResult.dispatch(LocationSearchResult(locationId, false))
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
