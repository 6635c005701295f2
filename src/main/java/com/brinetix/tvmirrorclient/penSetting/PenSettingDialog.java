/*
 * Builds an AlertDialog from a Builder's settings: one round swatch per colour string, a seek bar
 * for pen size, and a pen preview. The Builder doubles as the dialog's live state: swatch taps and
 * bar moves write selectedColor and penSize back into it, then updateViews redraws from it. The
 * Builder's context must implement PenSettingListener, since the constructor casts it. A colour is
 * reported on each tap, a size only when a drag ends.
 */
package com.brinetix.tvmirrorclient.penSetting;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.graphics.drawable.shapes.RectShape;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.brinetix.tvmirrorclient.R;

import app.mirror.client.pen.PenShape;
import app.mirror.client.util.DimensionUtil;

/**
 * Pen colour and size picker: one round swatch per colour of the choices array and a size bar
 * with a preview of the pen. Each choice goes at once to the PenSettingListener, which is the
 * context the Builder was made with.
 */
public class PenSettingDialog extends AlertDialog {

    public interface PenSettingListener {
        void onPenColorSelected(int color, String colorText);
        void onPenSizeSelected(int size);
    }

    public Builder builder;
    public PenSettingListener listener;
    public LinearLayout colorsView;
    public ImageView previewView;

    private PenSettingDialog(Builder builder) {
        super(builder.context);
        this.builder = builder;
        // The cast throws ClassCastException when the context is not a PenSettingListener.
        listener = (PenSettingListener) builder.context;
        View view = LayoutInflater.from(builder.context).inflate(R.layout.tvc_dialog_pen_setting, null);
        colorsView = view.findViewById(R.id.tvc_pen_colors);
        previewView = view.findViewById(R.id.tvc_pen_preview);
        SeekBar sizeBar = view.findViewById(R.id.tvc_pen_size);
        int swatchSize = DimensionUtil.dpToPx(builder.context, 36);
        int margin = DimensionUtil.dpToPx(builder.context, 4);
        for (String colorText : builder.colorChoices) {
            View swatch = new View(builder.context);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(swatchSize, swatchSize);
            params.setMargins(margin, margin, margin, margin);
            swatch.setLayoutParams(params);
            // The colour string is kept as the tag so updateViews and the click handler can parse
            // it later.
            swatch.setTag(colorText);
            swatch.setOnClickListener(new SwatchClickListener());
            colorsView.addView(swatch);
        }
        // The bar's listener is attached only after this call, so setting the initial value does
        // not run onProgressChanged.
        sizeBar.setProgress(builder.penSize);
        sizeBar.setOnSeekBarChangeListener(new SizeChangeListener());
        setView(view);
        // A null click handler means OK only closes the dialog; choices have already been reported
        // as they were made.
        setButton(BUTTON_POSITIVE, builder.context.getString(android.R.string.ok), (OnClickListener) null);
        updateViews();
    }

    /** Rings the selected swatch and redraws the preview in the current colour and size. */
    private void updateViews() {
        for (int i = 0; i < colorsView.getChildCount(); i++) {
            View swatch = colorsView.getChildAt(i);
            // parseColor throws IllegalArgumentException on a string it cannot read, such as an
            // empty entry.
            int color = Color.parseColor((String) swatch.getTag());
            GradientDrawable dot = new GradientDrawable();
            dot.setShape(GradientDrawable.OVAL);
            dot.setColor(color);
            // Matching is on the full ARGB int: "#FF0000" parses to 0xFFFF0000, so a selectedColor
            // of 0x00FF0000 rings nothing.
            if (color == builder.selectedColor) {
                dot.setStroke(DimensionUtil.dpToPx(builder.context, 3), Color.DKGRAY);
            }
            swatch.setBackground(dot);
        }
        // Anything but CIRCLE, including a null penShape, draws a square preview.
        ShapeDrawable pen = new ShapeDrawable(builder.penShape == PenShape.CIRCLE ? new OvalShape() : new RectShape());
        // The bar's progress is taken as dp, so a size of 10 on a density-2 screen gives 10*2+0.5
        // = 20.5, truncated to a 20-pixel preview.
        int size = DimensionUtil.dpToPx(builder.context, builder.penSize);
        pen.setIntrinsicWidth(size);
        pen.setIntrinsicHeight(size);
        pen.getPaint().setColor(builder.selectedColor);
        previewView.setImageDrawable(pen);
    }

    private class SwatchClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            String colorText = (String) v.getTag();
            builder.selectedColor = Color.parseColor(colorText);
            updateViews();
            listener.onPenColorSelected(builder.selectedColor, colorText);
        }
    }

    private class SizeChangeListener implements SeekBar.OnSeekBarChangeListener {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Updates the Builder and the preview on every step, including setProgress calls made
            // in code, without telling the listener.
            builder.penSize = progress;
            updateViews();
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        // The size is reported once, when the finger leaves the bar.
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            listener.onPenSizeSelected(seekBar.getProgress());
        }
    }

    public static class Builder {
        public Context context;
        public PenShape penShape = PenShape.CIRCLE;
        /**
         * Empty by default, so a Builder without setColorChoices shows no swatches.
         */
        public String[] colorChoices = new String[0];
        public String colorKey;
        /**
         * Defaults to 0, fully transparent, which rings no swatch unless a choice has zero alpha,
         * such as "#00000000".
         */
        public int selectedColor;
        public int penSize;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setPenShape(PenShape penShape) {
            this.penShape = penShape;
            return this;
        }

        /** @param arrayRes a string array of colours in Color.parseColor form, e.g. "#FF0000" */
        public Builder setColorChoices(int arrayRes) {
            colorChoices = context.getResources().getStringArray(arrayRes);
            return this;
        }

        public Builder setColorKey(String colorKey) {
            this.colorKey = colorKey;
            return this;
        }

        public Builder setSelectedColor(int color) {
            selectedColor = color;
            return this;
        }

        public Builder setPenSize(int size) {
            penSize = size;
            return this;
        }

        /**
         * Builds and shows in one step; the dialog keeps this Builder and changes it, so reading
         * selectedColor or penSize afterwards gives the latest choice.
         */
        public PenSettingDialog show() {
            PenSettingDialog dialog = new PenSettingDialog(this);
            dialog.show();
            return dialog;
        }
    }
}
