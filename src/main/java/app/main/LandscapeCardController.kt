/*
 * Forwards requests to whichever organizer controller is current. A landscape id opens that
 * landscape's card with no comments URL, and a URL opens comments with a null id.
 */
package app.main

/** The card of one landscape, and its comments. */
class LandscapeCardController(private var organizerController: LandscapeOrganizerController) {
    fun setOrganizerController(controller: LandscapeOrganizerController) {
        organizerController = controller
    }

    fun open(landscapeId: String) {
        organizerController.openCard(landscapeId, null)
    }

    fun openComments(url: String) {
        organizerController.openCard(null, url)
    }
}
