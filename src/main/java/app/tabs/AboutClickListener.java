/*
 * Handles taps on the About tab's two buttons, picking the action by the kind fixed at
 * construction. Kind 0 opens the privacy policy dialog and stores it in the owning fragment, so
 * repeated taps cannot stack dialogs. Any other kind asks the launcher to pin the battery bar
 * widget and passes a broadcast PendingIntent that AboutFragment's receiver turns into a toast.
 */
package app.tabs;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;

import app.settings.PrivacyPolicyDialogFragment;

import jp.co.gartalio.batterybarwidget.BatteryBarWidgetProvider;
import jp.co.gartalio.batterybarwidget.R;

public final class AboutClickListener implements View.OnClickListener {

    public final AboutFragment owner;
    public final int kind;

    public AboutClickListener(final AboutFragment fragment, final int kind) {
        this.kind = kind;
        owner = fragment;
    }

    @Override
    public final void onClick(final View view) {
        switch (kind) {
            case 0:
                AboutFragment aboutFragment = owner;
                // A non-null field means a dialog is already open. DialogDismissListener clears
                // the field when the close button is pressed, which allows a new dialog.
                if (aboutFragment.privacyDialog == null) {
                    PrivacyPolicyDialogFragment dialog = new PrivacyPolicyDialogFragment();
                    aboutFragment.privacyDialog = dialog;
                    Bundle args = new Bundle();
                    args.putString("fileName", aboutFragment.getString(R.string.privacy_file_name));
                    args.putString("positiveButtonLabel", aboutFragment.getString(R.string.button_close));
                    dialog.setArguments(args);
                    // The close button's listener nulls privacyDialog on this fragment, closing
                    // the open/closed cycle guarded above.
                    dialog.positiveListener = new DialogDismissListener(aboutFragment);
                    dialog.show(aboutFragment.requireActivity().getSupportFragmentManager(), "PrivacyPolicyDialog");
                }
                break;
            default:
                Fragment fragment = owner;
                Intent intent = new Intent(AboutFragment.ACTION_ADD_SENT);
                // The launcher sends this broadcast once the widget is placed. Its action must
                // match the filter AboutFragment registers, or no toast appears.
                PendingIntent pending = PendingIntent.getBroadcast(fragment.getContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                AppWidgetManager.getInstance(fragment.requireContext()).requestPinAppWidget(new ComponentName(fragment.requireContext(), BatteryBarWidgetProvider.class), null, pending);
        }
    }

}
