// Stand-in for AndroidX AppCompat's AlertDialog: the platform AlertDialog, so setTitle, setView,
// setButton, getButton and show behave as the framework's.
package androidx.appcompat.app;

import android.content.Context;

public class AlertDialog extends android.app.AlertDialog {

    protected AlertDialog(Context context) {
        super(context);
    }
}
