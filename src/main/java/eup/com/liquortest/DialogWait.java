package eup.com.liquortest;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Window;

/**
 * Non-cancelable wait dialog, a progress circle and a line of text, shown while a result uploads.
 */
public class DialogWait extends Dialog {

    public DialogWait(Context context) {
        super(context, R.style.MyDialogTransparent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView, because Android refuses a window feature that is
        // requested after the content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_wait);

        // Closed only by the screen that showed it, once the upload is done.
        setCancelable(false);
    }
}
