/*
 * Dialog that lists drivers (mode 0) or car numbers (any other mode) in the three-column
 * AdapterDriverCarList grid and filters them through a keyword box. Each text change rebuilds the
 * shown list from the original copy and refreshes the adapter. Tapping an entry records its id as
 * current, passes that id and item to the onSelected hook, and closes the dialog. The entry whose
 * id equals currentId shows as checked.
 */
package eup.com.liquortest;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import eup.com.liquortest.model.IShowItem;
import eup.com.liquortest.model.Tool;

import java.util.ArrayList;
import java.util.List;

public class DialogDriverCarList extends Dialog {
    private TextView tvTitle;
    private ImageView ivClose;
    private RecyclerView rvList;
    private EditText etKeywords;
    private ViewGroup vgOuter;
    private AdapterDriverCarList adapterOfRv = null;
    /**
     * The same list instance is given to the adapter, so it is cleared and refilled in place and
     * never reassigned.
     */
    private List<IShowItem> itemListOfRv = new ArrayList<>();
    /**
     * A copy of the caller's list taken in the constructor; filtering reads it and never changes
     * it.
     */
    private List<IShowItem> itemListOri = new ArrayList<>();
    private int mode = 0; // 0:司機, 1:車號
    private String currentId = "";
    private String currentIdForPosition = "";
    private String keywords = "";
    public DialogDriverCarList(Context context, int mode, List<? extends IShowItem> itemListOri, String currentId) {
        super(context, R.style.MyDialogTransparent);
        this.mode = mode;
        this.itemListOri.addAll(itemListOri);
        this.currentId = currentId;
        this.currentIdForPosition = currentId;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.dialog_driver_car_list);

        this.vgOuter = findViewById(R.id.dialog_driver_car_list_ll_outer);
        this.tvTitle = findViewById(R.id.dialog_driver_car_list_tv_title);
        this.ivClose = findViewById(R.id.dialog_driver_car_list_iv_close);
        this.rvList = findViewById(R.id.dialog_driver_car_list_rv_list);
        this.etKeywords = findViewById(R.id.dialog_driver_car_list_et_keywords);
        Tool.setViewGroupSize(vgOuter, 0.9f,0.9f);
        this.tvTitle.setText(this.mode == 0 ? R.string.please_choose_driver : R.string.please_choose_car_number);

        this.ivClose.setOnClickListener((View v) -> {
            this.dismiss();
        });

        this.adapterOfRv = new AdapterDriverCarList(this.getContext(), this.itemListOfRv, new AdapterDriverCarList.IAccessData() {
            @Override
            public String getCurrentId() {
                return currentId;
            }

            @Override
            public void onItemChoosed(View v, int position) {
                // position is a flat index into the filtered itemListOfRv, not into itemListOri.
                currentId = itemListOfRv.get(position).getIShowItemId();
                currentIdForPosition = currentId;
                // onSelected does nothing in this class; a subclass overrides it to receive the
                // choice.
                onSelected(currentId, itemListOfRv.get(position));
                dismiss();
            }
        });
        this.rvList.setAdapter(this.adapterOfRv);

        this.rvList.setLayoutManager(new LinearLayoutManager(this.getContext()));

        this.etKeywords.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The keyword is trimmed, so a box holding only spaces counts as empty and shows
                // the full list.
                keywords = etKeywords.getText().toString().trim();
                updateAll();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Fills the grid once at creation; by this point the adapter that updateAll notifies
        // already exists.
        this.updateAll();
    }

    protected void onSelected(String currentId, IShowItem iShowItem) {

    }

    private void updateAll() {
        this.updateRvData();
        this.adapterOfRv.notifyDataSetChanged();
    }

    private void updateRvData() {
        this.itemListOfRv.clear();
        // Case-insensitive substring match on the item name: with names Amy, Bob and Tom, typing
        // "O" keeps Bob and Tom at filtered indexes 0 and 1.
        if(this.keywords.length() > 0) {
            for(IShowItem item : this.itemListOri) {
                if(item.getIShowItemName().toLowerCase().contains(this.keywords.toLowerCase()))
                    this.itemListOfRv.add(item);
            }
        }
        else {
            this.itemListOfRv.addAll(this.itemListOri);
        }
    }
}
