/*
 * Collects one line of text in a plain dialog and passes it on through a one-method callback
 * interface set at construction.
 */
package com.peldazo.eshowdmeo;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

/**
 * Asks for the PIN the receiver shows and hands the typed code to the listener.
 */
public class CodeDialog extends Dialog implements View.OnClickListener {

    public interface CodeDialogListener {
        void onCodeDone(String code);
    }

    private CodeDialogListener listener;
    private EditText codeEdit;

    public CodeDialog(Context context, CodeDialogListener listener) {
        super(context);
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_code);
        codeEdit = findViewById(R.id.code_edit);
        findViewById(R.id.code_ok).setOnClickListener(this);
        findViewById(R.id.code_cancel).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Both buttons close the dialog first; cancel ends here without calling the listener.
        dismiss();
        if (v.getId() == R.id.code_ok) {
            // The text goes on as typed, untrimmed and possibly empty; any check of it is left to
            // the listener.
            listener.onCodeDone(codeEdit.getText().toString());
        }
    }
}
