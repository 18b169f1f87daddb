/*
 * Lets the user pick the landscapes folder. request listens once on the controller's start
 * results, then opens the document-tree picker. A returned URI is stored and reported as OK;
 * anything else is reported as CANCELLED.
 */
package ui

import android.app.Fragment
import android.content.Intent
import rs.core.event.Signal
import yo.lib.mp.model.landscapeStorage
import yo.lib.mp.model.storage.YoStorage

/** Asks the user for the landscapes folder (a document tree) and keeps it. */
class StorageFolderRequest(private val fragment: Fragment, private val resultController: ActivityResultController) {
    enum class Status { OK, CANCELLED }

    val onResult = Signal<Status>()

    fun request(purpose: StoragePurpose) {
        // Subscribed before the launch, because the picker's result comes back under START_CODE
        // through this signal.
        resultController.onResult.once { result: ActivityResultController.Result ->
            val uri = result.data?.data
            if (result.isOk && uri != null) {
                YoStorage.landscapeStorage.setStorageFolder(uri)
                onResult.dispatch(Status.OK)
            } else {
                onResult.dispatch(Status.CANCELLED)
            }
        }
        resultController.start(fragment, Intent(Intent.ACTION_OPEN_DOCUMENT_TREE))
    }
}
