/*
 * Runs a foreground service that polls the battery through a BatteryTask every second on a
 * single-thread scheduler. Its companion fields batteryLevel and chargingState are shared, static
 * state that the widget provider reads when drawing. launchService first sends a local ping; a
 * running instance has registered a receiver for it in onCreate, so a delivered ping means no new
 * start is needed. onStartCommand shows the foreground notification, resets batteryLevel and
 * replaces any earlier worker. onDestroy stops the worker and unregisters the ping receiver.
 */
package jp.co.gartalio.batterybarwidget.service

import android.app.ForegroundServiceStartNotAllowedException
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.firebase.analytics.FirebaseAnalytics
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import jp.co.gartalio.batterybarwidget.R
import notification.BatteryTask

class BatteryBarService() : Service() {

    companion object {
        private const val ACTION_FOREGROUND_SERVICE_START_NOT =
            "error_foreground_service_start_not"

        /**
         * 0 means "not read yet": the provider's onUpdate draws nothing while it holds.
         * onStartCommand resets it on every start.
         */
        var batteryLevel = 0

        // -1: unknown, 1: charging
        var chargingState = -1

        fun launchService(context: Context) {
            // a running service answers the ping through its registered receiver
            val isAlreadyExist =
                Intent("jp.co.gartalio.batterybarwidget.ACTION_SERVICE_PING").let {
                    LocalBroadcastManager.getInstance(context).sendBroadcast(it)
                }
            if (isAlreadyExist) {
                return
            }

            val serviceIntent = Intent(context, BatteryBarService::class.java)
            // From Android 12 a background app may be refused a foreground start. The exception is
            // swallowed and logged as an analytics event, so the broadcast that called this does
            // not crash. From Android 8 (O), startForegroundService is used; older versions use a
            // plain startService.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                try {
                    context.startForegroundService(serviceIntent)
                } catch (e: ForegroundServiceStartNotAllowedException) {
                    FirebaseAnalytics.getInstance(context).logEvent(
                        ACTION_FOREGROUND_SERVICE_START_NOT,
                        Bundle()
                    )
                }
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(serviceIntent)
            } else {
                context.startService(serviceIntent)
            }
        }
    }

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    override fun onCreate() {
        super.onCreate()

        // Registered before any start command runs, so launchService's ping finds this instance as
        // soon as it exists.
        context.localBroadcastManager.registerReceiver(
            pingReceiver,
            IntentFilter("jp.co.gartalio.batterybarwidget.ACTION_SERVICE_PING")
        )

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationManager =
                getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // The channel is created only if missing. It must exist under the same "channel_id"
            // used by the notification builder before startForeground runs on Android 8 and later.
            notificationManager.getNotificationChannel("channel_id") ?: run {
                val id = "channel_id"
                val name = getString(R.string.foreground_channel_name)
                notificationManager.createNotificationChannel(
                    NotificationChannel(
                        id, name, NotificationManager.IMPORTANCE_HIGH
                    )
                )
            }
        }
    }

    override fun onDestroy() {
        stopWorker()
        stopForeground(true)
        stopSelf()

        context.localBroadcastManager.unregisterReceiver(pingReceiver)
        super.onDestroy()
    }

    private val context get() = this

    private fun Context.getForegroundNotificationBuilder(): NotificationCompat.Builder {
        val foregroundText =
            getString(R.string.foreground_content_text_preparing)
        return NotificationCompat.Builder(this, "channel_id")
            .apply {
                setSmallIcon(R.drawable.icon_channel)
                setContentText(foregroundText)
                setPriority(NotificationCompat.PRIORITY_LOW)
                setOnlyAlertOnce(true)
                setCategory(
                    NotificationCompat.CATEGORY_STATUS
                )
                setVisibility(NotificationCompat.VISIBILITY_SECRET)
            }
    }

    private var executor: ScheduledExecutorService? = null
    private var workerFuture: Future<*>? = null
    private var workerTask: Runnable? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val notificationCompatBuilder = context.getForegroundNotificationBuilder()
        val notification = notificationCompatBuilder.build()
        // This runs on every start command, which meets the rule that a service started with
        // startForegroundService must call startForeground soon after.
        startForeground(R.string.foreground_service_notification_id, notification)
        batteryLevel = 0
        workerTask = BatteryTask(this, context)
        //stopWorker
        executor?.let { stopWorker() }
        executor = Executors.newScheduledThreadPool(1).apply {
            // The first run is after 1 second, then 1 second after each run finishes. A slow task
            // therefore stretches the interval rather than overlapping.
            workerFuture = scheduleWithFixedDelay(
                workerTask!!,
                1L,
                1L,
                TimeUnit.SECONDS
            )
        }
        // START_STICKY asks the system to recreate the service after it is killed, with a null
        // intent, which onStartCommand ignores.
        return START_STICKY
    }

    private fun stopWorker() {
        // shutdown stops any new runs from starting, and cancel(true) interrupts a run in
        // progress. Both are null-checked, so calling this again is harmless.
        executor?.apply {
            shutdown()
            executor = null
        }
        workerFuture?.apply {
            cancel(true)
            workerFuture = null
        }
    }

    private val localBroadcastManager by lazy { LocalBroadcastManager.getInstance(this) }

    /**
     * The receiver needs no body: registering it is what makes the ping in launchService report a
     * running service.
     */
    private val pingReceiver =
        object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
            }
        }
}
