/*
 * The test walks the whole start in order. It accepts the privacy dialog, grants the exemption,
 * visits the About and Settings tabs, and opens and closes the skin dialog. It then places a
 * widget, reports a charging battery and runs the service. save is called at each stop, and count
 * numbers the pictures in the order they were taken.
 */
package jp.co.gartalio.batterybarwidget

import android.app.Activity
import android.app.AlertDialog
import android.appwidget.AppWidgetManager
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.BatteryManager
import android.view.View
import android.view.View.MeasureSpec
import androidx.fragment.app.DialogFragment
import com.google.android.material.tabs.TabLayout
import jp.co.gartalio.batterybarwidget.service.BatteryBarService
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The app's start as a new user meets it, under Robolectric: `mvn -B test -Dtest=AppStart`.
 * It plays only the host's part and saves a picture of each screen it passes under target/screens/.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class AppStart {

    /**
     * Prefix for the file names, raised before each save, so the files sort in order:
     * 1-privacy-dialog, 2-about-tab and so on.
     */
    private var count = 0

    private fun save(name: String, view: View) {
        // A view that was never laid out has width 0. It is measured at exactly the screen width
        // with unbounded height, then laid out at that size. Under xhdpi, w411dp is 822 px.
        if (view.width == 0) {
            view.measure(MeasureSpec.makeMeasureSpec(view.resources.displayMetrics.widthPixels, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED))
            view.layout(0, 0, view.measuredWidth, view.measuredHeight)
        }
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        // The path is relative to the working directory, made absolute so the printed path can be
        // found.
        val file = File("target/screens/${++count}-$name.png").absoluteFile
        file.parentFile.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screen: $file")
    }

    private fun dialog(a: Activity, tag: String) =
        ((a as ActivityMain).supportFragmentManager.findFragmentByTag(tag) as DialogFragment).dialog as AlertDialog

    @Test
    fun start() {
        val a = Robolectric.buildActivity(ActivityMain::class.java).setup().get()
        idle()
        val privacy = dialog(a, "PrivacyPolicyDialog")
        save("privacy-dialog", privacy.window!!.decorView)
        privacy.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()

        // the system settings screen grants the exemption and returns
        val request = shadowOf(a).nextStartedActivityForResult
        grantExemption()
        shadowOf(a).receiveResult(request.intent, Activity.RESULT_OK, null)
        idle()
        save("about-tab", a.window.decorView)

        a.findViewById<TabLayout>(R.id.tab).getTabAt(1)!!.select()
        idle()
        save("settings-tab", a.window.decorView)
        a.findViewById<View>(R.id.workspace).performClick()
        idle()
        val skin = dialog(a, "SkinSelectDialog")
        save("skin-dialog", skin.window!!.decorView)
        skin.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()

        // the launcher places a widget; the battery reports 57 % while charging; Android runs the service
        val widgetId = shadowOf(AppWidgetManager.getInstance(app)).createWidget(BatteryBarWidgetProvider::class.java, R.layout.widget_please_tap_view)
        // A sticky broadcast stays available, so the service gets it when it registers, even
        // though it starts afterwards.
        app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED)
            .putExtra(BatteryManager.EXTRA_LEVEL, 57).putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING))
        val service = Robolectric.buildService(BatteryBarService::class.java).create().startCommand(0, 1)
        var ticks = 0
        // Polls up to 50 times, 200 ms apart, which is about 10 s. It idles the main looper each
        // round until chargingState leaves -1.
        while (BatteryBarService.chargingState == -1 && ticks++ < 50) {
            Thread.sleep(200)
            idle()
        }
        idle()
        // The widget's view as the host now renders it.
        save("widget", shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widgetId))
        service.destroy()
    }
}
