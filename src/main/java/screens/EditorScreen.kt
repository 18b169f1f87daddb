package screens

/** The screens the landscape editor opens on. */
enum class EditorScreen(private val id: String) {
    SKY_EDITOR("sky");

    fun getId(): String = id
}
