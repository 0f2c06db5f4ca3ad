/*
 * Binds one test record per row, showing its date and time, driver, car number, result text and a
 * result value with two decimals. The result text and value turn red when the value is 0.15 or
 * more and dark gray otherwise.
 */
package eup.com.liquortest;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class AdapterTestRecord_0 extends RecyclerView.Adapter<AdapterTestRecord_0.MyViewHolder> {
    static class MyViewHolder extends RecyclerView.ViewHolder {

        TextView tvDate;
        TextView tvDriver;
        TextView tvCarNum;
        TextView tvResultInfo;
        TextView tvResultVal;

        MyViewHolder(View view) {
            super(view);
            tvDate = view.findViewById(R.id.adapter_item_test_record_0_date);
            tvDriver = view.findViewById(R.id.adapter_item_test_record_0_driver);
            tvCarNum = view.findViewById(R.id.adapter_item_test_record_0_car_num);
            tvResultInfo = view.findViewById(R.id.adapter_item_test_record_0_result_info);
            tvResultVal = view.findViewById(R.id.adapter_item_test_record_0_result_val);
        }
    } // end class MyViewHolder extends RecyclerView.ViewHolder;

    @Override
    public int getItemCount() {
        return this.list.size();
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_item_test_record_0, parent, false);
        return new MyViewHolder(view);
    }

    /**
     * Both formatters are static and shared by every instance of this adapter; the date pattern
     * gives year/month/day with 24-hour time to the second.
     */
    private static final SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
    private static final DecimalFormat decimalFormat = new DecimalFormat("0.00");
    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {
        // item.date is formatted without a null check, so every record shown here needs a date.
        Item item = this.list.get(position);
        holder.tvDate.setText(sdf.format(item.date));
        holder.tvDriver.setText(item.driver);
        holder.tvCarNum.setText(item.carNum);
        holder.tvResultInfo.setText(item.resultInfo);
        // The shown value is rounded by DecimalFormat, but the color test below uses the raw
        // double: 0.149 displays as 0.15 yet stays gray, while 0.150 displays as 0.15 and turns
        // red.
        holder.tvResultVal.setText(decimalFormat.format(item.resultVal));
        if(item.resultVal >= 0.15) {
            holder.tvResultInfo.setTextColor(Color.RED);
            holder.tvResultVal.setTextColor(Color.RED);
        }
        else {
            // The gray is set explicitly because a recycled holder may still carry red from an
            // earlier row.
            int color = Color.parseColor("#4F4F4F");
            holder.tvResultInfo.setTextColor(color);
            holder.tvResultVal.setTextColor(color);
        }
    }

    private Context context = null;
    private List<Item> list = null;
    AdapterTestRecord_0(Context context, List<Item> list) {
        this.context = context;
        this.list = list;
    }

    /**
     * Record with public fields; resultVal drives both the two-decimal text and the red threshold.
     */
    public static class Item {
        public Date date = null;
        public String driver;
        public String carNum;
        public String resultInfo;
        public double resultVal;
        public Item(Date date, String driver, String carNum, String resultInfo, double resultVal) {
            this.date = date;
            this.driver = driver;
            this.carNum = carNum;
            this.resultInfo = resultInfo;
            this.resultVal = resultVal;
        }
    }
}
