/*
 * Runs one of two jobs, chosen by which constructor built the task; kind tells run how to cast
 * target and context. The holder job installs a provider into a ProviderHolder once, taking out
 * its pending value under the holder's lock. The battery job reads the sticky battery broadcast
 * and compares the level and charging state with the values stored on BatteryBarService. On a
 * change it broadcasts an invalidate to the widget provider, and it reposts the low-priority
 * status notification when the level moved.
 */
package notification

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import androidx.core.app.NotificationCompat
import com.google.firebase.inject.Provider
import jp.co.gartalio.batterybarwidget.BatteryBarWidgetProvider
import jp.co.gartalio.batterybarwidget.R
import jp.co.gartalio.batterybarwidget.service.BatteryBarService
import java.util.Objects

/**
 * Runnable selected by kind. Kind 0 installs a provider into a ProviderHolder, and kind 1 reads the
 * battery state and pushes changes to the widget and notification.
 */
class BatteryTask private constructor(
    val kind: Int,
    val target: Any,
    val context: Any
) : Runnable{

    constructor(holder: ProviderHolder, provider: Provider<*>) : this(0, holder, provider)

    constructor(service: BatteryBarService, context: Context) : this(1, service, context)

    override fun run() {
        when (kind){
            0 -> {
                val holder = target as ProviderHolder
                val provider = context as Provider<*>
                // Only a holder whose provider is still EMPTY_PROVIDER may take a provider, so a
                // second call throws.
                if (holder.provider !== ProviderHolder.EMPTY_PROVIDER) {
                    throw IllegalStateException("provide() can be called only once.")
                }
                // Pending is swapped out and the provider swapped in within one block synchronized
                // on the holder, so code locking the same holder sees both changes together.
                val previous = synchronized(holder) {
                    val pending = holder.pending
                    holder.pending = null
                    holder.provider = provider
                    pending
                }
                Objects.requireNonNull(previous)
            }
            1 -> {
                val service = target as BatteryBarService
                val context = this.context as Context
                val filter = IntentFilter(Intent.ACTION_BATTERY_CHANGED)
                // Registering a null receiver for ACTION_BATTERY_CHANGED returns the last sticky
                // battery intent without subscribing; the !! throws if there is none.
                val batteryStatus = context.registerReceiver(null, filter)!!
                // Both extras default to -1 when missing, and a missing status maps to 0 below.
                val level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
                val status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1)
                // 1 while charging or full, else 0
                val chargeStatus = when (status){
                    BatteryManager.BATTERY_STATUS_CHARGING -> 1
                    BatteryManager.BATTERY_STATUS_FULL -> 1
                    BatteryManager.BATTERY_STATUS_UNKNOWN -> 0
                    BatteryManager.BATTERY_STATUS_DISCHARGING -> 0
                    BatteryManager.BATTERY_STATUS_NOT_CHARGING -> 0
                    else -> 0
                }

                // A level change takes priority and both redraws the widget and reposts the
                // notification. When level and status change together, chargingState keeps its
                // old value, so the next run with the same level broadcasts again.
                if (level != BatteryBarService.batteryLevel) {
                    BatteryBarService.batteryLevel = level
                    val intent = Intent("jp.co.gartalio.batterybarwidget.ACTION_INVALIDATE")
                    intent.setClass(context, BatteryBarWidgetProvider::class.java)
                    context.sendBroadcast(intent)
                    val contentText: String = context.getString(R.string.foreground_content_text)
                    // The notification is posted on channel_id under the id
                    // foreground_service_notification_id, so each level change replaces the
                    // previous notification rather than adding another.
                    val builder = NotificationCompat.Builder(context, "channel_id")

                    builder.setSmallIcon(R.drawable.icon_channel)
                    builder.setContentText(String.format(contentText, level))
                    // low priority
                    builder.setPriority(NotificationCompat.PRIORITY_LOW)
                    builder.setOnlyAlertOnce(true)
                    builder.setCategory(NotificationCompat.CATEGORY_STATUS)
                    // VISIBILITY_SECRET keeps it off a secure lock screen, and setOnlyAlertOnce
                    // keeps repeated updates silent.
                    builder.setVisibility(NotificationCompat.VISIBILITY_SECRET)
                    val notification = builder.build()
                    val notificationManager = service.getSystemService(
                        Context.NOTIFICATION_SERVICE) as NotificationManager
                    notificationManager.notify(
                        R.string.foreground_service_notification_id, notification)
                } else if (chargeStatus != BatteryBarService.chargingState) {
                    BatteryBarService.chargingState = chargeStatus
                    val intent = Intent("jp.co.gartalio.batterybarwidget.ACTION_INVALIDATE")
                    intent.setClass(context, BatteryBarWidgetProvider::class.java)
                    context.sendBroadcast(intent)
                }
            }
        }
    }

}
