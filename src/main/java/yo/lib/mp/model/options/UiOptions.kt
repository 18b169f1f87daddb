package yo.lib.mp.model.options

object UiOptions {
    class Hud {
        /** The controls over the scene are shown; hidden, the system bars hide too. */
        var isVisible = true
    }

    val hud = Hud()
}
