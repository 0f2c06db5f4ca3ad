/*
 * Binds one row per record with its driver, its car number, and its entry and exit times shown
 * only as 24-hour hours and minutes; a missing time shows as empty text.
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

public class AdapterTestRecord_1 extends RecyclerView.Adapter<AdapterTestRecord_1.MyViewHolder> {
    static class MyViewHolder extends RecyclerView.ViewHolder {

        TextView tvDriver;
        TextView tvCarNum;
        TextView tvInTime;
        TextView tvOutTime;

        MyViewHolder(View view) {
            super(view);
            tvDriver = view.findViewById(R.id.adapter_item_test_record_1_driver);
            tvCarNum = view.findViewById(R.id.adapter_item_test_record_1_car_num);
            tvInTime = view.findViewById(R.id.adapter_item_test_record_1_in_time);
            tvOutTime = view.findViewById(R.id.adapter_item_test_record_1_out_time);
        }
    } // end class MyViewHolder extends RecyclerView.ViewHolder;

    @Override
    public int getItemCount() {
        // Row count is the size of the list the constructor received, read live, so the owner's
        // later edits appear after a notify call.
        return this.list.size();
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_item_test_record_1, parent, false);
        return new MyViewHolder(view);
    }

    /**
     * Only hour and minute are kept, so records from different days with the same clock time read
     * the same.
     */
    private static final SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {
        Item item = this.list.get(position);
        holder.tvDriver.setText(item.driver);
        holder.tvCarNum.setText(item.carNum);
        // A null time writes an empty string instead of skipping the call, so a recycled row does
        // not keep the previous record's time.
        holder.tvInTime.setText(item.inTime == null ? "" : sdf.format(item.inTime));
        holder.tvOutTime.setText(item.outTime == null ? "" : sdf.format(item.outTime));
    }

    private Context context = null;
    private List<Item> list = null;
    AdapterTestRecord_1(Context context, List<Item> list) {
        this.context = context;
        this.list = list;
    }

    /**
     * Either time may be null, as the bind step checks; driver and car number are shown as given.
     */
    public static class Item {
        public String driver;
        public String carNum;
        public Date inTime;
        public Date outTime;
        public Item(String driver, String carNum, Date inTime, Date outTime) {
            this.driver = driver;
            this.carNum = carNum;
            this.inTime = inTime;
            this.outTime = outTime;
        }
    }
}
