package com.peldazo.eshowdmeo;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

/**
 * Shows the agreement's short text with a "details" and an "agree" button. Agreeing closes the
 * dialog; it can't be dismissed any other way.
 */
public class AgreementDialog extends Dialog implements View.OnClickListener {

    public interface Listener {
        void onDetail();

        void onOk();
    }

    private Listener listener;

    public AgreementDialog(Context context, Listener listener) {
        super(context);
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_agreement);
        setCancelable(false);
        findViewById(R.id.agreement_detail).setOnClickListener(this);
        findViewById(R.id.agreement_ok).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.agreement_detail) {
            listener.onDetail();
        } else {
            dismiss();
            listener.onOk();
        }
    }
}
