package guide

/** Shows the new landscapes: the landscape organizer opens on them. */
class NewLandscapesGuide(controller: AndroidGuideController) : GuideStep(controller) {
    override fun start() {
        controller.win.openLandscapeOrganizer()
        finish()
    }
}
