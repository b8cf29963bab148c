/*
 * Robolectric checks of AlarmScheduler. scheduleNextAlarm must set one exact RTC_WAKEUP alarm
 * about fifteen minutes ahead, store its trigger time under key_alarm_time, and target the
 * provider's ACTION_ALARM_FIRED broadcast. It must reschedule only when the stored time has passed
 * or the alarm is gone. formatTime must print unpadded fields.
 */
package app.alarm

import android.app.AlarmManager
import jp.co.gartalio.batterybarwidget.BatteryBarWidgetProvider
import jp.co.gartalio.batterybarwidget.R
import jp.co.gartalio.batterybarwidget.app
import jp.co.gartalio.batterybarwidget.prefs
import java.util.Calendar
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager

@RunWith(RobolectricTestRunner::class)
class AlarmSchedulerTest {
    private val am get() = shadowOf(app.getSystemService(AlarmManager::class.java))
    private val key get() = app.getString(R.string.key_alarm_time)
    private fun stored() = prefs().getLong(key, 0)
    private fun store(t: Long) = prefs().edit().putLong(key, t).commit()
    /**
     * 900_000 ms is fifteen minutes; the comparisons allow 5000 ms for time spent between taking t
     * and scheduling.
     */
    private fun inFifteen() = Calendar.getInstance().timeInMillis + 900_000

    @Test fun schedulesExactAlarmFifteenMinutesAhead() {
        val t = inFifteen()
        AlarmScheduler.scheduleNextAlarm(app)
        val a = am.scheduledAlarms.single()
        assertEquals(AlarmManager.RTC_WAKEUP, a.type)
        assertEquals(ShadowAlarmManager.WINDOW_EXACT, a.windowLengthMs)
        assertEquals(t.toDouble(), a.triggerAtTime.toDouble(), 5000.0)
        assertEquals(a.triggerAtTime, stored())
        val op = shadowOf(a.operation)
        assertTrue(op.isBroadcast)
        assertEquals("jp.co.gartalio.batterybarwidget.ACTION_ALARM_FIRED", op.savedIntent.action)
        assertEquals(BatteryBarWidgetProvider::class.java.name, op.savedIntent.component!!.className)
    }

    @Test fun reschedulesOnlyWhenStoredTimeHasPassedOrAlarmCancelled() {
        AlarmScheduler.scheduleNextAlarm(app)
        val future = inFifteen() + 3_600_000
        // A future time stored while the alarm still exists must be left alone.
        store(future)
        AlarmScheduler.scheduleNextAlarm(app)
        assertEquals(future, stored())
        // A stored time of 1 ms is long past, so the next call sets a fresh alarm and overwrites
        // the stored time.
        store(1)
        AlarmScheduler.scheduleNextAlarm(app)
        assertEquals(inFifteen().toDouble(), stored().toDouble(), 5000.0)
        assertEquals(stored(), am.scheduledAlarms.single().triggerAtTime)
        AlarmScheduler.cancelAlarm(app)
        assertTrue(am.scheduledAlarms.isEmpty())
        // After cancelAlarm, even a future stored time gets a new alarm, since no alarm exists any
        // more.
        store(future)
        AlarmScheduler.scheduleNextAlarm(app)
        assertEquals(1, am.scheduledAlarms.size)
    }

    /**
     * Calendar month 0 prints as 1, and hours, minutes and seconds get no leading zero.
     */
    @Test fun formatTimeIsUnpaddedWithMonthFromOne() = assertEquals("2024/1/5 7:8:9",
        AlarmScheduler.formatTime(Calendar.getInstance().apply { set(2024, 0, 5, 7, 8, 9) }))
}
