/*
 * Both methods size their bitmap through create, so a track and a bar built with the same width
 * line up pixel for pixel. barBitmap builds one Path for the filled part and fills it with a
 * horizontal gradient. When charging, it clips to that same path before painting the stripes, so
 * the stripes never leave the fill.
 */
package app.tabs;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;

/**
 * Draws the battery bar: the empty track, and the bar filled to a level with a gradient, its end
 * shaped by the skin ("water" a wave, "jagged" teeth, "thread" a thin line). Widths are in dp.
 */
public final class BarBitmaps {

    /** Height of the bar, in dp. */
    static final int HEIGHT = 24;
    /** How deep the skin's end reaches into the bar, in dp. */
    static final int EDGE = 6;
    /**
     * Colour of the empty track that backgroundBitmap paints over the whole bitmap, as ARGB.
     */
    static final int TRACK_COLOR = 0x80808080;
    /** Charging is drawn as light stripes across the bar. */
    static final int STRIPE_COLOR = 0x66FFFFFF;

    private BarBitmaps() {
    }

    public static Bitmap backgroundBitmap(final Context context, final int width) {
        final Bitmap bitmap = create(context, width);
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(TRACK_COLOR);
        new Canvas(bitmap).drawRect(0, 0, bitmap.getWidth(), bitmap.getHeight(), paint);
        return bitmap;
    }

    public static Bitmap barBitmap(final Context context, final String skin, final int level, final boolean charging,
                                   final int width, final int startColor, final int endColor) {
        final Bitmap bitmap = create(context, width);
        final float density = context.getResources().getDisplayMetrics().density;
        final float h = bitmap.getHeight();
        // The fill reaches a share of the pixel width. For example, 200 dp at density 2 is 400 px,
        // and level 57 gives end = 228 px. Any part drawn past the bitmap is cut off by its
        // bounds.
        final float end = bitmap.getWidth() * level / 100f;
        // A level of 0 or below returns the new, fully transparent bitmap with nothing drawn.
        if (end <= 0) {
            return bitmap;
        }
        // Capped at end so that end - edge never goes below zero for a tiny fill. At density 2,
        // EDGE gives 12 px, but with end = 5 px the edge is 5.
        final float edge = Math.min(EDGE * density, end);
        final Path path = new Path();
        if ("thread".equals(skin)) {
            // The thread skin is a flat strip through the middle quarter of the height, from 3/8
            // to 5/8, with no shaped end.
            path.addRect(0, h * 3 / 8, end, h * 5 / 8, Path.Direction.CW);
        } else {
            path.moveTo(0, 0);
            path.lineTo(end, 0);
            if ("jagged".equals(skin)) {
                // Four teeth: the path steps in to end - edge at the odd eighths of the height and
                // back out to end at each quarter. With h = 48, it visits (end-edge, 6), (end,
                // 12), and so on, down to (end, 48).
                for (int i = 0; i < 4; i++) {
                    path.lineTo(end - edge, h * (2 * i + 1) / 8);
                    path.lineTo(end, h * (i + 1) / 4);
                }
            } else {
                // Any skin other than jagged or thread gets two quadratic curves. They bend in to
                // end - edge/2 at mid-height and finish at end - edge on the bottom edge.
                path.quadTo(end - edge, h / 4, end - edge / 2, h / 2);
                path.quadTo(end, h * 3 / 4, end - edge, h);
            }
            path.lineTo(0, h);
            path.close();
        }
        final Canvas canvas = new Canvas(bitmap);
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // The gradient spans only 0 to end, so the end colour always sits at the tip of the bar
        // whatever the level.
        paint.setShader(new LinearGradient(0, 0, end, 0, startColor, endColor, Shader.TileMode.CLAMP));
        canvas.drawPath(path, paint);
        if (charging) {
            // Stripes start 4 dp in, are 4 dp wide and repeat every 12 dp, drawn only inside the
            // filled path.
            canvas.clipPath(path);
            final Paint stripe = new Paint();
            stripe.setColor(STRIPE_COLOR);
            for (float x = 4 * density; x < end; x += 12 * density) {
                canvas.drawRect(x, 0, x + 4 * density, h, stripe);
            }
        }
        return bitmap;
    }

    private static Bitmap create(final Context context, final int width) {
        final float density = context.getResources().getDisplayMetrics().density;
        // The dp sizes are rounded to pixels. For example, width 240 at density 2 gives 480 by 48.
        return Bitmap.createBitmap(Math.round(width * density), Math.round(HEIGHT * density), Bitmap.Config.ARGB_8888);
    }

}
