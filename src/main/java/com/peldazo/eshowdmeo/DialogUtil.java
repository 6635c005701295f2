package com.peldazo.eshowdmeo;

import android.app.Activity;

import com.peldazo.eshowmedia.config.SenderConst;

/**
 * Dialogs shared by the demo screens.
 */
public class DialogUtil {
    private static DialogUtil instance;

    public static DialogUtil getInstance() {
        if (instance == null) {
            instance = new DialogUtil();
        }
        return instance;
    }

    /**
     * Asks for the PIN the receiver shows, stores it in SenderConst.VERIFICATIONCODE, then calls
     * onResult.
     */
    public void showWaiterAuthorizationDialog(Activity activity, final IDialog dialog) {
        new CodeDialog(activity, new CodeDialog.CodeDialogListener() {
            @Override
            public void onCodeDone(String code) {
                SenderConst.VERIFICATIONCODE = code;
                dialog.onResult();
            }
        }).show();
    }
}
