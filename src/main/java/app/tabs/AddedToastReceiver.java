/*
 * Shows a custom toast with the "added" message when the widget-pinned broadcast arrives.
 * AboutFragment registers it only while its view exists.
 */
package app.tabs;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import jp.co.gartalio.batterybarwidget.R;

public final class AddedToastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, final Intent intent) {
        @SuppressLint("InflateParams") View layout = View.inflate(context, R.layout.view_custom_toast, null);
        ((TextView) layout.findViewById(R.id.text_toast)).setText(R.string.message_added);
        final Toast toast = new Toast(context);
        toast.setView(layout);
        // Raises the toast 100 dp from the bottom, converted to pixels and rounded. A density of
        // 2.0 gives (int) 200.5 = 200 px, and 1.5 gives (int) 150.5 = 150 px.
        toast.setGravity(Gravity.BOTTOM, 0, (int) (100 * context.getResources().getDisplayMetrics().density + 0.5));
        toast.show();
    }

}
