/*
 * Tests that launchService starts the service only while no instance of it exists, and that a
 * started service posts its preparing notification on a high-importance channel, resets
 * batteryLevel to 0 and keeps copying the sticky battery level into it until it is destroyed. That
 * copying happens off the test thread, so the test polls and waits in real time.
 */
package jp.co.gartalio.batterybarwidget.service

import android.app.Notification.EXTRA_TEXT
import android.app.NotificationManager
import android.content.ContextWrapper
import android.content.Intent
import android.os.BatteryManager.EXTRA_LEVEL
import jp.co.gartalio.batterybarwidget.R
import jp.co.gartalio.batterybarwidget.app
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BatteryBarServiceTest {
    private val started = mutableListOf<Intent>()
    /**
     * Records every intent passed to startForegroundService, so the test can count launches: one
     * after the first call, still one while a created service runs, two once it is destroyed.
     */
    private val ctx = object : ContextWrapper(app) {
        override fun startForegroundService(i: Intent) = super.startForegroundService(i).also { started += i }
    }
    private fun service() = Robolectric.buildService(BatteryBarService::class.java).create()
    /**
     * A sticky broadcast stays available to later registrations, so the service reads this level
     * even though it is sent before the service starts.
     */
    private fun battery(l: Int) = app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(EXTRA_LEVEL, l))

    @Test fun launchStartsForegroundServiceOnlyWhenNoneRuns() {
        BatteryBarService.launchService(ctx)
        assertEquals(BatteryBarService::class.java.name, started.single().component!!.className)
        val s = service()
        BatteryBarService.launchService(ctx)
        assertEquals(1, started.size)
        s.destroy()
        BatteryBarService.launchService(ctx)
        assertEquals(2, started.size)
    }

    @Test fun startPostsPreparingNotificationAndRunsTaskUntilDestroyed() {
        battery(57)
        BatteryBarService.batteryLevel = 9
        val c = service().startCommand(0, 1)
        assertEquals(0, BatteryBarService.batteryLevel)
        val ch = shadowOf(app.getSystemService(NotificationManager::class.java)).notificationChannels.single()
        assertEquals("channel_id", ch.id)
        assertEquals(NotificationManager.IMPORTANCE_HIGH, ch.importance)
        val s = shadowOf(c.get())
        assertEquals(R.string.foreground_service_notification_id, s.lastForegroundNotificationId)
        assertEquals(app.getString(R.string.foreground_content_text_preparing),
            s.lastForegroundNotification.extras.getCharSequence(EXTRA_TEXT).toString())
        var n = 0
        // Polls at most 50 times at 100 ms, about five seconds, for the task to pick up 57.
        while (BatteryBarService.batteryLevel != 57 && n++ < 50) Thread.sleep(100)
        assertEquals(57, BatteryBarService.batteryLevel)
        c.destroy()
        assertTrue(s.isForegroundStopped)
        // After destroy, a new level of 58 must not reach batteryLevel within two seconds, which
        // shows the task has stopped.
        battery(58)
        Thread.sleep(2000)
        assertEquals(57, BatteryBarService.batteryLevel)
    }
}
