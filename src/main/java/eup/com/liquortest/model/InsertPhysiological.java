package eup.com.liquortest.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One InsertPhysiologicalData upload being put together: the basic driver and car data, then the
 * alcohol test, the blood pressure, or both (Status 7 and 8 stage the alcohol data first and send
 * both in one request from the blood pressure screen).
 */
public class InsertPhysiological {
    private String Cust_ID, Driver_ID, DriverName, Car_Unicode, Car_Number, DriverLog_ID;
    private boolean IsStartWork;
    /**
     * A null object is left out of the request, because JSONObject.put with a null value removes
     * the key.
     */
    private JSONObject AlcoholData, BloodPressureData;

    public InsertPhysiological() {
        // Every field starts in its empty state, so getJason works before setBasic.
        clear();
    }

    public void clear() {
        // DriverLog_ID must never be null, since getJason calls length() on it.
        Cust_ID = Driver_ID = DriverName = Car_Unicode = Car_Number = DriverLog_ID = "";
        IsStartWork = false;
        AlcoholData = null;
        BloodPressureData = null;
    }

    public void setBasic(String Cust_ID, String Driver_ID, String DriverName, String Car_Unicode,
                         String Car_Number, boolean IsStartWork, String DriverLog_ID) {
        this.Cust_ID = Cust_ID;
        this.Driver_ID = Driver_ID;
        this.DriverName = DriverName;
        this.Car_Unicode = Car_Unicode;
        this.Car_Number = Car_Number;
        this.IsStartWork = IsStartWork;
        this.DriverLog_ID = Tool.getEmptyStrIfNullOrOri(DriverLog_ID);
    }

    /**
     * A second call replaces the whole alcohol object, and HaveAlcohol stays true until clear().
     */
    public void setAlcohol(int AlcoholConcentration, boolean IsStandard, int UsageCount, String DeviceID,
                           String DriverImage, String UsageCountCmd) throws JSONException {
        AlcoholData = new JSONObject()
                .put("AlcoholConcentration", AlcoholConcentration)
                .put("IsStandard", IsStandard)
                .put("UsageCount", UsageCount)
                .put("DeviceID", DeviceID)
                .put("DriverImage", DriverImage)
                // put() leaves a null value out
                .put("UsageCountCmd", UsageCountCmd);
    }

    /**
     * A null Integer leaves its key out of BloodPressureData.
     */
    public void setBlooadPressure(Integer HeartRate, Integer HighPressure, Integer LowPressure) throws JSONException {
        BloodPressureData = new JSONObject()
                .put("HeartRate", HeartRate)
                .put("HighPressure", HighPressure)
                .put("LowPressure", LowPressure);
    }

    /**
     * The InsertPhysiologicalData request, in the fields and nesting of DataAccess.uploadTestData;
     * DriverLog_ID is left out when empty.
     */
    public String getJason() throws JSONException {
        JSONObject json = new JSONObject()
                .put("MethodName", "InsertPhysiologicalData")
                .put("Cust_ID", Cust_ID)
                .put("Driver_ID", Driver_ID)
                .put("DriverName", DriverName)
                .put("Car_Unicode", Car_Unicode)
                .put("Car_Number", Car_Number)
                .put("HaveAlcohol", AlcoholData != null)
                .put("IsStartWork", IsStartWork)
                .put("AlcoholData", AlcoholData)
                .put("BloodPressureData", BloodPressureData);
        if (DriverLog_ID.length() > 0)
            json.put("DriverLog_ID", DriverLog_ID);
        return json.toString();
    }
}
