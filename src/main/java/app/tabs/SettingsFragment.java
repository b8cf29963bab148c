/*
 * Settings tab that edits the bar's start colour, end colour, width and skin while showing two
 * live previews. onViewCreated loads the values from the default shared preferences and draws the
 * 100 and 50 previews. It then wires up the width seek bar, two colour pickers, the save button
 * and the workspace. Every change updates a field and calls refreshPreviews, which redraws all
 * four images. Nothing is stored until SettingsClickListener's save kind writes the fields.
 */
package app.tabs;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import app.settings.SkinDialogFragment;

import jp.co.gartalio.batterybarwidget.R;
import jp.co.gartalio.planetcolorpicker.ColorPickerView;

public final class SettingsFragment extends BaseFragment
        implements SeekBar.OnSeekBarChangeListener,
        ColorPickerView.OnColorChangedListener,
        SkinDialogFragment.SkinPickedCallback {

    public static final int placeholder = 0;

    /**
     * These four preview views are cached in onViewCreated, and refreshPreviews needs them set.
     * For that reason the seek bar, picker and skin callbacks can only run after the view exists.
     */
    public ImageView background100;
    public ImageView bar100;
    public ImageView background50;
    public ImageView bar50;
    public int startColor;
    public int endColor;
    /**
     * The seek bar sets this to 120 + 10 × progress, while the value loaded from preferences is
     * used as stored.
     */
    public int width;
    public String skin;
    /**
     * Holds the open skin picker, so SettingsClickListener can avoid opening a second one.
     */
    public SkinDialogFragment skinDialog;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_inner_settings, container, false);
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        Context context = requireContext();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        startColor = preferences.getInt(
                context.getString(R.string.key_start_color),
                ContextCompat.getColor(context, R.color.startColorDefault));
        endColor = preferences.getInt(
                context.getString(R.string.key_end_color),
                ContextCompat.getColor(context, R.color.endColorDefault));
        // A default width of 240 maps to seek bar progress 12.
        width = preferences.getInt(context.getString(R.string.key_width), 240);
        // The skin used when none has been saved.
        String skinDefault = "water";
        String skin = preferences.getString(
                context.getString(R.string.key_skin),
                skinDefault);
        this.skin = skin;
        View layout = view.findViewById(R.id.frame100);
        View background = layout.findViewById(R.id.background);
        background100 = (ImageView) background;
        background100.setImageBitmap(BarBitmaps.backgroundBitmap(requireContext(), width));
        background = layout.findViewById(R.id.bar);
        bar100 = (ImageView) background;
        bar100.setImageBitmap(BarBitmaps.barBitmap(
                requireContext(),
                this.skin,
                100,
                false,
                width,
                startColor,
                endColor));
        View layout1 = view.findViewById(R.id.frame50);
        View background2 = layout1.findViewById(R.id.background);
        background50 = (ImageView) background2;
        background50.setImageBitmap(BarBitmaps.backgroundBitmap(requireContext(), width));
        background2 = layout1.findViewById(R.id.bar);
        bar50 = (ImageView) background2;
        bar50.setImageBitmap(BarBitmaps.barBitmap(
                requireContext(),
                this.skin,
                50,
                true,
                width,
                startColor,
                endColor));
        SeekBar seekBar = (SeekBar)view.findViewById(R.id.seek_width);
        seekBar.setOnSeekBarChangeListener(this);
        // Inverse of the mapping in onProgressChanged: 240 gives progress 12. The listener is
        // attached first, so when this changes the progress, onProgressChanged recomputes the
        // width, snapping for example 245 to 240.
        seekBar.setProgress((width - 120) / 10);
        ((TextView)view.findViewById(R.id.button_save)).setOnClickListener(new SettingsClickListener(this, 0));
        view.findViewById(R.id.workspace).setOnClickListener(new SettingsClickListener(this, 1));
        // Each picker starts from the HSV form of its stored colour. It reports back through
        // onColorChanged, with its view id telling start and end apart.
        float[] hsv = new float[3];
        Color.colorToHSV(startColor, hsv);
        ((ColorPickerView) view.findViewById(R.id.color_picker_start)).initialize(hsv, this);
        float[] hsvEnd = new float[3];
        Color.colorToHSV(endColor, hsvEnd);
        ((ColorPickerView) view.findViewById(R.id.color_picker_end)).initialize(hsvEnd, this);
    }

    /**
     * Redraws the background and bar of both previews from the current width, skin and colours. It
     * calls requireContext, so it may run only while the fragment is attached.
     */
    public final void refreshPreviews() {
        background100.setImageBitmap(BarBitmaps.backgroundBitmap(requireContext(), width));
        bar100.setImageBitmap(BarBitmaps.barBitmap(
                requireContext(),
                skin,
                100,
                false,
                width,
                startColor,
                endColor));
        background50.setImageBitmap(BarBitmaps.backgroundBitmap(requireContext(), width));
        bar50.setImageBitmap(BarBitmaps.barBitmap(
                requireContext(),
                skin,
                50,
                true,
                width,
                startColor,
                endColor));
    }

    @Override
    public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
        // Progress 0 gives width 120 and progress 12 gives 240.
        width = 120 + progress * 10;
        refreshPreviews();
    }

    @Override
    public void onStartTrackingTouch(final SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(final SeekBar seekBar) {
    }

    @Override
    public void onColorChanged(final float[] hsv, final int id) {
        // clamp the picked HSV into a new array without touching the picker's values
        if (id == R.id.color_picker_start) {
            float[] color = new float[3];
            // Hue is held to 0–359 and saturation and value to 0–1. For example, hue 360 becomes
            // 359, hue -5 becomes 0, and saturation 1.2 becomes 1.
            color[0] = hsv[0] >= 360f ? 359f : (hsv[0] < 0f ? 0f : hsv[0]);
            color[1] = hsv[1] > 1f ? 1f : (hsv[1] < 0f ? 0f : hsv[1]);
            color[2] = hsv[2] > 1f ? 1f : (hsv[2] < 0f ? 0f : hsv[2]);
            startColor = Color.HSVToColor(color);
        } else if (id == R.id.color_picker_end) {
            float[] color = new float[3];
            color[0] = hsv[0] >= 360f ? 359f : (hsv[0] < 0f ? 0f : hsv[0]);
            color[1] = hsv[1] > 1f ? 1f : (hsv[1] < 0f ? 0f : hsv[1]);
            color[2] = hsv[2] > 1f ? 1f : (hsv[2] < 0f ? 0f : hsv[2]);
            endColor = Color.HSVToColor(color);
        } else {
            // Ids other than the two pickers change nothing and skip the redraw.
            return;
        }
        refreshPreviews();
    }

    @Override
    public void onSkinPicked(final String style) {
        // Clearing skinDialog lets the next workspace tap open a new picker. The new skin shows in
        // the previews but is saved only by the save button.
        skinDialog = null;
        skin = style;
        refreshPreviews();
    }

}
