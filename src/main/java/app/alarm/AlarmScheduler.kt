/*
 * Keeps one repeating alarm that broadcasts ACTION_ALARM_FIRED to BatteryBarWidgetProvider roughly
 * every 15 minutes. scheduleNextAlarm checks for an existing matching PendingIntent and the saved
 * alarm time; if both show a future alarm it returns early. Otherwise it cancels any old alarm,
 * sets an exact wake-up alarm, and stores the new trigger time in default shared preferences.
 * cancelAlarm and scheduleNextAlarm both use createAlarmIntent, so they act on the same
 * PendingIntent.
 */
package app.alarm

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import jp.co.gartalio.batterybarwidget.BatteryBarWidgetProvider
import jp.co.gartalio.batterybarwidget.R
import androidx.preference.PreferenceManager
import java.util.Calendar

object AlarmScheduler {

    /**
     * 次回のアラームが既にセットされていないか確認する。
     * セットされている場合は処理をスキップする。
     */
    fun scheduleNextAlarm(context: Context) {
        // Action, target class and request code 0 must match createAlarmIntent, or this lookup
        // would never find the alarm's PendingIntent.
        val intent =
            Intent("jp.co.gartalio.batterybarwidget.ACTION_ALARM_FIRED")
        intent.setClass(context, BatteryBarWidgetProvider::class.java)

        val isScheduledAlarm: Boolean =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // FLAG_NO_CREATE returns null instead of creating one, so non-null means a
                // matching PendingIntent still exists.
                PendingIntent.getBroadcast(
                        context, 0, intent,
                        PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_NO_CREATE
                    ) != null
            } else {
                PendingIntent.getBroadcast(
                        context, 0, intent,
                        PendingIntent.FLAG_NO_CREATE
                    ) != null
            }

        // 次回のアラームがすでにある場合は何もしない
        if (isScheduledAlarm) {
            val preferences =
                PreferenceManager.getDefaultSharedPreferences(context)
            val alarmTime =
                preferences.getLong(
                    context.getString(R.string.key_alarm_time),
                    0
                )
            // If no time was ever saved, the default 0 is in the past, so that case falls through
            // and schedules a new alarm.
            if (alarmTime > System.currentTimeMillis()) {
                return
            }
        }

        // アラームが重複して登録されないようにする
        cancelAlarm(context)
        // 次回アラーム起動日を更新
        val nextAlarmDate = Calendar.getInstance()
        // For example, a call at 10:00:30 sets the trigger to 10:15:30.
        nextAlarmDate.add(Calendar.MINUTE, 15)

        // 次回起動アラーム予約
        val alarmIntent = createAlarmIntent(context)
        val alarmManager =
            context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // RTC_WAKEUP uses wall-clock time and wakes the device when the alarm fires.
        alarmManager.setExact(
            AlarmManager.RTC_WAKEUP,
            nextAlarmDate.timeInMillis,
            alarmIntent
        )
        val timeInMillis = nextAlarmDate.timeInMillis

        // 次回のアラーム時間を保存
        val preferences =
            PreferenceManager.getDefaultSharedPreferences(context)
        val editor = preferences.edit()
        // Saving the trigger time lets the next call return early while this time is still ahead.
        editor.putLong(
            context.getString(R.string.key_alarm_time),
            timeInMillis
        )
        editor.apply()
    }

    /**
     * アラームをキャンセルする
     */
    fun cancelAlarm(context: Context) {
        val alarmIntent = createAlarmIntent(context)
        // Cancelling the PendingIntent itself makes later FLAG_NO_CREATE lookups return null,
        // which forces a reschedule.
        alarmIntent.cancel()

        val alarmManager =
            context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        alarmManager.cancel(alarmIntent)
    }

    fun createAlarmIntent(context: Context): PendingIntent {
        val intent =
            Intent("jp.co.gartalio.batterybarwidget.ACTION_ALARM_FIRED")
        intent.setClass(context, BatteryBarWidgetProvider::class.java)

        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            PendingIntent.getBroadcast(
                context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
            )
        } else {
            PendingIntent.getBroadcast(
                context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT
            )
        }
    }

    fun formatTime(calendar: Calendar): String {
        // Calendar.MONTH counts from 0, hence the +1; fields are not zero-padded, so minute 7
        // prints as "7".
        return "${calendar[Calendar.YEAR]}" +
                "/${calendar[Calendar.MONTH] + 1}" +
                "/${calendar[Calendar.DATE]}" +
                " ${calendar[Calendar.HOUR_OF_DAY]}" +
                ":${calendar[Calendar.MINUTE]}" +
                ":${calendar[Calendar.SECOND]}"
    }
}
