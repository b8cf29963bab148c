package jp.co.gartalio.batterybarwidget

import android.os.Looper
import android.os.PowerManager
import org.robolectric.RuntimeEnvironment
import app.settings.PrivacyPolicyDialogFragment
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SmokeTest {
    @Test
    fun starts() {
        val c = RuntimeEnvironment.getApplication()
        shadowOf(c.getSystemService(PowerManager::class.java)!!).setIgnoringBatteryOptimizations(c.packageName, true)
        androidx.preference.PreferenceManager.getDefaultSharedPreferences(c).edit().putBoolean(c.getString(R.string.key_is_privacy_policy_accepted), true).commit()
        val a = Robolectric.buildActivity(ActivityMain::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        assertNotNull(a.supportFragmentManager.findFragmentByTag("MainTabsFragment"))
        println("tags=" + a.supportFragmentManager.fragments.map { it.tag })
        println("ad=" + app.alarm.AdState.adView?.adSize)
    }
}
