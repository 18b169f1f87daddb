package app.names

/** The hash a display object keeps of its name (DisplayObject.nameHash). */
object NameHash {
    fun of(name: String): Int = name.hashCode()
}
