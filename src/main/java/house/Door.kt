package house

/** The house door's state: open from the start of opening until closing has ended. */
class Door {
    private var open = false
    val isOpen: Boolean get() = open

    fun setOpen(value: Boolean) {
        open = value
    }
}
