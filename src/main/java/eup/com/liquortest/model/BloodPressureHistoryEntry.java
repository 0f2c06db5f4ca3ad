/*
 * Holds one blood pressure record with driver, vehicle, time, heart rate and both pressures, all
 * kept as public strings.
 */
package eup.com.liquortest.model;

public class BloodPressureHistoryEntry {
    public String ID;
    public String Time;
    public String DriverName;
    public String CarNumber;
    public String HeartRate;
    public String LowPressure;
    public String HighPressure;

    /**
     * The constructor takes the high pressure before the low one, the reverse of the field order,
     * so callers must pass them in that order.
     */
    public BloodPressureHistoryEntry(String ID, String Time, String DriverName, String CarNumber, String HeartRate, String HighPressure, String LowPressure) {
        this.ID = ID;
        this.Time = Time;
        this.DriverName = DriverName;
        this.CarNumber = CarNumber;
        this.HeartRate = HeartRate;
        this.LowPressure = LowPressure;
        this.HighPressure = HighPressure;
    }
}
