/*
 * Holds one alcohol test record: who was tested, in which vehicle, when, whether the result met
 * the standard and the measured concentration, all as public strings.
 */
package eup.com.liquortest.model;

public class AlcoholHistoryEntry {
    public String ID;
    public String Time;
    public String DriverName;
    public String CarNumber;
    public String IsStandard;
    public String AlcoholConcentration;

    public AlcoholHistoryEntry(String ID, String Time, String DriverName, String CarNumber, String IsStandard, String AlcoholConcentration) {
        this.ID = ID;
        this.Time = Time;
        this.DriverName = DriverName;
        this.CarNumber = CarNumber;
        this.IsStandard = IsStandard;
        this.AlcoholConcentration = AlcoholConcentration;
    }
}
