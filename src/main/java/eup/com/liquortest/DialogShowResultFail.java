/*
 * Shows a result dialog that the user cannot cancel. It holds a photo, driver and car text, the
 * test value to two decimals in mg/L, an optional check-info line and an optional try-again row.
 * The constructor builds both text strings from the Context up front, so onCreate only binds views
 * and copies stored values into them. For status 7 or 8, onCreate hides the check info whatever it
 * holds and relabels the finish text with the nextstep string.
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

public class DialogShowResultFail extends Dialog {

    private Bitmap photo;
    private String result, resultVal;
    private boolean showTryAgain;


    private ViewGroup vgOuter, vgTryAgain;
    private ImageView ivPhoto, ivFinish, ivTryAgain;
    private TextView tvInfo, tvInfoVal, tvFinish, tvTryAgain,tvCheckInfo;

private String checkInfo;
int status;
    /**
     * testValue goes through DecimalFormat("0.00") before " mg/L" is appended, so 0.3 becomes
     * "0.30" and 0.256 becomes "0.26".
     */
    public DialogShowResultFail(Context context, Bitmap photo, String checkInfo, String driverName, String carNumber, double testValue, boolean showTryAgain,int status) {
        super(context, R.style.MyDialogTransparent);
        this.photo = photo;
        this.checkInfo=checkInfo;

        result = context.getString(R.string.driver) + driverName + "\n" +
                context.getString(R.string.car_number) + carNumber;
        resultVal = context.getString(R.string.liquor_test_value___) + new DecimalFormat("0.00").format(testValue) + " mg/L";
        this.showTryAgain = showTryAgain;
        this.status=status;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must come before setContentView, because Android rejects window features requested
        // after content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_show_result_fail);

        vgOuter = (ViewGroup) findViewById(R.id.dialog_show_result_fail_ll_outer);
        vgTryAgain = (ViewGroup) findViewById(R.id.dialog_show_result_fail_ll_try_again);
        ivPhoto = (ImageView) findViewById(R.id.dialog_show_result_fail_iv_photo);
        tvCheckInfo=(TextView)findViewById(R.id.dialog_show_result_fail_tv_check_info) ;
        ivFinish = (ImageView) findViewById(R.id.dialog_show_result_fail_iv_finish);
        ivTryAgain = (ImageView) findViewById(R.id.dialog_show_result_fail_iv_try_again);
        tvInfo = (TextView) findViewById(R.id.dialog_show_result_fail_tv_info);
        tvInfoVal = (TextView) findViewById(R.id.dialog_show_result_fail_tv_info_val);

        tvFinish = (TextView) findViewById(R.id.dialog_show_result_fail_tv_finish);
        tvTryAgain = (TextView) findViewById(R.id.dialog_show_result_fail_tv_try_again);


        Tool.setViewGroupSize(vgOuter, 0.9f, 0.9f);

        // The back key and outside touches cannot close the dialog, so within this class only the
        // finish and try-again handlers dismiss it.
        setCancelable(false);

        ivPhoto.setImageBitmap(photo);
        if(status==7||status==8){
            tvCheckInfo.setVisibility(View.GONE);
        }else {
            // A null, empty or whitespace-only value such as "   " trims to length 0 and hides the
            // view instead of showing a blank row.
            if(checkInfo==null||checkInfo.trim().length()<=0)
                tvCheckInfo.setVisibility(View.GONE);
            else
                tvCheckInfo.setText(checkInfo);
        }

        tvInfo.setText(result);
        tvInfoVal.setText(resultVal);

        ivFinish.setOnClickListener(view -> onFinishClick());
        tvFinish.setOnClickListener(view -> onFinishClick());

        // Without try-again the whole row group is hidden, and its image and text get no
        // listeners.
        if (showTryAgain) {
            ivTryAgain.setOnClickListener(view -> onTryAgainClick());
            tvTryAgain.setOnClickListener(view -> onTryAgainClick());
        } else {
            vgTryAgain.setVisibility(View.GONE);
        }
        if(status==7||status==8){
            tvFinish.setText(R.string.nextstep);
        }

    }// end onCreate()

    /**
     * This does exactly what onFinishClick does; the two differ only in which views trigger them.
     */
    public void onTryAgainClick() {
        dismiss();
    }

    public void onFinishClick() {
        dismiss();
    }
}
