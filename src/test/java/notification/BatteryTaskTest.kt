/*
 * Tests BatteryTask in two uses. In the first, it reads the sticky battery broadcast into the
 * static level and charging state of BatteryBarService, updates the notification text, and sends
 * an invalidate broadcast to the widget provider only when one of those values changes. In the
 * second, it installs a provider into a ProviderHolder exactly once.
 */
package notification

import android.app.Notification.EXTRA_TEXT
import android.app.NotificationManager
import android.content.Intent
import android.os.BatteryManager.*
import com.google.firebase.inject.Provider
import jp.co.gartalio.batterybarwidget.BatteryBarWidgetProvider
import jp.co.gartalio.batterybarwidget.R
import jp.co.gartalio.batterybarwidget.app
import jp.co.gartalio.batterybarwidget.service.BatteryBarService
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BatteryTaskTest {
    @Test fun readsBatteryAndInvalidatesOnlyOnChange() {
        // The statics outlive single tests, and chargingState starts at -1 so that the first run
        // counts as a change.
        BatteryBarService.batteryLevel = 0
        BatteryBarService.chargingState = -1
        val task = BatteryTask(Robolectric.buildService(BatteryBarService::class.java).get(), app)
        val sa = shadowOf(app)
        // Clears earlier broadcasts before running, so the result holds only what this run sent.
        fun run(l: Int, s: Int): List<Intent> {
            app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(EXTRA_LEVEL, l).putExtra(EXTRA_STATUS, s))
            sa.clearBroadcastIntents()
            task.run()
            return sa.broadcastIntents.toList()
        }
        fun text() = shadowOf(app.getSystemService(NotificationManager::class.java))
            .getNotification(R.string.foreground_service_notification_id).extras.getCharSequence(EXTRA_TEXT).toString()
        fun inv(l: List<Intent>) = l.single().run {
            assertEquals("jp.co.gartalio.batterybarwidget.ACTION_INVALIDATE", action)
            assertEquals(BatteryBarWidgetProvider::class.java.name, component!!.className)
        }
        inv(run(57, BATTERY_STATUS_DISCHARGING))
        assertEquals(57, BatteryBarService.batteryLevel)
        assertEquals("Battery 57%", text())
        inv(run(57, BATTERY_STATUS_CHARGING))
        assertEquals(1, BatteryBarService.chargingState)
        // FULL at the same level sends nothing, so it maps to the same charging state, 1, as
        // CHARGING.
        assertTrue(run(57, BATTERY_STATUS_FULL).isEmpty())
        inv(run(58, BATTERY_STATUS_CHARGING))
        assertEquals("Battery 58%", text())
        // NOT_CHARGING maps to 0, which differs from 1, so it invalidates.
        inv(run(58, BATTERY_STATUS_NOT_CHARGING))
        assertEquals(0, BatteryBarService.chargingState)
    }

    @Test fun installsProviderOnlyOnce() {
        val h = ProviderHolder().apply { pending = "x" }
        val p = Provider { 1 }
        BatteryTask(h, p).run()
        assertSame(p, h.provider)
        assertNull(h.pending)
        // A second install throws and leaves the first provider in place.
        val e = assertThrows(IllegalStateException::class.java) { BatteryTask(h, Provider { 2 }).run() }
        assertEquals("provide() can be called only once.", e.message)
        assertSame(p, h.provider)
    }
}
