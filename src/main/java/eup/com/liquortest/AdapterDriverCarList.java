/*
 * Shows a flat list of IShowItem entries as a grid of three per row: row p displays list indexes
 * 3p, 3p+1 and 3p+2, each as a name, a radio button and a button. Tapping a slot's name or button
 * hands its flat list index to the IAccessData callback. A slot's radio button is checked when its
 * item id equals the callback's getCurrentId(). The list is kept by reference, so the owner
 * changes it in place and then notifies the adapter.
 */
package eup.com.liquortest;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import eup.com.liquortest.model.IShowItem;

import java.util.List;

public class AdapterDriverCarList extends RecyclerView.Adapter<AdapterDriverCarList.MyViewHolder> {
    /**
     * Holds the views of one row's three slots: the unsuffixed, _1 and _2 views are the first,
     * second and third column.
     */
    static class MyViewHolder extends RecyclerView.ViewHolder {

        private final IAccessData iAccessData;
        TextView tvName;
        TextView tvName_1;
        TextView tvName_2;

        RadioButton rbChoose;
        RadioButton rbChoose_1;
        RadioButton rbChoose_2;

        Button btnChoose;
        Button btnChoose_1;
        Button btnChoose_2;

        MyViewHolder(View view, IAccessData iAccessData) {
            super(view);
            this.iAccessData = iAccessData;
            tvName = view.findViewById(R.id.adapter_item_driver_car_tv);
            tvName_1 = view.findViewById(R.id.adapter_item_driver_car_tv_1);
            tvName_2 = view.findViewById(R.id.adapter_item_driver_car_tv_2);
            rbChoose = view.findViewById(R.id.adapter_item_driver_car_rb);
            rbChoose_1 = view.findViewById(R.id.adapter_item_driver_car_rb_1);
            rbChoose_2 = view.findViewById(R.id.adapter_item_driver_car_rb_2);
            btnChoose = view.findViewById(R.id.adapter_item_driver_car_btn);
            btnChoose_1 = view.findViewById(R.id.adapter_item_driver_car_btn_1);
            btnChoose_2 = view.findViewById(R.id.adapter_item_driver_car_btn_2);
        }
    } // end class MyViewHolder extends RecyclerView.ViewHolder;

    @Override
    public int getItemCount() {
        // Row count is size/3 + 1 when the size divides by 3 and size/3 + 2 otherwise, so there is
        // always one row beyond those needed. For example, 6 items give 3 rows with the third
        // fully blank, 7 items give 4 rows where row 2 holds only index 6 and row 3 is blank, and
        // an empty list gives 1 blank row.
        if (this.listItem.size() % 3 == 0)
            return this.listItem.size() / 3 + 1;
        return this.listItem.size()/ 3 + 2;
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_item_driver_car, parent, false);
        return new MyViewHolder(view, this.iAccessData);
    }

    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {
        // Maps the row position to the flat indexes of its three slots; position 2, for example,
        // covers indexes 6, 7 and 8. Indexes past the list end are allowed here and are handled by
        // the visibility checks below.
        int index = position * 3;
        int index_1 = index + 1;
        int index_2 = index_1 + 1;

        // Listeners are set on every bind rather than in the holder because a recycled holder
        // moves to another row, and each new lambda replaces the old one with this row's captured
        // indexes.
        holder.tvName.setOnClickListener((View v) -> {
            if(this.iAccessData != null) {
                iAccessData.onItemChoosed(v, index);
            }
        });
        holder.tvName_1.setOnClickListener((View v) -> {
            if(this.iAccessData != null) {
                iAccessData.onItemChoosed(v, index_1);
            }
        });
        holder.tvName_2.setOnClickListener((View v) -> {
            if(this.iAccessData != null) {
                iAccessData.onItemChoosed(v, index_2);
            }
        });
        holder.btnChoose.setOnClickListener((View v) -> {
            if(this.iAccessData != null) {
                iAccessData.onItemChoosed(v, index);
            }
        });
        holder.btnChoose_1.setOnClickListener((View v) -> {
            if(this.iAccessData != null) {
                iAccessData.onItemChoosed(v, index_1);
            }
        });
        holder.btnChoose_2.setOnClickListener((View v) -> {
            if(this.iAccessData != null) {
                iAccessData.onItemChoosed(v, index_2);
            }
        });

        // A slot whose index is inside the list is shown and filled, and one past the end is made
        // INVISIBLE, which keeps its space so the columns stay aligned. Here getCurrentId() is
        // called without the null check used for clicks, so a visible slot needs a non-null
        // callback that returns a non-null id.
        if(index >= 0 && index < this.listItem.size()) {
            holder.tvName.setVisibility(View.VISIBLE);
            holder.rbChoose.setVisibility(View.VISIBLE);
            holder.btnChoose.setVisibility(View.VISIBLE);

            IShowItem item = this.listItem.get(index);
            holder.tvName.setText(item.getIShowItemName());
            // Both branches set the check state, so a recycled holder never keeps a stale check
            // from its previous row.
            if(this.iAccessData.getCurrentId().equals(item.getIShowItemId()))
                holder.rbChoose.setChecked(true);
            else
                holder.rbChoose.setChecked(false);
        }
        else {
            holder.tvName.setVisibility(View.INVISIBLE);
            holder.rbChoose.setVisibility(View.INVISIBLE);
            holder.btnChoose.setVisibility(View.INVISIBLE);
        }

        if(index_1 >= 0 && index_1 < this.listItem.size()) {
            holder.tvName_1.setVisibility(View.VISIBLE);
            holder.rbChoose_1.setVisibility(View.VISIBLE);
            holder.btnChoose_1.setVisibility(View.VISIBLE);

            IShowItem item = this.listItem.get(index_1);
            holder.tvName_1.setText(item.getIShowItemName());
            if(this.iAccessData.getCurrentId().equals(item.getIShowItemId()))
                holder.rbChoose_1.setChecked(true);
            else
                holder.rbChoose_1.setChecked(false);
        }
        else {
            holder.tvName_1.setVisibility(View.INVISIBLE);
            holder.rbChoose_1.setVisibility(View.INVISIBLE);
            holder.btnChoose_1.setVisibility(View.INVISIBLE);
        }

        if(index_2 >= 0 && index_2 < this.listItem.size()) {
            holder.tvName_2.setVisibility(View.VISIBLE);
            holder.rbChoose_2.setVisibility(View.VISIBLE);
            holder.btnChoose_2.setVisibility(View.VISIBLE);

            IShowItem item = this.listItem.get(index_2);
            holder.tvName_2.setText(item.getIShowItemName());
            if(this.iAccessData.getCurrentId().equals(item.getIShowItemId()))
                holder.rbChoose_2.setChecked(true);
            else
                holder.rbChoose_2.setChecked(false);
        }
        else {
            holder.tvName_2.setVisibility(View.INVISIBLE);
            holder.rbChoose_2.setVisibility(View.INVISIBLE);
            holder.btnChoose_2.setVisibility(View.INVISIBLE);
        }
    }

    private Context context = null;
    /**
     * Shared with the owner, not copied; a clicked index refers to this list as it stood when the
     * row was bound.
     */
    private List<IShowItem> listItem = null;
    private IAccessData iAccessData = null;
    AdapterDriverCarList(Context context, List<IShowItem> listItem, IAccessData iAccessData) {
        this.context = context;
        this.listItem = listItem;
        this.iAccessData = iAccessData;
    }

    /**
     * Supplied by the owner: getCurrentId decides which radio button is checked, and onItemChoosed
     * receives the clicked view and the flat list index, not the row position.
     */
    public interface IAccessData {
        String getCurrentId();
        void onItemChoosed(View v, int position);
    }

}
