/*
 * Drives a home-screen battery bar widget: broadcasts are routed in onReceive, and most of them
 * start BatteryBarService and schedule the next alarm, then post a WidgetUpdateRunnable to the
 * main thread. onUpdate draws each widget from the battery level and charging state held in
 * BatteryBarService's companion object, and from colour, width and skin preferences. It shows a
 * "please tap" layout while battery optimizations are not ignored. Tapping either layout sends
 * ACTION_TAPPED back to this provider, which opens ActivityMain. When the last widget is removed,
 * the service is stopped and the alarm broadcast is cancelled.
 */
package jp.co.gartalio.batterybarwidget

import app.alarm.AlarmScheduler
import android.app.AlarmManager
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.widget.RemoteViews
import androidx.core.content.ContextCompat
import androidx.preference.PreferenceManager
import jp.co.gartalio.batterybarwidget.service.BatteryBarService
import app.tabs.BarBitmaps
import app.tabs.WidgetUpdateRunnable

class BatteryBarWidgetProvider : AppWidgetProvider() {
    companion object {
        /**
         * Points a view's clicks at an ACTION_TAPPED broadcast to this provider. Callers pass the
         * widget id as requestCode, so each widget gets its own PendingIntent even though the
         * intents are equal.
         */
        private fun setTapPendingIntent(
            context: Context,
            requestCode: Int,
            views: RemoteViews,
            viewId: Int
        ) {
            val intent = Intent("jp.co.gartalio.batterybarwidget.ACTION_TAPPED").apply {
                setClass(context, BatteryBarWidgetProvider::class.java)
            }
            // FLAG_UPDATE_CURRENT reuses an existing matching PendingIntent for this request code
            // instead of creating a duplicate.
            val pendingIntent = PendingIntent.getBroadcast(
                context, requestCode, intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
            views.setOnClickPendingIntent(viewId, pendingIntent)
        }

        /**
         * True when at least one instance of this widget is placed on any host; an empty id array
         * means none remain.
         */
        fun hasWidgets(context: Context): Boolean {
            val thisWidget = ComponentName(context, BatteryBarWidgetProvider::class.java)
            val manager = AppWidgetManager.getInstance(context)
            val ids = manager.getAppWidgetIds(thisWidget)
            val exists = ids.isNotEmpty()
            return exists
        }

        /**
         * Below Android 12 (S) this returns true without asking PowerManager, so on older devices
         * the service is always launched and the normal bar is drawn.
         */
        fun isIgnoringBatteryOptimizations(context: Context): Boolean {
            val isIgnoringBatteryOptimizations: Boolean
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                val pm = context.getSystemService(PowerManager::class.java)
                isIgnoringBatteryOptimizations = pm.isIgnoringBatteryOptimizations(context.packageName)
            } else {
                isIgnoringBatteryOptimizations = true
            }
            return isIgnoringBatteryOptimizations
        }
    }

    override fun onReceive(context: Context, intent: Intent) {
        // AppWidgetProvider.onReceive turns the standard widget actions into onUpdate, onEnabled
        // and similar callbacks, so onUpdate has already run for an update before the branches
        // below.
        super.onReceive(context, intent)
        // A broadcast with no action is handled like a widget update here, but the super call
        // above sees no action.
        val action = intent.action ?: AppWidgetManager.ACTION_APPWIDGET_UPDATE
        when (action) {
            "android.appwidget.action.APPWIDGET_UPDATE_OPTIONS" -> {
                if (isIgnoringBatteryOptimizations(context)) {
                    BatteryBarService.launchService(context)
                    AlarmScheduler.scheduleNextAlarm(context)
                }
            }
            "android.appwidget.action.APPWIDGET_ENABLED" -> {
                if (isIgnoringBatteryOptimizations(context)) {
                    BatteryBarService.launchService(context)
                    AlarmScheduler.scheduleNextAlarm(context)
                }
            }
            "android.appwidget.action.APPWIDGET_DISABLED" -> {
                // Clean-up runs when the last widget is removed: the service is stopped first,
                // then pending alarm broadcasts are cleared.
                context.stopService(Intent(context, BatteryBarService::class.java))

                // This builds a PendingIntent with the same action, target class and request code
                // 0 as an alarm intent would have. PendingIntents match on those, so the cancel
                // calls below reach an existing one whatever its flags.
                val i = Intent("jp.co.gartalio.batterybarwidget.ACTION_ALARM_FIRED").apply {
                    setClass(context, BatteryBarWidgetProvider::class.java)
                }
                val pendingIntent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    PendingIntent.getBroadcast(
                        context, 0, i,
                        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
                    )
                } else {
                    PendingIntent.getBroadcast(
                        context, 0, i, PendingIntent.FLAG_UPDATE_CURRENT
                    )
                }
                pendingIntent.cancel()
                val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
                am.cancel(pendingIntent)
                // The return skips the refresh post at the end, since no widgets are left to draw.
                return
            }
            AppWidgetManager.ACTION_APPWIDGET_UPDATE -> {
                if (isIgnoringBatteryOptimizations(context)) {
                    BatteryBarService.launchService(context)
                    AlarmScheduler.scheduleNextAlarm(context)
                }
            }
            "jp.co.gartalio.batterybarwidget.ACTION_TAPPED" -> {
                // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from a
                // receiver, not from an activity.
                val i = Intent(context, ActivityMain::class.java).apply {
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK
                }
                context.startActivity(i)
                return
            }
            "jp.co.gartalio.batterybarwidget.ACTION_INVALIDATE" -> {}
            "jp.co.gartalio.batterybarwidget.ACTION_ALARM_FIRED" -> {
                // An alarm that fires after every widget is gone does nothing, and no new alarm is
                // scheduled, so the chain stops.
                if (!hasWidgets(context)) {
                    return
                }
                BatteryBarService.launchService(context)
                // Cancelling before scheduling means only one pending alarm is left after each
                // firing.
                AlarmScheduler.cancelAlarm(context)
                AlarmScheduler.scheduleNextAlarm(context)
            }
        }
        // Posted to the main looper rather than run inline. It is reached by the update, enabled,
        // options, invalidate and alarm branches, and by unknown actions, but not by tap, disable
        // or the early alarm return.
        Handler(Looper.getMainLooper()).post(WidgetUpdateRunnable(context, this))
    }

    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray
    ) {
        super.onUpdate(context, appWidgetManager, appWidgetIds)

        // Without the optimization exemption, every widget gets the tap layout, so a tap opens
        // ActivityMain. The battery bar is not drawn.
        if (!isIgnoringBatteryOptimizations(context)) {
            for (widgetId in appWidgetIds) {
                val views =
                    RemoteViews(context.packageName, R.layout.widget_please_tap_view)
                setTapPendingIntent(context, widgetId, views, R.id.root)
                appWidgetManager.updateAppWidget(widgetId, views)
            }
            return
        }

        // A level of 0 and a chargingState of -1 are the service's "not yet read" values. While
        // either holds, widgets keep their previous content.
        if (BatteryBarService.batteryLevel == 0) {
            return
        }
        if (BatteryBarService.chargingState == -1) {
            return
        }
        for (widgetId in appWidgetIds) {
            val batteryLevel = BatteryBarService.batteryLevel
            val isCharging = BatteryBarService.chargingState == 1
            // Preferences are read again for each widget. Missing keys fall back to the colour
            // resources, a width of 240 and the "water" skin.
            val startColor = PreferenceManager.getDefaultSharedPreferences(context).getInt(
                context.getString(R.string.key_start_color),
                ContextCompat.getColor(context, R.color.startColorDefault)
            )
            val endColor = PreferenceManager.getDefaultSharedPreferences(context).getInt(
                context.getString(R.string.key_end_color),
                ContextCompat.getColor(context, R.color.endColorDefault)
            )
            val widgetWidth = PreferenceManager.getDefaultSharedPreferences(context)
                .getInt(context.getString(R.string.key_width), 240)
            val barSkin = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(context.getString(R.string.key_skin), "water")!!
            val views = RemoteViews(context.packageName, R.layout.widget_root_view)
            val imageViews = RemoteViews(context.packageName, R.layout.widget_image_view)

            imageViews.setImageViewBitmap(
                R.id.background,
                BarBitmaps.backgroundBitmap(context, widgetWidth)
            )
            imageViews.setImageViewBitmap(
                R.id.bar,
                BarBitmaps.barBitmap(
                    context,
                    barSkin,
                    batteryLevel,
                    isCharging,
                    widgetWidth,
                    startColor,
                    endColor
                )
            )

            views.addView(R.id.root, null)
            views.addView(R.id.root, imageViews)

            // This is set again on each refresh because updateAppWidget replaces the whole
            // RemoteViews, including click handlers.
            setTapPendingIntent(context, widgetId, views, R.id.root)
            appWidgetManager.updateAppWidget(widgetId, views)
        }
    }
}
