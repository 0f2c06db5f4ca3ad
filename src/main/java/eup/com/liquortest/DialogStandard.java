/*
 * Opens a dialog with no title bar from the dialog_standard layout. Its outer group is sized
 * through Tool.setViewGroupSize with 0.5 and -1, and its close image is the one control that
 * dismisses it.
 */
package eup.com.liquortest;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;

import eup.com.liquortest.model.Tool;

public class DialogStandard extends Dialog {

    private ViewGroup vgOuter;
    private ImageView ivClose;



    public DialogStandard(Context context) {
        super(context, R.style.MyDialogTransparent);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must run before setContentView, since window features cannot be requested once
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_standard);

        vgOuter = (ViewGroup) findViewById(R.id.dialog_standard_ll_outer);
        ivClose = (ImageView) findViewById(R.id.dialog_standard_iv_close);

        Tool.setViewGroupSize(vgOuter, 0.5f, -1f);

        ivClose.setOnClickListener(view -> dismiss());
    }// end onCreate()


}
