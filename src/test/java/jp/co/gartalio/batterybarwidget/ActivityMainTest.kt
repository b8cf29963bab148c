/*
 * Robolectric checks of ActivityMain's start sequence. First comes a privacy gate: a dialog that
 * cannot be cancelled, where deny finishes the activity and accept stores a flag. Next comes a
 * battery gate, which asks for the exemption through startActivityForResult. Only then is
 * MainTabsFragment added to the container and back stack, the service started, the alarm scheduled
 * and one shared banner attached. Further tests cover banner sizes, back handling, keep-screen-on,
 * closing on ACTION_CLOSE_SYSTEM_DIALOGS and the second, unexported ActivityMain.
 */
package jp.co.gartalio.batterybarwidget

import android.app.Activity
import android.app.AlarmManager
import android.app.AlertDialog
import android.content.ComponentName
import android.content.DialogInterface
import android.content.Intent
import android.provider.Settings
import android.text.Html
import android.view.KeyEvent
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.TextView
import androidx.viewpager2.widget.ViewPager2
import app.alarm.AdState
import app.settings.PrivacyPolicyDialogFragment
import app.tabs.AboutFragment
import app.tabs.SettingsFragment
import com.google.android.material.tabs.TabLayout
import jp.co.gartalio.batterybarwidget.service.BatteryBarService
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import jp.co.gartalio.batterybarwidget.ui.activity.ActivityMain as OtherActivityMain

@RunWith(RobolectricTestRunner::class)
class ActivityMainTest {

    @Before
    fun noBanner() {
        // AdState keeps a banner across activities, so one left by an earlier test would be
        // reused.
        AdState.adView = null
    }

    private fun privacyDialog(a: ActivityMain) =
        (a.supportFragmentManager.findFragmentByTag("PrivacyPolicyDialog") as PrivacyPolicyDialogFragment?)?.dialog as AlertDialog?

    private fun back(a: Activity, action: Int = KeyEvent.ACTION_UP) = a.dispatchKeyEvent(KeyEvent(action, KeyEvent.KEYCODE_BACK))

    @Test
    fun privacyGateComesFirstAndAcceptGoesOn() {
        val a = Robolectric.buildActivity(ActivityMain::class.java).setup().get()
        idle()
        val dialog = privacyDialog(a)!!
        val policy = app.assets.open(app.getString(R.string.privacy_file_name)).reader().readText()
        // The dialog shows the privacy asset file rendered as compact HTML.
        assertEquals(Html.fromHtml(policy, Html.FROM_HTML_MODE_COMPACT).toString(), dialog.findViewById<TextView>(R.id.text).text.toString())
        assertEquals(app.getString(R.string.button_deny), dialog.getButton(DialogInterface.BUTTON_NEGATIVE).text)
        assertFalse(a.supportFragmentManager.findFragmentByTag("PrivacyPolicyDialog")!!.let { (it as PrivacyPolicyDialogFragment).isCancelable })
        // Nothing is started while the policy is still unanswered.
        assertNull(shadowOf(a).nextStartedActivity)

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertTrue(prefs().getBoolean(app.getString(R.string.key_is_privacy_policy_accepted), false))
        // Accepting moves on to the next gate, which is started for a result.
        assertNotNull(shadowOf(a).nextStartedActivityForResult)
        // A second launch after accepting shows no dialog, because the flag persists in the
        // preferences.
        assertNull(privacyDialog(Robolectric.buildActivity(ActivityMain::class.java).setup().get().also { idle() }))
    }

    @Test
    fun denyClosesTheActivity() {
        val a = Robolectric.buildActivity(ActivityMain::class.java).setup().get()
        idle()
        privacyDialog(a)!!.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        idle()
        assertTrue(a.isFinishing)
        assertFalse(prefs().getBoolean(app.getString(R.string.key_is_privacy_policy_accepted), false))
    }

    @Test
    fun batteryGateAsksForTheExemptionThenShowsTheMainScreen() {
        acceptPolicy()
        grantExemption(false)
        val a = Robolectric.buildActivity(ActivityMain::class.java).setup().get()
        idle()
        val request = shadowOf(a).nextStartedActivityForResult
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, request.intent.action)
        assertEquals("package:" + a.packageName, request.intent.dataString)
        // The tabs stay hidden until the exemption request returns.
        assertNull(a.supportFragmentManager.findFragmentByTag("MainTabsFragment"))

        // The exemption is granted before the result arrives, so the check after it passes.
        grantExemption()
        shadowOf(a).receiveResult(request.intent, Activity.RESULT_OK, null)
        idle()
        assertNotNull(a.supportFragmentManager.findFragmentByTag("MainTabsFragment"))
    }

    @Test
    @Config(qualifiers = "w411dp-h891dp")
    fun mainScreenShowsTabsStartsTheServiceAndOneBanner() {
        val controller = Robolectric.buildActivity(ActivityMain::class.java)
        acceptPolicy()
        grantExemption()
        val a = controller.setup().get()
        idle()
        val fm = a.supportFragmentManager
        assertEquals(R.id.container, fm.findFragmentByTag("MainTabsFragment")!!.id)
        // The top back stack entry is named after MainTabsFragment.
        assertEquals("MainTabsFragment", fm.getBackStackEntryAt(fm.backStackEntryCount - 1).name)
        val pager = a.findViewById<ViewPager2>(R.id.pager)
        val tabs = a.findViewById<TabLayout>(R.id.tab)
        assertEquals(2, pager.adapter!!.itemCount)
        assertEquals(R.drawable.ic_baseline_battery_std_24, shadowOf(tabs.getTabAt(0)!!.icon).createdFromResId)
        assertEquals(R.drawable.ic_baseline_settings_24, shadowOf(tabs.getTabAt(1)!!.icon).createdFromResId)
        assertTrue(fm.findFragmentByTag("f0") is AboutFragment)
        tabs.getTabAt(1)!!.select()
        idle()
        assertEquals(1, pager.currentItem)
        assertTrue(fm.findFragmentByTag("f1") is SettingsFragment)

        assertEquals(BatteryBarService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        assertNotNull(shadowOf(app.getSystemService(AlarmManager::class.java)).nextScheduledAlarm)

        val banner = AdState.adView!!
        assertSame(a.findViewById<FrameLayout>(R.id.ad_view), banner.parent)
        // A 411 dp wide screen gets a 411 by 64 banner.
        assertEquals("411x64", "${banner.adSize.width}x${banner.adSize.height}")
        assertEquals("ca-app-pub-0000000000000000/0000000000", banner.adUnitId)
        // A second activity reuses the one banner in AdState and leaves its own ad_view container
        // empty.
        val second = Robolectric.buildActivity(ActivityMain::class.java).setup().get()
        assertSame(banner, AdState.adView)
        assertEquals(0, second.findViewById<FrameLayout>(R.id.ad_view).childCount)
        controller.destroy()
        // Destroying the activity that made the banner clears AdState.
        assertNull(AdState.adView)
    }

    @Test
    fun bannerHeightFollowsWidthWithinItsCaps() {
        acceptPolicy()
        grantExemption()
        // Each pair gives screen qualifiers and the expected banner width by height. The width
        // follows the screen, while the height varies from 50 to 90; the 400 dp and 300 dp tall
        // screens get 60 and 50.
        for ((qualifiers, size) in listOf(
            "w1000dp-h891dp" to "1000x90", "w800dp-h400dp" to "800x60", "w640dp-h891dp" to "640x81",
            "w600dp-h891dp" to "600x77", "w450dp-h891dp" to "450x68", "w300dp-h300dp" to "300x50")) {
            // Cleared each round so every screen builds its own banner instead of reusing the last
            // one.
            AdState.adView = null
            RuntimeEnvironment.setQualifiers(qualifiers)
            Robolectric.buildActivity(ActivityMain::class.java).setup()
            val adSize = AdState.adView!!.adSize
            assertEquals(qualifiers, size, "${adSize.width}x${adSize.height}")
        }
    }

    @Test
    fun backClosesOnTheMainTabsAndPopsElsewhere() {
        val a = startMain()
        // A key down alone does not finish the activity.
        back(a, KeyEvent.ACTION_DOWN)
        assertFalse(a.isFinishing)
        a.supportFragmentManager.beginTransaction().add(R.id.container, AboutFragment(), "About").addToBackStack("About").commit()
        idle()
        back(a)
        idle()
        // Back on key up pops the added About entry and leaves MainTabsFragment as the only entry.
        assertEquals(1, a.supportFragmentManager.backStackEntryCount)
        assertFalse(a.isFinishing)
        back(a)
        // With only the main tabs left, back finishes the activity.
        assertTrue(a.isFinishing)
    }

    @Test
    fun keepsTheScreenOnAndClosesWithTheSystemDialogs() {
        val a = startMain()
        assertNotEquals(0, a.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        app.sendBroadcast(Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS))
        idle()
        assertTrue(a.isFinishing)
    }

    @Test
    fun otherVersionActivityShowsTheTabsOnceAndBackClosesIt() {
        val pm = app.packageManager
        // The second ActivityMain is not exported, and the launcher lists only the main one.
        assertFalse(pm.getActivityInfo(ComponentName(app, OtherActivityMain::class.java), 0).exported)
        val launchers = pm.queryIntentActivities(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName), 0)
        assertEquals(listOf(ActivityMain::class.java.name), launchers.map { it.activityInfo.name })

        val controller = Robolectric.buildActivity(OtherActivityMain::class.java).setup()
        idle()
        // Recreating must not add the tabs a second time, so the back stack still holds one entry.
        controller.recreate()
        idle()
        val a = controller.get()
        assertEquals(R.id.container, a.supportFragmentManager.findFragmentByTag("MainTabsFragment")!!.id)
        assertEquals(1, a.supportFragmentManager.backStackEntryCount)
        back(a)
        assertTrue(a.isFinishing)
    }
}
