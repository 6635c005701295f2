package com.brinetix.tvmirrorclient;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

/**
 * Asks for a TV's pin code and hands it to OnPinCodeSubmitListener when OK is tapped.
 */
public class PinCodeInputDialog extends AlertDialog {

    public interface OnPinCodeSubmitListener {
        /**
         * @param dialog the dialog the pin was typed in
         * @param value the text typed, possibly empty
         * @return true to keep the dialog open, false to close it
         */
        boolean onPinCodeSubmit(AlertDialog dialog, String value);
    }

    public EditText pinInput;
    public OnPinCodeSubmitListener listener;

    public PinCodeInputDialog(Activity activity) {
        super(activity);
        View view = LayoutInflater.from(activity).inflate(R.layout.tvc_dialog_pin_code, null);
        pinInput = view.findViewById(R.id.tvc_pin_code_input);
        view.findViewById(R.id.tvc_pin_code_ok).setOnClickListener(new SubmitClickListener());
        setView(view);
    }

    public void setPinCodeListener(OnPinCodeSubmitListener listener) {
        this.listener = listener;
    }

    private class SubmitClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Without a listener the pin goes nowhere and the dialog just closes.
            if (listener == null || !listener.onPinCodeSubmit(PinCodeInputDialog.this, pinInput.getText().toString())) {
                dismiss();
            }
        }
    }
}
