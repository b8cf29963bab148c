package jp.co.gartalio.batterybarwidget.ui.activity

import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent

import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.fragment.app.FragmentTransaction
import androidx.fragment.app.commit

import base.BaseActivity

import holder.ReferenceHolder

import fragment.BackPressHandler
import fragment.FragmentBase
import fragment.HomeFragment

import jp.co.gartalio.batterybarwidget.R

class ActivityMain : BaseActivity() {

    lateinit var backPressHandler: BackPressHandler
    lateinit var activityLauncher: ActivityResultLauncher<Intent>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // The launcher must be registered here, before the activity reaches STARTED.
        activityLauncher = registerForActivityResult(c.c_2(), ::onActivityResult)

        val fragment = HomeFragment()
        // After recreation the fragment manager restores the fragment itself, so adding it again
        // would stack a duplicate.
        if (savedInstanceState == null) {
            supportFragmentManager.commit {
                add(
                    R.id.container,
                    fragment,
                    HomeFragment::class.java.simpleName
                )
                setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                // The entry name is the class's simple name, which dispatchKeyEvent compares
                // against to spot the home screen and finish instead of popping.
                addToBackStack(HomeFragment::class.java.simpleName)
            }
        }
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (event.keyCode == KeyEvent.KEYCODE_BACK) {
            // Back arrives as a down event and an up event, so acting only on up handles each
            // press once.
            if (event.action == KeyEvent.ACTION_UP) {
                val countBackStackEntry = supportFragmentManager.backStackEntryCount
                val tagCurrentFragment = if (0 < countBackStackEntry)
                    supportFragmentManager.getBackStackEntryAt(countBackStackEntry - 1).name else null

                tagCurrentFragment?.let { tagFragment ->
                    val currentFragment = supportFragmentManager.findFragmentByTag(tagFragment) as FragmentBase
                }
                val backStackCount = supportFragmentManager.backStackEntryCount
                val currentTag = if (0 < backStackCount) {
                    supportFragmentManager.getBackStackEntryAt(backStackCount - 1).name
                } else null

                // Back on the home screen closes the activity
                if (currentTag == HomeFragment::class.java.simpleName) {
                    finish()
                    return true
                }
                // With an empty back stack, default key handling runs.
                if (0 < supportFragmentManager.backStackEntryCount) {
                    supportFragmentManager.popBackStack()
                    return true
                }
            }
        }
        return super.dispatchKeyEvent(event)
    }

    override fun onDestroy() {
        ReferenceHolder.value = null
        super.onDestroy()
    }

    private fun onActivityResult(result: ActivityResult) {
    }

    companion object {
        const val ZERO_VALUE = 0
    }
}
