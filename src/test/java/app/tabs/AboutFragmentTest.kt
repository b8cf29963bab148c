/*
 * Robolectric checks of the About tab, found as fragment f0 once startMain has passed the start
 * gates. They cover the version label and the privacy button opening a single dialog that can
 * close and reopen. They also check that the add-widget button appears only when pinning is
 * supported, pins a widget and toasts on the callback, and that a late callback shows nothing.
 */
package app.tabs

import android.app.AlertDialog
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Intent
import android.view.Gravity
import android.view.View
import android.widget.TextView
import app.alarm.AdState
import app.settings.PrivacyPolicyDialogFragment
import jp.co.gartalio.batterybarwidget.*
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AboutFragmentTest {
    val wm get() = AppWidgetManager.getInstance(app)

    /**
     * AdState outlives every activity, so a banner left by an earlier test would otherwise be
     * reused here.
     */
    @Before fun reset() { AdState.adView = null }

    fun about(pin: Boolean = false): AboutFragment {
        // Pin support must be set before startMain builds the fragment; with it off, the add
        // button is GONE.
        shadowOf(wm).setRequestPinAppWidgetSupported(pin)
        return startMain().supportFragmentManager.findFragmentByTag("f0") as AboutFragment
    }

    fun <T : View> AboutFragment.v(id: Int) = requireView().findViewById<T>(id)

    @Test fun showsVersion() {
        val name = app.packageManager.getPackageInfo(app.packageName, 0).versionName!!
        assertEquals(app.getString(R.string.label_version, name), about().v<TextView>(R.id.version).text.toString())
    }

    @Test fun privacyDialogOpensOnceAndCloses() {
        val f = about()
        val fm = f.parentFragmentManager
        val b = f.v<View>(R.id.button_privacy_policy)
        fun tap() { b.performClick(); idle() }
        // Two quick taps must still leave a single dialog fragment.
        tap(); tap()
        assertEquals(1, fm.fragments.count { it is PrivacyPolicyDialogFragment })
        val d = fm.findFragmentByTag("PrivacyPolicyDialog") as PrivacyPolicyDialogFragment
        val close = (d.dialog as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE)
        assertEquals(app.getString(R.string.button_close), close.text)
        close.performClick(); idle()
        assertNull(fm.findFragmentByTag("PrivacyPolicyDialog"))
        tap()
        assertNotNull(fm.findFragmentByTag("PrivacyPolicyDialog"))
    }

    @Test fun pinsWidgetAndToastsOnCallback() {
        val b = about(true).v<View>(R.id.button_add_widget)
        assertEquals(View.VISIBLE, b.visibility)
        b.performClick(); idle()
        assertEquals(1, wm.getAppWidgetIds(ComponentName(app, BatteryBarWidgetProvider::class.java)).size)
        val t = ShadowToast.getLatestToast()
        assertEquals(app.getString(R.string.message_added), (t.view as TextView).text.toString())
        assertEquals(Gravity.BOTTOM, t.gravity)
        // The toast sits 100 dp above the bottom, rounded to pixels. At density 2 that is (200 +
        // 0.5).toInt() = 200.
        assertEquals((100 * app.resources.displayMetrics.density + 0.5).toInt(), t.yOffset)
    }

    @Test fun pinCallbackAfterDestroyShowsNoToast() {
        shadowOf(wm).setRequestPinAppWidgetSupported(true)
        acceptPolicy(); grantExemption()
        // The activity runs its full life to destroyed before the ACTION_ADD_SENT broadcast
        // arrives, so there is no screen left to toast on.
        Robolectric.buildActivity(ActivityMain::class.java).setup().pause().stop().destroy()
        app.sendBroadcast(Intent(AboutFragment.ACTION_ADD_SENT)); idle()
        assertEquals(0, ShadowToast.shownToastCount())
    }

    @Test fun addButtonHiddenWithoutPinning() {
        assertEquals(View.GONE, about().v<View>(R.id.button_add_widget).visibility)
    }
}
