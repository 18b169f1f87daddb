package app.character

/** Grandma's name for a proximity watch: [Data] is an ActorCommands.AttachData. */
class FirstAnimator {
    class Data(name: String, distance: Float) : ActorCommands.AttachData(name, distance)
}
