/*
 * Binds four controls to the shared MediaParameter singleton: each control is first set from the
 * stored value, then given its listener, and every later change is written straight back. One
 * listener method per control kind serves both spinners and both boxes, telling them apart by
 * comparing the source with the stored fields.
 */
package com.peldazo.eshowdmeo;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;

import com.peldazo.eshowmedia.config.MediaParameter;

/**
 * Settings opened from HomeActivity: resolution, FEC level, hardware encoder and proportional
 * scaling. Each change is stored in MediaParameter at once.
 */
public class SetActivity extends AppCompatActivity implements AdapterView.OnItemSelectedListener,
        CompoundButton.OnCheckedChangeListener {
    private Spinner resolutionSpinner;
    private Spinner fecSpinner;
    private CheckBox hwEncoderBox;
    private CheckBox propScaleBox;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set);
        setTitle(R.string.set_title);
        MediaParameter parameter = MediaParameter.getInstance();

        resolutionSpinner = findViewById(R.id.set_resolution);
        resolutionSpinner.setAdapter(ArrayAdapter.createFromResource(this, R.array.dimens_video_spinner,
                android.R.layout.simple_spinner_dropdown_item));
        // The stored resolution is used directly as the spinner position, so it counts from 0 in
        // the order of the array resource.
        resolutionSpinner.setSelection(parameter.getDimensVideo(), false);
        resolutionSpinner.setOnItemSelectedListener(this);

        // FEC levels are 1 to 3, the spinner's positions 0 to 2.
        fecSpinner = findViewById(R.id.set_fec_level);
        fecSpinner.setAdapter(ArrayAdapter.createFromResource(this, R.array.fec_level_spinner,
                android.R.layout.simple_spinner_dropdown_item));
        fecSpinner.setSelection(parameter.getFecLevel() - 1, false);
        fecSpinner.setOnItemSelectedListener(this);

        hwEncoderBox = findViewById(R.id.set_hw_encoder);
        hwEncoderBox.setChecked(parameter.IsHwAccEncoderEnabled());
        // The listener is attached only after the initial setChecked, so filling the box writes
        // nothing back.
        hwEncoderBox.setOnCheckedChangeListener(this);

        propScaleBox = findViewById(R.id.set_prop_scale);
        propScaleBox.setChecked(parameter.IsAlwaysPropScale());
        propScaleBox.setOnCheckedChangeListener(this);
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Any source other than the resolution spinner is treated as the FEC spinner.
        if (parent == resolutionSpinner) {
            MediaParameter.getInstance().setDimensVideo(position);
        } else {
            // Adds back the one taken off when the spinner was filled: position 0 stores level 1,
            // position 2 stores level 3.
            MediaParameter.getInstance().setFecLevel(position + 1);
        }
    }

    /**
     * Nothing is stored when the selection clears, so the last chosen value stays in
     * MediaParameter.
     */
    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Any box other than the hardware encoder one is treated as the proportional scaling box.
        if (buttonView == hwEncoderBox) {
            MediaParameter.getInstance().EnableHwAccEncoder(isChecked);
        } else {
            MediaParameter.getInstance().setAlwaysPropScale(isChecked);
        }
    }
}
