/*
 * Refreshes every placed battery bar widget. It looks up all widget ids for the provider's
 * component in this package and passes them, with the stored context and manager, to the given
 * provider instance's onUpdate.
 */
package app.tabs;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;

import jp.co.gartalio.batterybarwidget.BatteryBarWidgetProvider;

public final class WidgetUpdateRunnable implements Runnable {

    public final Context context;
    public final BatteryBarWidgetProvider provider;

    public WidgetUpdateRunnable(final Context c, final BatteryBarWidgetProvider p) {
        context = c;
        provider = p;
    }

    @Override
    public final void run() {
        Context context = this.context;
        BatteryBarWidgetProvider widgetProvider = this.provider;
        ComponentName provider = new ComponentName(context.getPackageName(), BatteryBarWidgetProvider.class.getName());
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        // The id array may be empty when no widget is placed, and onUpdate is still called with
        // it.
        int[] ids = manager.getAppWidgetIds(provider);
        widgetProvider.onUpdate(context, manager, ids);
    }

}
