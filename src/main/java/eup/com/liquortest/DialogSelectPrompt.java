/*
 * Dialog that prompts the user to select a driver (mode 0) or a driver and car number first (mode
 * 1); both the close icon and the OK button only dismiss it.
 */
package eup.com.liquortest;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

public class DialogSelectPrompt extends Dialog {
    private TextView tvMsg;
    private Button btnOk;
    private ImageView ivClose;
    private ViewGroup vgOuter;
    private int mode = 0; // 0:司機, 1:司機及車號
    public DialogSelectPrompt(Context context, int mode) {
        super(context, R.style.MyDialogTransparent);
        this.mode = mode;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must come before setContentView, since Android rejects window
        // features once content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.dialog_select_prompt);

        this.vgOuter = findViewById(R.id.dialog_select_prompt_ll_outer);
        this.ivClose = findViewById(R.id.dialog_select_prompt_iv_close);
        this.btnOk = findViewById(R.id.dialog_select_prompt_btn_ok);
        this.tvMsg = findViewById(R.id.dialog_select_prompt_tv_msg);

        // Any mode other than 0 or 1 leaves the message text as the layout defines it.
        if(this.mode == 0)
            this.tvMsg.setText(R.string.please_select_driver);
        else if (this.mode == 1)
            this.tvMsg.setText(R.string.please_select_driver_and_car_first);

        this.ivClose.setOnClickListener(v -> dismiss());
        this.btnOk.setOnClickListener(v -> dismiss());
    }
}
