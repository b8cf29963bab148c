/*
 * Hosts the app's main screen, putting everything behind a privacy policy dialog and then a
 * battery-optimization exemption request. Once both pass, it adds the tab fragment, starts the
 * battery service and alarm, and sets up a banner ad. Accepting the dialog and the result of the
 * settings screen go to listener and callback objects that hold this activity. The back key closes
 * the activity from the tab screen and otherwise pops the fragment back stack. The banner lives in
 * AdState across activity instances and is cleared in onDestroy.
 */
package jp.co.gartalio.batterybarwidget

import android.content.Intent
import android.content.res.Resources
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.provider.Settings
import android.util.DisplayMetrics
import android.view.KeyEvent
import android.view.View
import android.widget.FrameLayout
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult
import androidx.fragment.app.FragmentTransaction
import androidx.preference.PreferenceManager
import app.alarm.AdState
import app.alarm.AlarmScheduler
import app.settings.PrivacyPolicyDialogFragment
import app.tabs.BaseActivity
import app.tabs.DialogDismissListener
import app.tabs.BaseFragment
import app.tabs.MainCallbacks
import app.tabs.MainTabsFragment
import app.tabs.PrivacyAcceptListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.MobileAds
import jp.co.gartalio.batterybarwidget.service.BatteryBarService

class ActivityMain : BaseActivity() {

    companion object{
        const val FLAG_NONE = 0
    }

    /**
     * It is registered in onCreate, before the activity starts, as the Activity Result API
     * requires, and its results go to MainCallbacks.
     */
    lateinit var mIgnoreBatteryResult : ActivityResultLauncher<Intent>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        mIgnoreBatteryResult = registerForActivityResult(
            StartActivityForResult(), MainCallbacks(this)
        )
        showStartupScreen()
    }

    override fun dispatchKeyEvent(event: KeyEvent?): Boolean {
        // Only the release of the back key is intercepted; the key press and every other key go to
        // the default dispatch.
        if (event != null && event.keyCode == KeyEvent.KEYCODE_BACK) {
            if (event.action == KeyEvent.ACTION_UP) {
                var handled = false
                val fragment =
                    topFragmentTag?.let {
                        supportFragmentManager.findFragmentByTag(it) as BaseFragment
                    }
                // On the tab screen, back finishes the activity instead of popping, because
                // popping would remove the tab fragment that was added with addToBackStack.
                if (topFragmentTag == MainTabsFragment::class.java.simpleName) {
                    finish()
                    handled = true
                    return handled
                }
                else {
                    if (supportFragmentManager.backStackEntryCount > 0) {
                        supportFragmentManager.popBackStack()
                        handled = true
                    }
                }

                // Elsewhere, with an empty back stack, the event falls through to the default
                // handling.
                return if (handled)
                    true else
                    super.dispatchKeyEvent(event)
            } else {
                return super.dispatchKeyEvent(event)
            }
        } else {
            return super.dispatchKeyEvent(event)
        }
    }

    override fun onDestroy() {
        // Clearing the shared banner reference lets the next showStartupScreen build a new AdView
        // and attach it to its own container.
        AdState.adView = null
        super.onDestroy()
    }

    fun showStartupScreen() {
        // The dialog is shown until the accepted flag in the default shared preferences is true.
        // The method returns right after showing it, so the rest runs only on a later call.
        val isPrivacyPolicyAccepted = PreferenceManager.getDefaultSharedPreferences(
            this).getBoolean(
                getString(R.string.key_is_privacy_policy_accepted),false)
        if (!isPrivacyPolicyAccepted){
            val privacyPolicyDialog = PrivacyPolicyDialogFragment()
            val arguments = Bundle()
            arguments.putString("fileName", getString(R.string.privacy_file_name))
            arguments.putString("positiveButtonLabel", getString(R.string.button_accept))
            arguments.putString("negativeButtonLabel",getString(R.string.button_deny))
            privacyPolicyDialog.arguments = arguments
            privacyPolicyDialog.positiveListener =
                PrivacyAcceptListener(
                    privacyPolicyDialog,this
                )
            privacyPolicyDialog.negativeListener =
                DialogDismissListener(
                    this
                )
            privacyPolicyDialog.show(supportFragmentManager,"PrivacyPolicyDialog")
            return
        }
        var intent: Intent? = null
        val powerManager: PowerManager = getSystemService(PowerManager::class.java)
        // Without the exemption, the system settings request for this package is launched and the
        // method stops; MainCallbacks receives the result.
        if (!powerManager.isIgnoringBatteryOptimizations(packageName)) {
            intent = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)
            intent.data = Uri.parse("package:"+packageName)
        }

        if (intent != null) {
            mIgnoreBatteryResult.launch(intent)
            return
        }

        val fragment = MainTabsFragment()
        val fragmentManager = supportFragmentManager
        val transaction = fragmentManager.beginTransaction()
        // add operation
        transaction.add(R.id.container, fragment, MainTabsFragment::class.java.simpleName)
        // fragment open transition
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
        val backStackName = MainTabsFragment::class.java.simpleName
        transaction.addToBackStack(backStackName)
        transaction.commit()
        // The service and alarm start only when BatteryBarWidgetProvider also reports the
        // exemption.
        val isIgnoringBatteryOptimizations =
            BatteryBarWidgetProvider.isIgnoringBatteryOptimizations(this)
        if (isIgnoringBatteryOptimizations) {
            BatteryBarService.launchService(this)
            AlarmScheduler.scheduleNextAlarm(this)
        }
        val adContainer = findViewById<View>(R.id.ad_view) as FrameLayout

        // The banner is built once and reused while AdState holds it, so a later call with an
        // existing adView adds nothing to this container.
        if (AdState.adView == null) {
            val context = this.baseContext
            val appContext = context.applicationContext

            // Mobile Ads SDK initialization, done once per process
            MobileAds.initialize(appContext)

            val adWidthPixels: Float = adContainer.width.toFloat()
            val widthPixels: Int
            val outMetrics: DisplayMetrics
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                widthPixels = resources.displayMetrics.widthPixels
                outMetrics = resources.displayMetrics
            } else {
                val display = windowManager.defaultDisplay
                outMetrics = DisplayMetrics()
                @Suppress("DEPRECATION")
                display.getMetrics(outMetrics)
                widthPixels = outMetrics.widthPixels
            }

            val density = outMetrics.density
            // fall back to the screen width while the container is not laid out yet
            val adWidth = ((if (adWidthPixels == 0f) widthPixels.toFloat() else adWidthPixels) / density).toInt()

            val appResources: Resources? = (applicationContext ?: this).resources
            var screenHeight = -1
            if (appResources != null) {
                val screenMetrics = appResources.displayMetrics
                if (screenMetrics != null && appResources.configuration != null) {
                    // This gives the screen height in dp. It stays -1 when the resources, metrics
                    // or configuration are missing, and the ad size is then INVALID.
                    screenHeight = Math.round(screenMetrics.heightPixels / screenMetrics.density)
                }
            }
            // adaptive banner height derived from the ad width and the screen height
            val adSize: AdSize
            if (screenHeight == -1) {
                adSize = AdSize.INVALID
            } else {
                // The height is capped at 90 dp or 15% of the screen height, whichever is smaller,
                // and floored at 50. For example, adWidth 411 takes the last branch,
                // round(411/320*50) = 64; with screenHeight 780, maxHeight = min(90, 117) = 90, so
                // the size is 411 x 64.
                val maxHeight = Math.min(90, Math.round(screenHeight * 0.15f))
                val height = if (adWidth > 655) {
                    Math.round(adWidth / 728.0f * 90.0f)
                } else if (adWidth > 632) {
                    81
                } else if (adWidth > 526) {
                    Math.round(adWidth / 468.0f * 60.0f)
                } else if (adWidth > 432) {
                    68
                } else {
                    Math.round(adWidth / 320.0f * 50.0f)
                }
                adSize = AdSize(adWidth, Math.max(Math.min(height, maxHeight), 50))
            }

            // The AdView is created from the base context, and its size and unit id are set before
            // it is attached and asked to load.
            AdState.adView = AdView(context)
            AdState.adView!!.setAdSize(adSize)
            AdState.adView!!.setAdUnitId("ca-app-pub-0000000000000000/0000000000")

            adContainer.addView(AdState.adView)
            val adRequest = AdRequest.Builder().build()
            AdState.adView!!.loadAd(adRequest)


        }

    }

}
