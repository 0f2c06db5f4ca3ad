package eup.com.liquortest.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A plain driver record that can be shown as a list item and passed between components through a
 * Parcel.
 */
public class Driver implements IShowItem, Parcelable {
   /**
    * Either field may be null. writeString and readString carry a null through the Parcel.
    */
   public  String CD_ID;
   public  String CD_Name;

    public Driver() {
    }

    protected Driver(Parcel in) {
        // The read order must match the write order in writeToParcel.
        CD_ID = in.readString();
        CD_Name = in.readString();
    }

    public static final Creator<Driver> CREATOR = new Creator<Driver>() {
        @Override
        public Driver createFromParcel(Parcel in) {
            return new Driver(in);
        }

        @Override
        public Driver[] newArray(int size) {
            return new Driver[size];
        }
    };

    @Override
    public String getIShowItemId() {
        // The item id is CD_ID, and the display name is CD_Name.
        return this.CD_ID;
    }
    @Override
    public String getIShowItemName() {
        return this.CD_Name;
    }

    @Override
    public int describeContents() {
        // 0 means the parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(CD_ID);
        dest.writeString(CD_Name);
    }
}
