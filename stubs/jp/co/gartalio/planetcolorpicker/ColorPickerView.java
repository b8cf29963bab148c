/*
 * initialize copies the three values, so later changes to the caller's array do not reach the
 * view. The gradients exist only after onSizeChanged has built them from the size, and a touch
 * never changes the value channel.
 */
package jp.co.gartalio.planetcolorpicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Stand-in for the maker's colour picker library, written for this project: hue runs left to
 * right and saturation from top (full) to bottom (none), at the value it was initialized with.
 * A touch picks the colour under it and reports it with this view's id.
 */
public class ColorPickerView extends View {

    public interface OnColorChangedListener {
        void onColorChanged(float[] hsv, int id);
    }

    private final float[] hsv = {0f, 1f, 1f};
    private OnColorChangedListener listener;
    private final Paint hues = new Paint();
    private final Paint whites = new Paint();
    private final Paint marker = new Paint(Paint.ANTI_ALIAS_FLAG);

    public ColorPickerView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        marker.setStyle(Paint.Style.STROKE);
        marker.setStrokeWidth(3f);
    }

    public void initialize(final float[] hsv, final OnColorChangedListener listener) {
        System.arraycopy(hsv, 0, this.hsv, 0, 3);
        this.listener = listener;
        invalidate();
    }

    @Override
    protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
        final int[] colors = new int[7];
        for (int i = 0; i < colors.length; i++) {
            colors[i] = Color.HSVToColor(new float[]{i * 60f, 1f, 1f});
        }
        hues.setShader(new LinearGradient(0, 0, w, 0, colors, null, Shader.TileMode.CLAMP));
        whites.setShader(new LinearGradient(0, 0, 0, h, 0x00FFFFFF, 0xFFFFFFFF, Shader.TileMode.CLAMP));
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        canvas.drawRect(0, 0, getWidth(), getHeight(), hues);
        canvas.drawRect(0, 0, getWidth(), getHeight(), whites);
        marker.setColor(hsv[2] < 0.5f ? Color.WHITE : Color.BLACK);
        canvas.drawCircle(hsv[0] / 360f * getWidth(), (1f - hsv[1]) * getHeight(), 12f, marker);
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        hsv[0] = event.getX() / getWidth() * 360f;
        hsv[1] = 1f - event.getY() / getHeight();
        invalidate();
        if (listener != null) {
            listener.onColorChanged(hsv.clone(), getId());
        }
        return true;
    }
}
