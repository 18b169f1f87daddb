package guide

import app.preload.MainWindow

/** A step of the guide; it ends with [finish]. */
abstract class GuideStep(protected val controller: AndroidGuideController) {
    /** Shown even when the user has seen it before. */
    var isForced = false

    abstract fun start()

    fun finish() {
        controller.onStepFinish(this)
    }
}

/** The guide of a main window. A step stopped by [dispose] is due again on the next [start]. */
class AndroidGuideController(val win: MainWindow) : GuideController() {
    private var currentStep: GuideStep? = null
    private var dueStep: GuideStep? = null
    private val seenSteps = HashSet<Class<*>>()

    fun getCurrentStep(): GuideStep? = currentStep

    /** A step seen before runs again only when forced. */
    fun start(step: GuideStep) {
        if (!seenSteps.add(step.javaClass) && !step.isForced) {
            return
        }
        currentStep = step
        step.start()
    }

    override fun start() {
        val step = dueStep ?: return
        dueStep = null
        start(step)
    }

    fun onStepFinish(step: GuideStep) {
        if (currentStep === step) {
            currentStep = null
        }
    }

    override fun dispose() {
        dueStep = currentStep
        currentStep = null
    }
}
