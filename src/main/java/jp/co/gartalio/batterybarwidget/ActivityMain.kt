package jp.co.gartalio.batterybarwidget

import android.content.Intent
import android.content.res.Resources
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.os.RemoteException
import android.provider.Settings
import android.util.DisplayMetrics
import android.view.KeyEvent
import android.view.View
import android.widget.FrameLayout
import app.alarm.AdState
import app.alarm.AlarmScheduler
import app.settings.PrivacyPolicyDialogFragment
import app.tabs.BaseActivity
import app.tabs.DialogDismissListener
import app.tabs.IgnoreBatteryResultCallback
import app.tabs.MainTabsFragment
import app.tabs.PrivacyAcceptListener
import c.c_2
import com.google.android.gms.internal.ads.h0_2
import e2.d_2
import e2.e_2
import e2.g_2
import h3.cp
import h3.dc0
import h3.ol
import h3.u30
import h3.ww
import h3.xo
import h3.yw
import jp.co.gartalio.batterybarwidget.service.BatteryBarService
import l2.r0_2
import java.util.Objects

class ActivityMain : BaseActivity() {

    companion object{
        const val FLAG_NONE = 0
    }

    /**
     * Launcher for the battery-optimization exemption request. It is assigned in onCreate before
     * showStartupScreen can use it.
     */
    lateinit var mIgnoreBatteryResult : androidx.activity.result.c_2<Intent>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // The key comes from an incrementing counter, so each registration is distinct.
        mIgnoreBatteryResult = w.c(
            "activity_rq#${v.getAndIncrement()}", this,
            c_2(), IgnoreBatteryResultCallback(this)
        )
        showStartupScreen()
    }

    /**
     * Back is handled on key-up only. On the main tabs screen it finishes the activity. Elsewhere
     * it pops the back stack if that is non-empty, and otherwise falls through to the default.
     */
    override fun dispatchKeyEvent(event: KeyEvent?): Boolean {
        if (event != null && event.keyCode == KeyEvent.KEYCODE_BACK) {
            if (event.action == KeyEvent.ACTION_UP) {
                var handled = false
                val fragment =
                    topFragmentTag?.let {
                        o().I(it) as FragmentBase
                    }
                if (topFragmentTag == MainTabsFragment::class.java.simpleName) {
                    finish()
                    handled = true
                    return handled
                }
                else {
                    if (o().J() > 0) {
                        o().W()
                        handled = true
                    }
                }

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
        // AdState.adView outlives the activity; clearing it lets the next creation build a new
        // view for its own container.
        AdState.adView = null
        super.onDestroy()
    }

    /**
     * Gates run in order: privacy policy acceptance, then the battery-optimization exemption, then
     * the main screen. Each unmet gate shows its prompt and returns.
     */
    fun showStartupScreen() {
        val isPrivacyPolicyAccepted = y0.a_2.a(
            this).getBoolean(
                getString(R.string.key_is_privacy_policy_accepted),false)
        if (!isPrivacyPolicyAccepted){
            val privacyPolicyDialog = PrivacyPolicyDialogFragment()
            val arguments = Bundle()
            arguments.putString("fileName", getString(R.string.privacy_file_name))
            arguments.putString("positiveButtonLabel", getString(R.string.button_accept))
            arguments.putString("negativeButtonLabel",getString(R.string.button_deny))
            privacyPolicyDialog.d0(arguments)
            privacyPolicyDialog.positiveListener =
                PrivacyAcceptListener(
                    privacyPolicyDialog,this
                )
            privacyPolicyDialog.negativeListener =
                DialogDismissListener(
                    this
                )
            privacyPolicyDialog.l0(o(),"PrivacyPolicyDialog")
            return
        }
        var intent: Intent? = null
        val powerManager: PowerManager = getSystemService(PowerManager::class.java)
        if (!powerManager.isIgnoringBatteryOptimizations(packageName)) {
            intent = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)
            // The request action needs a package: URI naming this app.
            intent.data = Uri.parse("package:"+packageName)
        }

        if (intent != null) {
            mIgnoreBatteryResult.a(intent, null)
            return
        }

        val fragment = MainTabsFragment()
        val fragmentManager = o()
        val transaction = androidx.fragment.app.a_2(fragmentManager)
        // add operation
        transaction.h(R.id.container, fragment, MainTabsFragment::class.java.simpleName, 1)
        // fragment open transition
        transaction.f = 4097
        val backStackName = MainTabsFragment::class.java.simpleName
        // Throws if this transaction does not allow back-stack entries.
        if (!transaction.h) {
            throw IllegalStateException("This FragmentTransaction is not allowed to be added to the back stack.")
        }
        transaction.g = true
        transaction.i = backStackName
        transaction.f()
        val isIgnoringBatteryOptimizations =
            BatteryBarWidgetProvider.isIgnoringBatteryOptimizations2(this)
        // The service and alarm start only when this app is exempt from battery optimizations.
        if (isIgnoringBatteryOptimizations) {
            BatteryBarService.launchService(this)
            AlarmScheduler.scheduleNextAlarm(this)
        }
        val adContainer = findViewById<View>(R.id.ad_view) as FrameLayout

        // Runs only while AdState.adView is null. An existing view is not added to this container.
        if (AdState.adView == null) {
            val context = this.baseContext
            val appContext = context.applicationContext

            // Mobile Ads SDK initialization, done once per process
            val settingManager = h0_2.a()
            synchronized(settingManager.b) {
                // The d flag is set before any work and stays set if RemoteException is caught, so
                // initialization is attempted at most once.
                if (!settingManager.d && !settingManager.e) {
                    settingManager.d = true
                    if (appContext == null) {
                        throw IllegalArgumentException("Context cannot be null.")
                    }
                    try {
                        if (ww.b == null) {
                            ww.b = ww()
                        }
                        ww.b.a(appContext, null)
                        settingManager.c(appContext)
                        settingManager.c.G0(yw())
                        settingManager.c.i()
                        settingManager.c.f1(null, f3.b_2<Any?>(null))
                        Objects.requireNonNull(settingManager.f)
                        Objects.requireNonNull(settingManager.f)
                        cp.c(appContext)
                        val initializationFlag: xo<Boolean> = cp.n3
                        if (!ol.d.c.a(initializationFlag) && !settingManager.b().endsWith("0")) {
                            r0_2.g("Google Mobile Ads SDK initialization functionality unavailable for this session. Ad requests can be made at any time.")
                            settingManager.g = dc0(settingManager)
                        }
                    } catch (e: RemoteException) {
                        r0_2.k("MobileAdsSettingManager initialization failed", e)
                    }
                }
            }

            val adWidthPixels: Float = adContainer.width.toFloat()
            val widthPixels: Int
            val outMetrics: DisplayMetrics
            // API 30 and later reads resources.displayMetrics; older releases use the deprecated
            // Display.getMetrics.
            if (Build.VERSION.SDK_INT >= 30) {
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

            val presetSize = e_2.i
            val mainHandler = u30.b
            val appResources: Resources? = (applicationContext ?: this).resources
            var screenHeight = -1
            if (appResources != null) {
                val screenMetrics = appResources.displayMetrics
                if (screenMetrics != null && appResources.configuration != null) {
                    // Screen height is in dp, for example 2340 px at density 2.625 gives 891.
                    screenHeight = Math.round(screenMetrics.heightPixels / screenMetrics.density)
                }
            }
            // adaptive banner height derived from the ad width and the screen height
            val adSize: e_2
            if (screenHeight == -1) {
                adSize = e_2.q
            } else {
                // Height is capped at 15% of screen height and at 90, with 50 as the floor. Width
                // 411 gives round(411 / 320 × 50) = 64, and the cap is min(90, 134) = 90, so the
                // height is 64.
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
                adSize = e_2(adWidth, Math.max(Math.min(height, maxHeight), 50))
            }
            adSize.d_4 = true

            AdState.adView = g_2(context)
            AdState.adView!!.setAdSize(adSize)
            AdState.adView!!.setAdUnitId("ca-app-pub-0000000000000000/0000000000")

            adContainer.addView(AdState.adView)
            val adRequest = d_2(d_2.a_2())
            AdState.adView!!.a(adRequest)


        }

    }

}
