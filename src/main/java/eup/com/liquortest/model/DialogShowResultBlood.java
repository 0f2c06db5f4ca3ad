/*
 * The constructor turns the driver, car and readings into two text blocks, and onCreate binds
 * them, with the photo and the note, to dialog_show_result_blood. The photo and the note are each
 * hidden when they have nothing to show, so DialogShowResultBloodJ21 reuses the whole dialog by
 * passing a null photo.
 */
package eup.com.liquortest.model;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import eup.com.liquortest.R;

/**
 * Dialog showing a blood pressure result: photo, driver and car lines, heart rate, high and low
 * pressure and an optional check note. Only its finish button closes it.
 */
public class DialogShowResultBlood extends Dialog {

    private Bitmap photo;
    private String checkInfo, result, resultVal;

    public DialogShowResultBlood(Context context, Bitmap photo, String checkInfo, String driverName, String carNumber,
                                 Integer heartRate, Integer highPressure, Integer lowPressure) {
        super(context, R.style.MyDialogTransparent);
        this.photo = photo;
        this.checkInfo = checkInfo;
        // result holds two lines: the driver label with the name, then the car label with the
        // number. For heart rate 70, high 128 and low 82, resultVal reads the heart rate label
        // with 70, then the pressure label with 128/82 mmHg. A null Integer prints as null.
        result = context.getString(R.string.driver) + driverName + "\n" +
                context.getString(R.string.car_number) + carNumber;
        resultVal = context.getString(R.string.heart_rate) + heartRate + "\n" +
                context.getString(R.string.high_low_pressure) + highPressure + "/" + lowPressure + " mmHg";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_show_result_blood);

        // The lookups must follow setContentView, because findViewById finds nothing before the
        // layout is set.
        ViewGroup vgOuter = findViewById(R.id.dialog_show_result_blood_ll_outer);
        ImageView ivPhoto = findViewById(R.id.dialog_show_result_blood_iv_photo);
        TextView tvCheckInfo = findViewById(R.id.dialog_show_result_blood_tv_check_info);
        TextView tvInfo = findViewById(R.id.dialog_show_result_blood_tv_info);
        TextView tvInfoVal = findViewById(R.id.dialog_show_result_blood_tv_info_val);
        TextView tvFinish = findViewById(R.id.dialog_show_result_blood_tv_finish);

        Tool.setViewGroupSize(vgOuter, 0.9f, 0.9f);
        setCancelable(false);

        // The J21 meter takes no photo.
        if (photo == null)
            ivPhoto.setVisibility(View.GONE);
        else
            ivPhoto.setImageBitmap(photo);
        // A note of only whitespace counts as none and hides its view.
        if (checkInfo == null || checkInfo.trim().length() <= 0)
            tvCheckInfo.setVisibility(View.GONE);
        else
            tvCheckInfo.setText(checkInfo);
        tvInfo.setText(result);
        tvInfoVal.setText(resultVal);

        tvFinish.setOnClickListener(view -> onFinishClick());
    }

    public void onFinishClick() {
        dismiss();
    }
}
