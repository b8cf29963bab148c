/*
 * Shares one banner AdView across activities; null means none exists.
 */
package app.alarm

import com.google.android.gms.ads.AdView

/**
 * Holds the banner, which outlives the activity that made it; ActivityMain.onDestroy clears it.
 */
object AdState {
    var adView: AdView? = null
}
