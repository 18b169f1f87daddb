package landscape

import rs.core.event.Signal

/** The season a landscape shows ("winter", "spring", "summer", "autumn"). */
class Season(initial: String = "summer") {
    var id: String = initial
        private set
    val onChange = Signal<String>()

    fun value(): String = id

    fun select(seasonId: String) {
        if (seasonId == id) return
        id = seasonId
        onChange.dispatch(seasonId)
    }
}
