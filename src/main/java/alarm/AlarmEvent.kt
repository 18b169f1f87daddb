package alarm

/** An alarm of the app's alarm clock that started ringing. */
class AlarmEvent(val id: Int)
