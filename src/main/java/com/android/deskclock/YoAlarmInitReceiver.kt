/*
 * Re-arms saved alarms and handles their firing. A broadcast with any action other than the alarm
 * action runs init. init arms an RTC wakeup for each future entry, which sends ACTION_ALARM back
 * here with the alarm id. A fired alarm goes first to the alarm watcher, and otherwise opens the
 * main activity.
 */
package com.android.deskclock

import alarm.AlarmEvent
import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import host.Host
import yo.activity.MainActivity

/**
 * The alarm clock's receiver: after boot it schedules the saved alarms (preferences "alarms",
 * alarm id to time in ms) again; when one goes off it rings in the open window, or opens one.
 */
class YoAlarmInitReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != ACTION_ALARM) {
            init(context)
            return
        }
        val alarmId = intent.getIntExtra("alarmId", -1)
        // A true result means an open window took the alarm, so no activity is started.
        if (Host.getAlarmWatcher().onAlarmFired(AlarmEvent(alarmId))) {
            return
        }
        val open = Intent(context, MainActivity::class.java)
        open.action = "com.trigg.alarmclock.ACTION_ALARM_TRIGGERED"
        open.putExtra("alarmId", alarmId)
        // A receiver has no activity task of its own, so starting one needs NEW_TASK.
        open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(open)
    }

    companion object {
        private const val ACTION_ALARM = "yo.alarm.ACTION_ALARM"

        fun init(context: Context?) {
            context ?: return
            val manager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            val alarms = context.getSharedPreferences("alarms", Context.MODE_PRIVATE).all
            val now = System.currentTimeMillis()
            for ((key, value) in alarms) {
                val id = key.toIntOrNull() ?: continue
                val time = value as? Long ?: continue
                if (time <= now) {
                    continue
                }
                val intent = Intent(context, YoAlarmInitReceiver::class.java)
                intent.action = ACTION_ALARM
                intent.putExtra("alarmId", id)
                // The id is the request code, so each alarm gets its own PendingIntent.
                // UPDATE_CURRENT refreshes it when init runs again.
                val pending = PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
                manager.set(AlarmManager.RTC_WAKEUP, time, pending)
            }
        }
    }
}
