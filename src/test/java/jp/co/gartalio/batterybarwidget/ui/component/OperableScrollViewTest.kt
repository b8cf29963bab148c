/*
 * Checks that OperableScrollView neither intercepts nor scrolls a vertical drag while touchEnabled
 * is false, and scrolls it otherwise.
 */
package jp.co.gartalio.batterybarwidget.ui.component

import android.view.MotionEvent
import android.view.View
import jp.co.gartalio.batterybarwidget.app
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OperableScrollViewTest {

    /**
     * Sends a down at y 300, moves to 200 and then 100, and an up, giving each event to
     * onInterceptTouchEvent and to dispatchTouchEvent. The result is true if any interception
     * returned true, and event times rise by one per event.
     */
    private fun drag(view: OperableScrollView): Boolean {
        var intercepted = false
        var time = 0L
        for ((action, y) in listOf(MotionEvent.ACTION_DOWN to 300f, MotionEvent.ACTION_MOVE to 200f, MotionEvent.ACTION_MOVE to 100f, MotionEvent.ACTION_UP to 100f)) {
            val event = MotionEvent.obtain(0, time++, action, 50f, y, 0)
            intercepted = intercepted or view.onInterceptTouchEvent(event)
            view.dispatchTouchEvent(event)
        }
        return intercepted
    }

    /**
     * A 2000 px child in a view 400 px high leaves 1600 px to scroll; measure and layout are
     * called by hand because the view sits in no window.
     */
    private fun scrollView(): OperableScrollView {
        val view = OperableScrollView(app, null)
        view.addView(View(app).apply { minimumHeight = 2000 })
        view.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY))
        view.layout(0, 0, 100, 400)
        return view
    }

    @Test
    fun scrollsOnlyWhileTouchIsEnabled() {
        val disabled = scrollView()
        disabled.touchEnabled = false
        assertFalse(drag(disabled))
        assertEquals(0, disabled.scrollY)

        val enabled = scrollView()
        drag(enabled)
        assertTrue(enabled.scrollY > 0)
    }
}
