/*
 * Accept handler for the privacy policy dialog. It records acceptance in the default shared
 * preferences, writing only when the flag is not already true, and then shows the main activity's
 * startup screen.
 */
package app.tabs;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import app.settings.PrivacyPolicyDialogFragment;

import jp.co.gartalio.batterybarwidget.ActivityMain;
import jp.co.gartalio.batterybarwidget.R;

public final class PrivacyAcceptListener implements DialogInterface.OnClickListener {

    public final PrivacyPolicyDialogFragment dialog;
    public final ActivityMain activity;

    public PrivacyAcceptListener(final PrivacyPolicyDialogFragment d, final ActivityMain a) {
        dialog = d;
        activity = a;
    }

    @Override
    public final void onClick(final DialogInterface dialog, final int which) {
        Context context = this.dialog.getContext();
        // The context is null once the dialog is detached. In that case acceptance is not saved,
        // but the startup screen is still shown.
        if (context != null) {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
            if (!pref.getBoolean(context.getString(R.string.key_is_privacy_policy_accepted), false)) {
                SharedPreferences.Editor edit = pref.edit();
                edit.putBoolean(context.getString(R.string.key_is_privacy_policy_accepted), true);
                edit.apply();
            }
        }
        // Runs whether or not the flag was written.
        activity.showStartupScreen();
    }
}
