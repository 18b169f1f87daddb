package window

/** The wizard that makes a landscape of the user's own. */
object LandscapeWizard {
    sealed class Source {
        /** A photo, by its URI. */
        class Photo(val uri: String) : Source()
    }
}
