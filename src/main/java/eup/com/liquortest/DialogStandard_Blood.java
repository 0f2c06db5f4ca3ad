/*
 * Works like DialogStandard but inflates dialog_standard_blood. It looks up the same view ids, so
 * that layout must define dialog_standard_ll_outer and dialog_standard_iv_close; otherwise
 * findViewById returns null and the setup calls below fail.
 */
package eup.com.liquortest;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;

import eup.com.liquortest.model.Tool;

public class DialogStandard_Blood extends Dialog {

    private ViewGroup vgOuter;
    private ImageView ivClose;



    public DialogStandard_Blood(Context context) {
        super(context, R.style.MyDialogTransparent);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_standard_blood);

        vgOuter = (ViewGroup) findViewById(R.id.dialog_standard_ll_outer);
        ivClose = (ImageView) findViewById(R.id.dialog_standard_iv_close);

        // These are the same factors, 0.5 and -1, that DialogStandard passes.
        Tool.setViewGroupSize(vgOuter, 0.5f, -1f);

        ivClose.setOnClickListener(view -> dismiss());
    }// end onCreate()


}
