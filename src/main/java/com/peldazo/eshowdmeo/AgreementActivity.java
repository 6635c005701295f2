/*
 * A screen with no logic of its own: it shows the agreement layout under the agreement title.
 */
package com.peldazo.eshowdmeo;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Shows the full agreement text.
 */
public class AgreementActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_agreement);
        setTitle(R.string.agreement_title);
    }
}
