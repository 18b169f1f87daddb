package time

/** Time helpers for the model: now, and the "unset" time stamp. */
object TimeUtil {
    /** The model clock's lead over the wall clock, while a debug time is set. */
    private var debugOffset = 0L

    /** The model clock: the wall clock, moved by a debug time. */
    fun now(): Long = System.currentTimeMillis() + debugOffset

    /** The model clock reads [gmtTime] now and runs on from there; an unset time (0) ends that. */
    fun setDebugTime(gmtTime: Long) {
        debugOffset = if (isUnset(gmtTime)) 0L else gmtTime - System.currentTimeMillis()
    }

    /** The date and time (month 1-12) on the local wall clock, in "local" ms (see [dateToMillis]). */
    fun toTime(year: Int, month: Int, day: Int, hour: Int, minute: Int, second: Int): Long =
        dateToMillis(year, month, day) + ((hour * 60L + minute) * 60L + second) * 1000L

    /** The hour of the day (0-23) of [time], read in GMT. */
    fun getHour(time: Long): Int = Math.floorMod(time, 86400000L).toInt() / 3600000

    /** 0 (or less) stands for a time never set. */
    fun isUnset(time: Long): Boolean = time <= 0L

    fun nowGmt(): Long = System.currentTimeMillis()

    /** Midnight of the date (month 1-12) on the local wall clock, in "local" ms (the wall clock read as GMT). */
    fun dateToMillis(year: Int, month: Int, day: Int): Long = java.time.LocalDate.of(year, month, day).toEpochDay() * 86400000L

    /** "Local" ms to GMT ms, by the device's time zone. */
    fun toGmt(localTime: Long): Long = localTime - java.util.TimeZone.getDefault().getOffset(localTime)

    fun formatGmt(gmtTime: Long): String = java.time.Instant.ofEpochMilli(gmtTime).toString()
}
