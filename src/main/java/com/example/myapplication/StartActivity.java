/*
 * Launch screen that shows only as the root of its task. It hides the system bars and reads an
 * "agree" flag from private preferences. With the flag set, it waits 2 seconds and opens
 * HomeActivity. Without it, it shows AgreementDialog with this activity as the listener. The
 * dialog's callbacks either open the full agreement page or store the flag and go home.
 */
package com.example.myapplication;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.peldazo.eshowdmeo.AgreementActivity;
import com.peldazo.eshowdmeo.AgreementDialog;
import com.peldazo.eshowdmeo.HomeActivity;

public class StartActivity extends AppCompatActivity implements AgreementDialog.Listener {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        System.out.println("aaaa isTaskRoot " + isTaskRoot());
        // A copy started on top of an existing task, for example by a second launcher tap, closes
        // at once and builds no UI.
        if (!isTaskRoot()) {
            finish();
            return;
        }
        setContentView(R.layout.activity_start);
        View decorView = getWindow().getDecorView();
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        SharedPreferences sp = getSharedPreferences("preferences", MODE_PRIVATE);
        // The default of false means a first launch, or cleared app data, always takes the dialog
        // branch.
        if (sp.getBoolean("agree", false)) { // 已同意
            decorView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    startHomeActivity();
                }
            }, 2000);
        } else {
            new AgreementDialog(this, this).show();
        }
    }

    @Override
    public void onDetail() {
        startActivity(new Intent(this, AgreementActivity.class));
    }

    @Override
    public void onOk() {
        // apply() writes in the background. Later launches skip the dialog once the write lands.
        getSharedPreferences("preferences", MODE_PRIVATE).edit().putBoolean("agree", true).apply();
        startHomeActivity();
    }

    private void startHomeActivity() {
        // Finishing first takes this screen off the back stack, so Back from HomeActivity does not
        // return here.
        finish();
        startActivity(new Intent(StartActivity.this, HomeActivity.class));
    }
}
