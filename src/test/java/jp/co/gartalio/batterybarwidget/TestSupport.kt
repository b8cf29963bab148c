/*
 * Helpers for Robolectric tests that play the host's side of Android: the application, its default
 * preferences, the battery-optimization exemption and the main looper. startMain sets the policy
 * flag and the exemption before it builds ActivityMain, then drains the main looper so that work
 * the activity posted during setup has run before the test looks.
 */
package jp.co.gartalio.batterybarwidget

import android.app.Application
import android.content.SharedPreferences
import android.os.Looper
import android.os.PowerManager
import androidx.preference.PreferenceManager
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The host's part of Android that the tests play: the app, its preferences, the exemption, the looper. */
val app: Application get() = RuntimeEnvironment.getApplication()

fun prefs(): SharedPreferences = PreferenceManager.getDefaultSharedPreferences(app)

fun grantExemption(granted: Boolean = true) =
    shadowOf(app.getSystemService(PowerManager::class.java)!!).setIgnoringBatteryOptimizations(app.packageName, granted)

fun acceptPolicy() = prefs().edit().putBoolean(app.getString(R.string.key_is_privacy_policy_accepted), true).commit()

fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** Starts ActivityMain past both gates, as a returning user meets it. */
fun startMain(): ActivityMain {
    acceptPolicy()
    grantExemption()
    return Robolectric.buildActivity(ActivityMain::class.java).setup().get().also { idle() }
}
