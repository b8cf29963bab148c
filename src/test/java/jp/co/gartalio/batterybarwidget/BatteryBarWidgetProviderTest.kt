/*
 * Robolectric checks of BatteryBarWidgetProvider. Without the exemption, the widget is a text that
 * opens ActivityMain. With it, the widget shows the track and the bar drawn from
 * BatteryBarService's static level and charging fields and the saved settings. Lifecycle
 * broadcasts start the service, schedule the alarm and redraw. Disabling stops the service and
 * cancels the alarm, and ACTION_ALARM_FIRED acts only while a widget exists.
 */
package jp.co.gartalio.batterybarwidget

import android.app.AlarmManager
import android.app.PendingIntent
import android.appwidget.AppWidgetManager.*
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.tabs.BarBitmaps
import jp.co.gartalio.batterybarwidget.service.BatteryBarService
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * Prefix of the app's own broadcast actions.
 */
private const val P = "jp.co.gartalio.batterybarwidget."

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class BatteryBarWidgetProviderTest {
    private val sa get() = shadowOf(app)
    private val am get() = shadowOf(app.getSystemService(AlarmManager::class.java))
    private val wm get() = shadowOf(getInstance(app))
    private val svc = BatteryBarService::class.java.name

    /**
     * Idling lets the provider handle the update for the new widget before the view is read.
     */
    private fun place() = wm.createWidget(BatteryBarWidgetProvider::class.java, R.layout.widget_root_view).also { idle() }
    private fun send(a: String) {
        app.sendBroadcast(Intent(a).setClass(app, BatteryBarWidgetProvider::class.java)); idle()
    }
    private fun img(id: Int, v: Int) = (wm.getViewFor(id).findViewById<ImageView>(v).drawable as BitmapDrawable).bitmap
    private fun col(c: Int) = ContextCompat.getColor(app, c)
    /**
     * Both images must equal bitmaps drawn afresh with the same arguments. The defaults are water,
     * 240 dp and the default colours.
     */
    private fun shows(id: Int, level: Int, ch: Boolean = false, skin: String = "water", w: Int = 240,
                      s: Int = col(R.color.startColorDefault), e: Int = col(R.color.endColorDefault)) =
        img(id, R.id.background).sameAs(BarBitmaps.backgroundBitmap(app, w)) &&
            img(id, R.id.bar).sameAs(BarBitmaps.barBitmap(app, skin, level, ch, w, s, e))

    /**
     * Every test starts from a reading of 50 % with charging state 0.
     */
    @Before fun reading() { BatteryBarService.batteryLevel = 50; BatteryBarService.chargingState = 0 }

    @Test fun withoutExemptionTapOpensMain() {
        grantExemption(false)
        val v = wm.getViewFor(place()) as ViewGroup
        assertTrue(v.getChildAt(0) is TextView)
        v.performClick(); idle()
        val i = sa.nextStartedActivity
        assertEquals(ActivityMain::class.java.name, i.component!!.className)
        // The tap starts ActivityMain in a new task, as it comes from outside an activity.
        assertTrue(i.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
    }

    @Test fun drawsSavedSettingsChargingOnState1() {
        grantExemption(); BatteryBarService.chargingState = 1
        prefs().edit().putInt(app.getString(R.string.key_start_color), Color.RED)
            .putInt(app.getString(R.string.key_end_color), Color.BLUE)
            .putInt(app.getString(R.string.key_width), 100)
            .putString(app.getString(R.string.key_skin), "jagged").commit()
        // Charging state 1 draws the charging stripes.
        assertTrue(shows(place(), 50, true, "jagged", 100, Color.RED, Color.BLUE))
    }

    @Test fun defaultsWhenUnsavedAndKeepsPictureWithoutReading() {
        grantExemption(); BatteryBarService.chargingState = 2
        val id = place()
        assertTrue(shows(id, 50))
        // A level of 0, and then a charging state of -1, each leave the picture drawn at 50 in
        // place.
        BatteryBarService.batteryLevel = 0; send(P + "ACTION_INVALIDATE")
        BatteryBarService.batteryLevel = 70; BatteryBarService.chargingState = -1; send(P + "ACTION_INVALIDATE")
        assertTrue(shows(id, 50))
    }

    @Test fun lifecycleActionsLaunchScheduleAndRedraw() {
        grantExemption(); val id = place()
        for (a in listOf(ACTION_APPWIDGET_ENABLED, ACTION_APPWIDGET_UPDATE, ACTION_APPWIDGET_OPTIONS_CHANGED)) {
            // Clearing the preferences drops the stored alarm time, so each action must schedule a
            // new alarm.
            sa.clearStartedServices(); prefs().edit().clear().commit()
            // Each read of nextScheduledAlarm removes it, so this loop empties the queue.
            while (am.nextScheduledAlarm != null) {}
            // The level rises each round so a redraw can be told from the old picture.
            BatteryBarService.batteryLevel++; send(a)
            assertEquals(svc, sa.nextStartedService.component!!.className)
            assertNotNull(am.nextScheduledAlarm)
            assertTrue(shows(id, BatteryBarService.batteryLevel))
        }
        val r = object : BroadcastReceiver() { override fun onReceive(c: Context, i: Intent) {} }
        val lbm = LocalBroadcastManager.getInstance(app)
        // While a local receiver listens for ACTION_SERVICE_PING, an update starts no service.
        lbm.registerReceiver(r, IntentFilter(P + "ACTION_SERVICE_PING"))
        send(ACTION_APPWIDGET_UPDATE); lbm.unregisterReceiver(r)
        assertNull(sa.nextStartedService)
    }

    @Test fun disabledStopsServiceCancelsAlarmNoRedraw() {
        grantExemption(); val id = place()
        BatteryBarService.batteryLevel = 90; send(ACTION_APPWIDGET_DISABLED)
        assertEquals(svc, sa.nextStoppedService.component!!.className)
        assertTrue(am.scheduledAlarms.isEmpty())
        // With FLAG_NO_CREATE the lookup returns null, so the alarm's PendingIntent no longer
        // exists.
        assertNull(PendingIntent.getBroadcast(app, 0, Intent(P + "ACTION_ALARM_FIRED").setClass(app, BatteryBarWidgetProvider::class.java),
            PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_NO_CREATE))
        // Disabling does not redraw, so the bar still shows 50 although the level is now 90.
        assertTrue(shows(id, 50))
    }

    @Test fun alarmFiredRelaunchesAndReschedulesOnlyWithWidget() {
        grantExemption(); send(P + "ACTION_ALARM_FIRED")
        // With no widget placed, the fired alarm starts nothing and schedules nothing.
        assertNull(sa.nextStartedService); assertTrue(am.scheduledAlarms.isEmpty())
        // Clears the start and the alarm left by placing the widget.
        place(); sa.clearStartedServices(); am.nextScheduledAlarm
        val t = System.currentTimeMillis() + 900000
        send(P + "ACTION_ALARM_FIRED")
        assertEquals(svc, sa.nextStartedService.component!!.className)
        // t is taken before the broadcast and the upper bound after it, so the new alarm lies
        // fifteen minutes past the moment it was scheduled.
        assertTrue(am.scheduledAlarms.single().triggerAtTime in t..System.currentTimeMillis() + 900000)
    }

    @Test fun invalidateRedrawsWithNewReading() {
        grantExemption(); val id = place()
        BatteryBarService.batteryLevel = 80; BatteryBarService.chargingState = 1; send(P + "ACTION_INVALIDATE")
        assertTrue(shows(id, 80, true))
    }

    @Test fun hasWidgetsTellsWhetherPlaced() {
        assertFalse(BatteryBarWidgetProvider.hasWidgets(app)); place()
        assertTrue(BatteryBarWidgetProvider.hasWidgets(app))
    }
}
