/*
 * Handles the Settings tab's save button (kind 0) and taps on the workspace (any other kind).
 * Saving writes the fragment's current start colour, end colour, width and skin to the default
 * shared preferences. It then sends a widget update broadcast if any widgets exist and shows a
 * "saved" toast. The other kind opens the skin picker, one at a time, seeded with the current
 * skin. The fragment then receives the choice through onSkinPicked.
 */
package app.tabs;

import android.annotation.SuppressLint;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.preference.PreferenceManager;

import app.settings.SkinDialogFragment;

import jp.co.gartalio.batterybarwidget.BatteryBarWidgetProvider;
import jp.co.gartalio.batterybarwidget.R;

public final class SettingsClickListener implements View.OnClickListener {

    public final SettingsFragment owner;
    public final int kind;

    public SettingsClickListener(final SettingsFragment fragment, final int kind) {
        this.kind = kind;
        owner = fragment;
    }

    @Override
    public final void onClick(final View view) {
        switch (kind) {
            case 0:
                SettingsFragment fragment = owner;
                SharedPreferences preferences;
                SharedPreferences.Editor editor;
                // The fragment's edits live only in its fields until this click. Each value is
                // written with its own editor and apply call.
                preferences = PreferenceManager.getDefaultSharedPreferences(fragment.requireContext());
                editor = preferences.edit();
                editor.putInt(fragment.requireContext().getString(R.string.key_start_color), fragment.startColor);
                editor.apply();
                preferences = PreferenceManager.getDefaultSharedPreferences(fragment.requireContext());
                editor = preferences.edit();
                editor.putInt(fragment.requireContext().getString(R.string.key_end_color), fragment.endColor);
                editor.apply();
                preferences = PreferenceManager.getDefaultSharedPreferences(fragment.requireContext());
                editor = preferences.edit();
                editor.putInt(fragment.requireContext().getString(R.string.key_width), fragment.width);
                editor.apply();
                preferences = PreferenceManager.getDefaultSharedPreferences(fragment.requireContext());
                editor = preferences.edit();
                String skinCode = fragment.skin;
                editor.putString(fragment.requireContext().getString(R.string.key_skin), skinCode);
                editor.apply();
                // The update broadcast is skipped when no battery bar widget is placed.
                if (BatteryBarWidgetProvider.Companion.hasWidgets(fragment.requireContext())) {
                    Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                    // The explicit class makes the update broadcast go only to this app's widget
                    // provider.
                    intent.setClass(fragment.requireContext(), BatteryBarWidgetProvider.class);
                    fragment.requireContext().sendBroadcast(intent);
                }
                Context context1 = fragment.requireContext();
                @SuppressLint("InflateParams") View layout = View.inflate(context1, R.layout.view_custom_toast, null);
                ((TextView)layout.findViewById(R.id.text_toast)).setText(R.string.message_saved);
                Toast toast = new Toast(context1);
                toast.setView(layout);
                // Uses the same offset as AddedToastReceiver: 100 dp in pixels, rounded, so
                // density 3.0 gives 300 px.
                toast.setGravity(Gravity.BOTTOM, 0, (int) (100 * context1.getResources().getDisplayMetrics().density + 0.5));
                toast.show();
                break;
            default:
                SettingsFragment owningFragment = owner;
                // Only one picker can be open at a time. skinDialog is cleared by onSkinPicked
                // after a choice, or by DialogDismissListener when the button is pressed.
                if (owningFragment.skinDialog == null) {
                    SkinDialogFragment dialog = new SkinDialogFragment();
                    owningFragment.skinDialog = dialog;
                    Bundle args = new Bundle();
                    args.putString("skinCode", owningFragment.skin);
                    // The dialog's positive button is labelled "cancel". It only clears skinDialog
                    // through DialogDismissListener and leaves the skin unchanged.
                    args.putString("positiveButtonLabel", owningFragment.getString(android.R.string.cancel));
                    dialog.setArguments(args);
                    dialog.positiveListener = new DialogDismissListener(owningFragment);
                    // A pick is reported to the fragment's onSkinPicked.
                    dialog.listener = owningFragment;
                    dialog.show(owningFragment.requireActivity().getSupportFragmentManager(), "SkinSelectDialog");
                }
        }
    }

}
