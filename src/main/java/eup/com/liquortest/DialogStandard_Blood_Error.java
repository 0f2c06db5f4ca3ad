/*
 * Shows the dialog_standard_blood_error layout in a dialog with no title bar that its close image
 * dismisses. It reuses the outer and close view ids of the other standard dialogs.
 */
package eup.com.liquortest;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;

import eup.com.liquortest.model.Tool;

public class DialogStandard_Blood_Error extends Dialog {

    private ViewGroup vgOuter;
    private ImageView ivClose;


    public DialogStandard_Blood_Error(Context context) {
        super(context, R.style.MyDialogTransparent);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_standard_blood_error);

        vgOuter = (ViewGroup) findViewById(R.id.dialog_standard_ll_outer);
        ivClose = (ImageView) findViewById(R.id.dialog_standard_iv_close);

        // This passes 0.8 where the other standard dialogs pass 0.5, and keeps the same -1 second
        // factor.
        Tool.setViewGroupSize(vgOuter, 0.8f, -1f);

        ivClose.setOnClickListener(view -> dismiss());
    }// end onCreate()



}
