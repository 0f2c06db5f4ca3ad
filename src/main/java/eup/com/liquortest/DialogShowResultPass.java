/*
 * Shows a pass result dialog that the user cannot cancel, with a photo, driver and car text, the
 * test value to two decimals in mg/L, and an optional check-info line. It follows the same steps
 * as the fail dialog but has a single finish control and no try-again row. Strings are built in
 * the constructor. onCreate binds the views, and for status 7 or 8 it hides the check info and
 * relabels the finish text with the nextstep string.
 */
package eup.com.liquortest;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import eup.com.liquortest.model.Tool;

import java.text.DecimalFormat;

public class DialogShowResultPass extends Dialog {

    private Bitmap photo;
    private String result, resultVal;


    private ViewGroup vgOuter;
    private ImageView ivPhoto, ivFinish;
    private TextView tvInfo, tvInfoVal, tvFinish,tvCheckInfo;

   private String checkInfo;
int status;
    public DialogShowResultPass(Context context, Bitmap photo, String checkInfo,String driverName, String carNumber, double testValue,int status) {
        super(context, R.style.MyDialogTransparent);
        this.photo = photo;
        this.checkInfo=checkInfo;
        result = context.getString(R.string.driver) + driverName + "\n" +
                context.getString(R.string.car_number) + carNumber;
        // DecimalFormat("0.00") pads and rounds, so 0.1 shows as "0.10 mg/L".
        resultVal = context.getString(R.string.liquor_test_value___) + new DecimalFormat("0.00").format(testValue) + " mg/L";
        this.status=status;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, as Android requires.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_show_result_pass);

        vgOuter = (ViewGroup) findViewById(R.id.dialog_show_result_pass_ll_outer);
        ivPhoto = (ImageView) findViewById(R.id.dialog_show_result_pass_iv_photo);
        ivFinish = (ImageView) findViewById(R.id.dialog_show_result_pass_iv_finish);
        tvCheckInfo=(TextView)findViewById(R.id.dialog_show_result_pass_tv_check_info) ;
        tvInfo = (TextView) findViewById(R.id.dialog_show_result_pass_tv_info);
        tvInfoVal = (TextView) findViewById(R.id.dialog_show_result_pass_tv_info_val);

        tvFinish = (TextView) findViewById(R.id.dialog_show_result_pass_tv_finish);

        Tool.setViewGroupSize(vgOuter, 0.9f, 0.9f);

        // With cancel disabled, the back key and outside touches do nothing; onFinishClick is the
        // only dismiss in this class.
        setCancelable(false);

        ivPhoto.setImageBitmap(photo);
        if(status==7||status==8){
            tvCheckInfo.setVisibility(View.GONE);
        }else {
            // Null or blank check info hides the view; for example "  " trims to "" and is not
            // shown.
            if(checkInfo==null||checkInfo.trim().length()<=0)
                tvCheckInfo.setVisibility(View.GONE);
            else
                tvCheckInfo.setText(checkInfo);
        }
        tvInfo.setText(result);
        tvInfoVal.setText(resultVal);

        ivFinish.setOnClickListener(view -> onFinishClick());
        tvFinish.setOnClickListener(view -> onFinishClick());
        if(status==7||status==8){
        tvFinish.setText(R.string.nextstep);
        }

    }// end onCreate()



    public void onFinishClick() {
        dismiss();
    }
}
