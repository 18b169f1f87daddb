package yo.host.ui.alarm

import android.app.Activity
import android.content.Intent
import android.net.Uri

/** The alarm clock's list of alarms; [open] may point at one of them. */
class AlarmListActivity : Activity() {
    companion object {
        fun open(activity: Activity, alarmUri: Uri?) {
            val intent = Intent(activity, AlarmListActivity::class.java)
            intent.data = alarmUri
            activity.startActivity(intent)
        }
    }
}
