package app.ads

import com.google.android.gms.ads.VideoOptions
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test

class AdOptionsTest {

    @Test
    fun copiesTheBuilderAndKeepsItsValues() {
        val video = VideoOptions.Builder().build()
        val builder = AdOptions.Builder()
        builder.startMuted = true
        builder.adChoicesPlacement = 3
        builder.aspectRatio = 2
        builder.videoOptions = video
        builder.requestMultipleImages = true
        builder.customControls = true
        val options = AdOptions(builder)
        builder.startMuted = false
        builder.adChoicesPlacement = 0
        builder.aspectRatio = 0
        builder.videoOptions = null
        builder.requestMultipleImages = false
        builder.customControls = false

        assertEquals(listOf(true, 3, 2, true, true),
            listOf(options.startMuted, options.adChoicesPlacement, options.aspectRatio, options.requestMultipleImages, options.customControls))
        assertSame(video, options.videoOptions)
    }
}
