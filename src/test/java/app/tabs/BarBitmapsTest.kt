/*
 * Native-graphics checks of BarBitmaps: the fill stops at its level, the gradient runs from the
 * start colour to the end colour, and skin, charging and width each change the picture.
 */
package app.tabs

import android.graphics.Color
import jp.co.gartalio.batterybarwidget.app
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import kotlin.math.abs

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class BarBitmapsTest {
    val skins = listOf("water", "jagged", "thread")
    fun bar(skin: String, level: Int, charging: Boolean = false, w: Int = 200) =
        BarBitmaps.barBitmap(app, skin, level, charging, w, Color.RED, Color.BLUE)
    /**
     * Compares each of the four 8-bit channels, at shifts 0, 8, 16 and 24, allowing a difference
     * of 4 for anti-aliasing and rounding.
     */
    fun near(a: Int, b: Int) = (0..24 step 8).all { abs((a shr it and 255) - (b shr it and 255)) <= 4 }

    @Test fun levelSetsReach() {
        for (s in skins) {
            val half = bar(s, 50, true)
            // At level 50, the right half stays fully transparent for every skin, even with
            // charging stripes, because the stripes are clipped to the fill.
            for (x in half.width / 2 until half.width) for (y in 0 until half.height) assertEquals(0, Color.alpha(half.getPixel(x, y)))
            val full = bar(s, 100)
            // At level 100, the last column must have some coverage for each skin.
            assertTrue(s, (0 until full.height).any { Color.alpha(full.getPixel(full.width - 1, it)) > 0 })
        }
    }

    @Test fun gradientRunsFromStartToEnd() {
        val b = bar("thread", 100)
        val y = b.height / 2
        assertTrue(near(Color.RED, b.getPixel(0, y)))
        assertTrue(near(Color.BLUE, b.getPixel(b.width - 1, y)))
    }

    @Test fun skinsChargingAndWidthShapeTheBitmap() {
        val (w, j, t) = skins.map { bar(it, 100) }
        assertFalse(w.sameAs(j) || j.sameAs(t) || w.sameAs(t))
        assertFalse(bar("water", 60, true).sameAs(bar("water", 60)))
        val d = app.resources.displayMetrics.density
        // A width of 150 dp becomes Math.round(150 * density) px for both the bar and the track.
        assertEquals(Math.round(150 * d), bar("water", 60, w = 150).width)
        assertEquals(Math.round(150 * d), BarBitmaps.backgroundBitmap(app, 150).width)
    }
}
