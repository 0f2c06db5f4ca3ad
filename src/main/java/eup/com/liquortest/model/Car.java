/*
 * A Parcelable item with two string fields, exposed through IShowItem with Car_Unicode as the id
 * and CS_Number as the display name.
 */
package eup.com.liquortest.model;

import android.os.Parcel;
import android.os.Parcelable;

public class Car implements IShowItem, Parcelable {
   public  String Car_Unicode;
   public  String CS_Number;

    public Car() {
    }

    /**
     * Reads the fields in the order writeToParcel writes them; if either order changes, the other
     * must change too.
     */
    protected Car(Parcel in) {
        Car_Unicode = in.readString();
        CS_Number = in.readString();
    }

    public static final Creator<Car> CREATOR = new Creator<Car>() {
        @Override
        public Car createFromParcel(Parcel in) {
            return new Car(in);
        }

        @Override
        public Car[] newArray(int size) {
            return new Car[size];
        }
    };

    @Override
    public String getIShowItemId() {
        return this.Car_Unicode;
    }
    @Override
    public String getIShowItemName() {
        return this.CS_Number;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(Car_Unicode);
        dest.writeString(CS_Number);
    }
}
