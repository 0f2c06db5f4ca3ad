package eup.com.liquortest.model;

import android.content.Context;

/**
 * The J21 blood pressure result: the same dialog without a photo.
 */
public class DialogShowResultBloodJ21 extends DialogShowResultBlood {

    public DialogShowResultBloodJ21(Context context, String checkInfo, String driverName, String carNumber,
                                    Integer heartRate, Integer highPressure, Integer lowPressure) {
        // The null photo makes the parent hide its image view.
        super(context, null, checkInfo, driverName, carNumber, heartRate, highPressure, lowPressure);
    }
}
