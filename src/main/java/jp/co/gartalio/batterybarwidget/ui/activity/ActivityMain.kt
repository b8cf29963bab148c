/*
 * Hosts the tab screen and turns the back key into fragment back-stack navigation. On first
 * creation, onCreate adds MainTabsFragment to the container and the back stack, named by its class
 * simple name. When the back key is released, dispatchKeyEvent finishes the activity if that
 * fragment is on top, and otherwise pops one entry. onDestroy clears the ad view in AdState.
 */
package jp.co.gartalio.batterybarwidget.ui.activity

import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent

import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult
import androidx.fragment.app.FragmentTransaction
import androidx.fragment.app.commit

import app.alarm.AdState
import app.tabs.BaseActivity
import app.tabs.BaseFragment
import app.tabs.MainTabsFragment

import jp.co.gartalio.batterybarwidget.R

class ActivityMain : BaseActivity() {

    lateinit var activityLauncher: ActivityResultLauncher<Intent>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        activityLauncher = registerForActivityResult(StartActivityForResult(), ::onActivityResult)

        val fragment = MainTabsFragment()
        // A recreated activity gets its fragments restored by the manager, so adding again here
        // would stack a second copy.
        if (savedInstanceState == null) {
            supportFragmentManager.commit {
                add(
                    R.id.container,
                    fragment,
                    MainTabsFragment::class.java.simpleName
                )
                setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                // The entry name must match the tag, because dispatchKeyEvent compares the top
                // entry's name to it.
                addToBackStack(MainTabsFragment::class.java.simpleName)
            }
        }
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (event.keyCode == KeyEvent.KEYCODE_BACK) {
            // Only the release is handled, so one press acts once; the down event falls through to
            // super.
            if (event.action == KeyEvent.ACTION_UP) {
                val countBackStackEntry = supportFragmentManager.backStackEntryCount
                val tagCurrentFragment = if (0 < countBackStackEntry)
                    supportFragmentManager.getBackStackEntryAt(countBackStackEntry - 1).name else null

                tagCurrentFragment?.let { tagFragment ->
                    val currentFragment = supportFragmentManager.findFragmentByTag(tagFragment) as BaseFragment
                }
                val backStackCount = supportFragmentManager.backStackEntryCount
                val currentTag = if (0 < backStackCount) {
                    supportFragmentManager.getBackStackEntryAt(backStackCount - 1).name
                } else null

                // Back on the home screen closes the activity
                if (currentTag == MainTabsFragment::class.java.simpleName) {
                    finish()
                    return true
                }
                // For example, with entries [MainTabsFragment, X], X is on top, so one pop returns
                // to the tabs.
                if (0 < supportFragmentManager.backStackEntryCount) {
                    supportFragmentManager.popBackStack()
                    return true
                }
            }
        }
        return super.dispatchKeyEvent(event)
    }

    override fun onDestroy() {
        // Drops the ad view held in AdState so it keeps no reference once this activity is
        // destroyed.
        AdState.adView = null
        super.onDestroy()
    }

    private fun onActivityResult(result: ActivityResult) {
    }

    companion object {
        const val ZERO_VALUE = 0
    }
}
