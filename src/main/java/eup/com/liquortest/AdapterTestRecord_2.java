/*
 * Binds one row per record with its date and time, driver, car number, heart rate and a combined
 * high/low pressure reading. Heart rate and both pressures are held as strings and shown exactly
 * as given.
 */
package eup.com.liquortest;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class AdapterTestRecord_2 extends RecyclerView.Adapter<AdapterTestRecord_2.MyViewHolder> {
    static class MyViewHolder extends RecyclerView.ViewHolder {

        TextView tvDate;
        TextView tvDriver;
        TextView tvCarNum;
        TextView tvHeartRate;
        TextView tvHighAndLowPressure;

        MyViewHolder(View view) {
            super(view);
            tvDate = view.findViewById(R.id.adapter_item_test_record_2_date);
            tvDriver = view.findViewById(R.id.adapter_item_test_record_2_driver);
            tvCarNum = view.findViewById(R.id.adapter_item_test_record_2_car_num);
            tvHeartRate = view.findViewById(R.id.adapter_item_test_record_2_result_heartRate);
            tvHighAndLowPressure = view.findViewById(R.id.adapter_item_test_record_2_result_high_low_Pressure);
        }
    } // end class MyViewHolder extends RecyclerView.ViewHolder;

    @Override
    public int getItemCount() {
        return this.list.size();
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_item_test_record_2, parent, false);
        return new MyViewHolder(view);
    }

    private static final SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {
        Item item = this.list.get(position);
        // date is formatted without a null check, so each record needs one.
        holder.tvDate.setText(sdf.format(item.date));
        holder.tvDriver.setText(item.driver);
        holder.tvCarNum.setText(item.carNum);
        // heartRate is a String, so this call uses setText(CharSequence), not the int resource-id
        // overload.
        holder.tvHeartRate.setText(item.heartRate);
        // Joins the pressures as high/low: a high of "120" and a low of "80" show as 120/80, and a
        // null string appears as the text null through concatenation.
        holder.tvHighAndLowPressure.setText(item.highPressure + "/" + item.lowPressure);
    }

    private Context context = null;
    private List<Item> list = null;
    /**
     * Keeps the caller's list by reference; getItemCount and binding read it live.
     */
    AdapterTestRecord_2(Context context, List<Item> list) {
        this.context = context;
        this.list = list;
    }

    public static class Item {
        public Date date = null;
        public String driver;
        public String carNum;
        public String heartRate;
        public String lowPressure;
        public String highPressure;
        /**
         * The parameters take highPressure before lowPressure, the reverse of the field order, so
         * callers must follow the parameter order.
         */
        public Item(Date date, String driver, String carNum, String heartRate, String highPressure, String lowPressure) {
            this.date = date;
            this.driver = driver;
            this.carNum = carNum;
            this.heartRate = heartRate;
            this.lowPressure = lowPressure;
            this.highPressure = highPressure;
        }
    }
}
