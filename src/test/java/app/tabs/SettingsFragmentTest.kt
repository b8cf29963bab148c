/*
 * Robolectric checks of the Settings tab, reached by selecting tab 1 and found as fragment f1. The
 * check helper compares the fragment's start colour, end colour, width and skin with expected
 * values. It also compares its previews against fresh BarBitmaps output: bar100 full, bar50 half
 * and charging, and background50 by width. Further tests cover the seek bar, the colour pickers,
 * the skin dialog and saving.
 */
package app.tabs

import android.app.AlertDialog
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.alarm.AdState
import app.settings.SkinDialogFragment
import com.google.android.material.tabs.TabLayout
import jp.co.gartalio.batterybarwidget.*
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SettingsFragmentTest {
    @Before fun reset() { AdState.adView = null }

    fun settings(): SettingsFragment {
        val a = startMain()
        // Idle after selecting so the pager creates the second page before it is looked up.
        a.findViewById<TabLayout>(R.id.tab).getTabAt(1)!!.select(); idle()
        return a.supportFragmentManager.findFragmentByTag("f1") as SettingsFragment
    }

    fun <T : View> SettingsFragment.v(id: Int) = requireView().findViewById<T>(id)
    fun bmp(v: ImageView) = (v.drawable as BitmapDrawable).bitmap
    fun key(id: Int) = app.getString(id)
    /**
     * Gives the hue, saturation and value of a colour; the expected picker colours keep the value
     * of the default colour.
     */
    fun hsv(c: Int) = FloatArray(3).also { Color.colorToHSV(c, it) }

    fun check(s: SettingsFragment, start: Int, end: Int, w: Int, skin: String) {
        assertEquals(listOf(start, end, w, skin), listOf(s.startColor, s.endColor, s.width, s.skin))
        assertTrue(bmp(s.bar100).sameAs(BarBitmaps.barBitmap(app, skin, 100, false, w, start, end)))
        assertTrue(bmp(s.bar50).sameAs(BarBitmaps.barBitmap(app, skin, 50, true, w, start, end)))
        assertEquals(Math.round(w * app.resources.displayMetrics.density), bmp(s.background50).width)
    }

    val start get() = app.getColor(R.color.startColorDefault)
    val end get() = app.getColor(R.color.endColorDefault)

    @Test fun opensWithDefaultsOrSavedValues() {
        // With nothing saved, the tab shows the default colours, width 240 and the water skin.
        check(settings(), start, end, 240, "water")
        prefs().edit().putInt(key(R.string.key_start_color), Color.RED).putInt(key(R.string.key_end_color), Color.BLUE)
            .putInt(key(R.string.key_width), 300).putString(key(R.string.key_skin), "thread").commit()
        check(settings(), Color.RED, Color.BLUE, 300, "thread")
    }

    @Test fun seekBarSetsWidth() {
        val s = settings()
        val sb = s.v<SeekBar>(R.id.seek_width)
        // The width reads as 120 + 10 × progress: 12 gives 240, 3 gives 150 and 5 gives 170.
        // Progress 99 is clamped by the SeekBar to its maximum, which gives 360.
        assertEquals(12, sb.progress)
        sb.progress = 3
        check(s, start, end, 150, "water")
        sb.progress = 99
        assertEquals(360, s.width)
    }

    @Test fun savedWidthSnapsToSeekBarStep() {
        prefs().edit().putInt(key(R.string.key_width), 245).commit()
        // A saved 245 lies between steps and comes back as 240, progress 12.
        assertEquals(240, settings().width)
    }

    @Test fun colourPickersSetColours() {
        val s = settings()
        for ((id, x, y) in listOf(Triple(R.id.color_picker_start, .5f, 0f), Triple(R.id.color_picker_end, .25f, .5f))) {
            val p = s.v<View>(id)
            assertTrue(p.width > 0)
            // A single ACTION_DOWN at a fraction of the picker's size sets the colour. The width
            // check proves layout has happened, so the coordinates are real pixels.
            p.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x * p.width, y * p.height, 0))
        }
        // x maps to hue and y to saturation counted down from the top. x 0.5 and y 0 give hue 180
        // and saturation 1; x 0.25 and y 0.5 give hue 90 and saturation 0.5.
        assertEquals(Color.HSVToColor(floatArrayOf(180f, 1f, hsv(start)[2])), s.startColor)
        assertEquals(Color.HSVToColor(floatArrayOf(90f, .5f, hsv(end)[2])), s.endColor)
        check(s, s.startColor, s.endColor, 240, "water")
        val old = bmp(s.bar100)
        // An id that is no picker changes nothing, and the preview bitmap stays the very same
        // object.
        s.onColorChanged(floatArrayOf(0f, 0f, 0f), R.id.seek_width)
        assertSame(old, bmp(s.bar100))
        check(s, s.startColor, s.endColor, 240, "water")
    }

    @Test fun colourIsClamped() {
        val s = settings()
        // Hue 360 is clamped to 359 and saturation 2 to 1. A value of -1 drops to 0, so the end
        // colour is black whatever its hue.
        s.onColorChanged(floatArrayOf(360f, 2f, 1f), R.id.color_picker_start)
        s.onColorChanged(floatArrayOf(-5f, 1f, -1f), R.id.color_picker_end)
        assertEquals(Color.HSVToColor(floatArrayOf(359f, 1f, 1f)), s.startColor)
        assertEquals(Color.BLACK, s.endColor)
    }

    @Test fun skinDialogPicksOrCancels() {
        val s = settings()
        val fm = s.parentFragmentManager
        val ws = s.v<View>(R.id.workspace)
        fun dlg() = fm.findFragmentByTag("SkinSelectDialog") as SkinDialogFragment?
        fun open(checked: Int): SkinDialogFragment {
            // Two clicks in a row must still open only one skin dialog.
            ws.performClick(); idle(); ws.performClick(); idle()
            assertEquals(1, fm.fragments.count { it is SkinDialogFragment })
            val l = dlg()!!.dialog!!.findViewById<RecyclerView>(R.id.list)
            val skins = listOf("water", "jagged", "thread")
            for (i in 0..2) {
                val r = l.getChildAt(i)
                // Each row previews its skin at level 50, not charging, 120 dp wide in the default
                // colours, and only the current skin's check is visible.
                assertTrue(bmp(r.findViewById(R.id.adapter_bar)).sameAs(BarBitmaps.barBitmap(app, skins[i], 50, false, 120, start, end)))
                assertEquals(i == checked, r.findViewById<View>(R.id.adapter_check).visibility == View.VISIBLE)
            }
            assertEquals(3, l.childCount)
            return dlg()!!
        }
        // Tapping row 1 picks jagged and closes the dialog at once.
        open(0).dialog!!.findViewById<RecyclerView>(R.id.list).getChildAt(1).performClick(); idle()
        assertNull(dlg())
        check(s, start, end, 240, "jagged")
        (open(1).dialog as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick(); idle()
        assertNull(dlg())
        assertEquals("jagged", s.skin)
        open(1)
    }

    @Test fun saveStoresAndUpdatesWidgets() {
        val s = settings()
        s.v<SeekBar>(R.id.seek_width).progress = 5
        val save = s.v<View>(R.id.button_save)
        fun sent() = shadowOf(app).broadcastIntents.count {
            it.action == AppWidgetManager.ACTION_APPWIDGET_UPDATE && it.component?.className == BatteryBarWidgetProvider::class.java.name
        }
        save.performClick(); idle()
        val p = prefs()
        assertEquals(listOf(start, end, 170, "water"),
            listOf(p.getInt(key(R.string.key_start_color), 0), p.getInt(key(R.string.key_end_color), 0), p.getInt(key(R.string.key_width), 0), p.getString(key(R.string.key_skin), null)))
        // With no widget bound, saving stores the values and toasts but sends no update broadcast.
        assertEquals(0, sent())
        assertEquals(app.getString(R.string.message_saved), (ShadowToast.getLatestToast().view as TextView).text.toString())
        shadowOf(AppWidgetManager.getInstance(app)).bindAppWidgetId(1, ComponentName(app, BatteryBarWidgetProvider::class.java))
        save.performClick(); idle()
        // Once a widget id is bound to the provider, each save sends one ACTION_APPWIDGET_UPDATE
        // to it.
        assertEquals(1, sent())
    }
}
