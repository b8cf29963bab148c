/*
 * Base for the app's activities. On creation it keeps the screen on, requests content transitions
 * and no title, hides the action bar, and registers a receiver that finishes the activity on
 * ACTION_CLOSE_SYSTEM_DIALOGS. onDestroy unregisters that receiver and clears the keep-screen-on
 * flag. getTopFragmentTag reports the name of the newest back-stack entry.
 */
package app.tabs;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.transition.Fade;
import android.transition.TransitionSet;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

public abstract class BaseActivity extends AppCompatActivity {

    public CloseDialogReceiver closeReceiver;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Window features must be requested before content is set, so subclasses must set their
        // content only after calling this method.
        requestWindowFeature(Window.FEATURE_CONTENT_TRANSITIONS);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Hide the action bar
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
        // Finish this activity when system dialogs are closed
        closeReceiver = new CloseDialogReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        this.registerReceiver(closeReceiver, filter);
        Fade fadeOut = new Fade();
        fadeOut.setDuration(100);
        fadeOut.setStartDelay(100);
        TransitionSet fadeInOut = new TransitionSet();
        fadeInOut.addTransition(fadeOut);
        Fade fadeIn = new Fade();
        fadeIn.setDuration(100);
        TransitionSet fadeInIn = new TransitionSet();
        fadeInIn.addTransition(fadeIn);

    }

    /**
     * Returns the name given to the newest back-stack entry, or null when the stack is empty. It
     * also returns null when that entry was added without a name.
     */
    public final String getTopFragmentTag() {
        String tag = null;
        int count = getSupportFragmentManager().getBackStackEntryCount();
        if (count > 0) {
            FragmentManager.BackStackEntry entry = getSupportFragmentManager().getBackStackEntryAt(count - 1);
            tag = entry.getName();
        }
        return tag;
    }

    @Override
    public void onDestroy() {
        // The null check and the reset keep a second onDestroy pass from unregistering the
        // receiver twice.
        if (this.closeReceiver != null) {
            this.unregisterReceiver(this.closeReceiver);
            this.closeReceiver = null;
        }
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onDestroy();
    }

    /**
     * An inner class, so it can finish the enclosing activity instance that registered it.
     */
    public final class CloseDialogReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            BaseActivity.this.finish();
        }
    }

}
