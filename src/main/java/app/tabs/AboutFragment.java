/*
 * Shows the About tab: it fills the version label from the package's version name and wires the
 * privacy and add-widget buttons to AboutClickListener kinds 0 and 1. The add-widget button is set
 * up only on Android O and later when the launcher supports pinning. In that case a receiver for
 * ACTION_ADD_SENT is registered so the pin callback shows a toast. The receiver lives with the
 * view: it is registered in onViewCreated and released in onDestroyView.
 */
package app.tabs;

import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.settings.ConfirmDialogFragment;

import jp.co.gartalio.batterybarwidget.R;

import java.util.Arrays;
import java.util.Locale;

public final class AboutFragment extends BaseFragment {

    public static final int placeholder = 0;
    /**
     * Action of the pin-success broadcast. AboutClickListener puts it in the PendingIntent and the
     * receiver here filters on it, so both must use this one constant.
     */
    static final String ACTION_ADD_SENT = "jp.co.gartalio.batterybarwidget.ACTION_ADD_CALLBACK";

    /**
     * Non-null only while registered, which is what lets onDestroyView know whether to unregister.
     */
    public BroadcastReceiver pinReceiver;
    /**
     * Holds the open privacy dialog. AboutClickListener sets it and DialogDismissListener clears
     * it, and a non-null value blocks a second dialog.
     */
    public ConfirmDialogFragment privacyDialog;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_inner_about, container, false);
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        TextView version = (TextView) view.findViewById(R.id.version);
        Locale loc = Locale.getDefault();
        String format = getString(R.string.label_version);
        Object[] args = new Object[1];
        // Stays empty when the package lookup fails, so the label is still formatted.
        String versionName = "";
        Context context = requireContext();
        PackageManager manager = context.getPackageManager();
        try {
            PackageInfo packageInfo = manager.getPackageInfo(context.getPackageName(), 0);
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // the version label then shows an empty name
        }
        args[0] = versionName;
        // The version name fills the single argument of the label_version format, using the
        // default locale.
        String text = String.format(loc, format, Arrays.copyOf(args, 1));
        version.setText(text);
        View button = view.findViewById(R.id.button_privacy_policy);
        ((TextView)button).setOnClickListener(new AboutClickListener(this, 0));
        button = view.findViewById(R.id.button_add_widget);
        TextView addWidget = (TextView)button;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            boolean supported = false;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                AppWidgetManager widgetManager = AppWidgetManager.getInstance(getContext());
                // The launcher may not support pinning even on O and later, and then the button is
                // left untouched.
                supported = widgetManager.isRequestPinAppWidgetSupported();
            }
            if (supported) {
                pinReceiver = new AddedToastReceiver();
                IntentFilter intentFilter = new IntentFilter();
                intentFilter.addAction(AboutFragment.ACTION_ADD_SENT);
                requireContext().registerReceiver(pinReceiver, intentFilter);
                // Visibility is set only here, so without pinning support the button keeps
                // whatever visibility its layout gives it.
                addWidget.setVisibility(View.VISIBLE);
                addWidget.setOnClickListener(new AboutClickListener(this, 1));
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The receiver registered with the view goes with it, so a new view registers the only one.
        if (pinReceiver != null) {
            requireContext().unregisterReceiver(pinReceiver);
            pinReceiver = null;
        }
    }

}
