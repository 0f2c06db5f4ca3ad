package eup.com.liquortest.model;

/**
 * Plain holder for one check-in/check-out record. The times are kept as the strings they were
 * given; an empty string means no time.
 */
public class PunchCardRecordEntry {
    public String Driver_Name;
    public String Car_Number;
    public String StartTime;
    public String EndTime;

    /**
     * The values are kept unparsed, so a null stays null.
     */
    public PunchCardRecordEntry(String Driver_Name, String Car_Number, String StartTime, String EndTime) {
        this.Driver_Name = Driver_Name;
        this.Car_Number = Car_Number;
        this.StartTime = StartTime;
        this.EndTime = EndTime;
    }
}
