/*
 * Shows a three-tab record dialog for alcohol tests, punch-card check records and blood pressure,
 * each with its own RecyclerView, list and adapter. A tab click, or onStart, sets mode and calls
 * updateAll. updateAll toggles the bars and panels, then starts a worker thread that fetches only
 * that tab's data through DataAccess. The result is posted to the UI handler, where the tab's list
 * is cleared, refilled and its adapter notified. An error callback shows a connection-error toast
 * and dismisses. The title carries today's date from the server-adjusted clock.
 */
package eup.com.liquortest;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import eup.com.liquortest.model.AlcoholHistoryEntry;
import eup.com.liquortest.model.BloodPressureHistoryEntry;
import eup.com.liquortest.model.DataAccess;
import eup.com.liquortest.model.PunchCardRecordEntry;
import eup.com.liquortest.model.Tool;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class DialogTestRecord extends Dialog {

    /**
     * One static format serves the Time, StartTime and EndTime strings; every parse with it runs
     * inside a Runnable posted to getUIHandler(), not on the worker threads.
     */
    private static final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private static final SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy/MM/dd");

    private ViewGroup vgOuter, vgTest, vgCheck, vgBlood;
    private RecyclerView rv0, rv1, rv2;
    private ImageView ivClose;
    private Button btnOk;
    private TextView tvTest, tvCheck, tvBlood,tv_title;
    private View vTestBar, vCheckBar, vBloodBar;

    private AdapterTestRecord_0 adpOfRv_0 = null;
    private AdapterTestRecord_1 adpOfRv_1 = null;
    private AdapterTestRecord_2 adpOfRv_2 = null;
    /**
     * The adapters are built over these same list instances, so the lists are cleared and refilled
     * in place; reassigning them would leave the adapters showing the old lists.
     */
    private List<AdapterTestRecord_0.Item> listOfRv_0 = new ArrayList<>();
    private List<AdapterTestRecord_1.Item> listOfRv_1 = new ArrayList<>();
    private List<AdapterTestRecord_2.Item> listOfRv_2 = new ArrayList<>();

    /**
     * 0 selects the alcohol test tab, 1 the check records and 2 blood pressure, and starting at 0
     * makes onStart open the test tab. Any other value matches no branch in updateAll and changes
     * nothing.
     */
    private int mode = 0;

    public DialogTestRecord(Context context) {
        super(context, R.style.MyDialogTransparent);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_test_record);

        vgOuter = (ViewGroup) findViewById(R.id.dialog_test_record_ll_outer);
        vgTest = (ViewGroup) findViewById(R.id.dialog_test_record_ll_liquor_test);
        vgCheck = (ViewGroup) findViewById(R.id.dialog_test_record_ll_check_record);
        vgBlood = (ViewGroup) findViewById(R.id.dialog_test_record_ll_blood_pressure);

        ivClose = (ImageView) findViewById(R.id.dialog_test_record_iv_close);
        vTestBar = findViewById(R.id.dialog_test_record_v_test_bar);
        vCheckBar = findViewById(R.id.dialog_test_record_v_check_bar);
        vBloodBar = findViewById(R.id.dialog_test_record_v_blood_bar);

        btnOk = (Button) findViewById(R.id.dialog_test_record_btn_ok);
        rv0 = (RecyclerView) findViewById(R.id.dialog_test_record_rv_liquor_test);
        rv1 = (RecyclerView) findViewById(R.id.dialog_test_record_rv_check);
        rv2 = (RecyclerView) findViewById(R.id.dialog_test_record_rv_blood);

        tvTest = (TextView) findViewById(R.id.dialog_test_record_tv_test);
        tvCheck = (TextView) findViewById(R.id.dialog_test_record_tv_check);
        tvBlood = (TextView) findViewById(R.id.dialog_test_record_tv_blood);
        tv_title=(TextView)findViewById(R.id.tv_title);

        Tool.setViewGroupSize(vgOuter, 0.9f, 0.9f);

        adpOfRv_0 = new AdapterTestRecord_0(getContext(), listOfRv_0);
        rv0.setAdapter(adpOfRv_0);
        rv0.setLayoutManager(new LinearLayoutManager(getContext()));

        adpOfRv_1 = new AdapterTestRecord_1(getContext(), listOfRv_1);
        rv1.setAdapter(adpOfRv_1);
        rv1.setLayoutManager(new LinearLayoutManager(getContext()));

        adpOfRv_2 = new AdapterTestRecord_2(getContext(), listOfRv_2);
        rv2.setAdapter(adpOfRv_2);
        rv2.setLayoutManager(new LinearLayoutManager(getContext()));

        ivClose.setOnClickListener(view -> dismiss());
        btnOk.setOnClickListener(view -> dismiss());

        // A tab click only sets mode and reloads, so the fetch repeats on every click, even on the
        // tab already shown.
        tvTest.setOnClickListener(view -> {
            mode = 0;
            updateAll();
        });
        tvCheck.setOnClickListener(view -> {
            mode = 1;
            updateAll();
        });
        tvBlood.setOnClickListener(view -> {
            mode = 2;
            updateAll();
        });
        // The title is the test_record string followed by the date in yyyy/MM/dd inside
        // parentheses, built from now after Tool.getAppInsideServerTime and Tool.getNoTime.
        tv_title.setText(getContext().getString(R.string.test_record)+"("+sdfDate.format(Tool.getNoTime(Tool.getAppInsideServerTime(new Date())))+")");
    }

    /**
     * onStart runs each time the dialog is shown, so reopening it reloads the current tab.
     */
    @Override
    protected void onStart() {
        super.onStart();

        updateAll();
    }

    /**
     * Visibility and loading both follow mode. The bars switch between VISIBLE and INVISIBLE, so
     * the tab row keeps its layout. The panels switch to GONE, so only the selected one takes
     * space.
     */
    private void updateAll() {
        if(mode==0){
            vTestBar.setVisibility(View.VISIBLE);
            vCheckBar.setVisibility(View.INVISIBLE);
            vBloodBar.setVisibility(View.INVISIBLE);

            vgTest.setVisibility(View.VISIBLE);
            vgCheck.setVisibility(View.GONE);
            vgBlood.setVisibility(View.GONE);
        }else if(mode==1){
            vTestBar.setVisibility(View.INVISIBLE);
            vCheckBar.setVisibility(View.VISIBLE);
            vBloodBar.setVisibility(View.INVISIBLE);

            vgTest.setVisibility(View.GONE);
            vgCheck.setVisibility(View.VISIBLE);
            vgBlood.setVisibility(View.GONE);
        }else if(mode==2){
            vTestBar.setVisibility(View.INVISIBLE);
            vCheckBar.setVisibility(View.INVISIBLE);
            vBloodBar.setVisibility(View.VISIBLE);

            vgTest.setVisibility(View.GONE);
            vgCheck.setVisibility(View.GONE);
            vgBlood.setVisibility(View.VISIBLE);
        }

        // update 歷史紀錄
        if (mode == 0) {
            // Fast tab switches can start several threads at once, but each writes only its own
            // list and adapter, so a late alcohol result never lands in another tab.
            new Thread(() -> {
                // The lambda is the error callback handed to DataAccess; it posts the toast and
                // dismiss to the UI handler instead of running them on this worker thread.
                List<AlcoholHistoryEntry> list = DataAccess.getGetAlcoholHistoryByCust(App.getApp().getLoginResult().Cust_ID, () -> {
                    try {
                        App.getApp().getUIHandler().post(() -> {
                            try {
                                Tool.toastOnUI(getContext().getString(R.string.conn_error), true);
                                dismiss();
                            } catch (Exception e2) {
                                Tool.handleError(e2);
                            }
                        });
                    } catch (Exception e1) {
                        Tool.handleError(e1);
                    }
                });
                try {
                    // The list is cleared, refilled and the adapter notified only inside this
                    // post, so the RecyclerView's data never changes from the worker thread.
                    App.getApp().getUIHandler().post(() -> {
                        try {
                            listOfRv_0.clear();

                            for (int i = 0; i < list.size(); i++) {
                                AlcoholHistoryEntry e = list.get(i);

                                // AlcoholConcentration is a numeric string divided by 100, and
                                // 0.15 is the fail boundary: "15" gives 0.15 and failed, while
                                // "14" gives 0.14 and qualified. A non-numeric string throws and
                                // ends the loop the same way a bad Time does.
                                double a = Double.parseDouble(e.AlcoholConcentration) / 100;
                                String result = "";
                                if (a >= 0.15d)
                                    result = getContext().getString(R.string.failed);
                                else
                                    result = getContext().getString(R.string.qualified);

                                // A Time not in yyyy-MM-dd HH:mm:ss throws ParseException and
                                // stops the rest of the loop; the rows before it are shown.
                                AdapterTestRecord_0.Item item = new AdapterTestRecord_0.Item(
                                        sdf.parse(e.Time),
                                        e.DriverName,
                                        e.CarNumber,
                                        result,
                                        a
                                );
                                listOfRv_0.add(item);
                            }
                        } catch (Exception e) {
                            Tool.handleError(e);
                        } finally {
                            // the list was cleared above: the view follows it even after an error
                            adpOfRv_0.notifyDataSetChanged();
                        }
                    });
                } catch (Exception e) {
                    // This is reached only if posting itself throws; errors in the rows are caught
                    // inside the Runnable.
                    Tool.handleError(e);
                }
            }).start();
        }
        // update 打卡紀錄
        else if (mode == 1) {
            new Thread(() -> {
                // Check records are fetched by the login's Team_ID, whereas the other two tabs use
                // Cust_ID.
                List<PunchCardRecordEntry> list = DataAccess.getPunchCardRecord(App.getApp().getLoginResult().Team_ID, () -> {
                    try {
                        App.getApp().getUIHandler().post(() -> {
                            try {
                                Tool.toastOnUI(getContext().getString(R.string.conn_error), true);
                                dismiss();
                            } catch (Exception e2) {
                                Tool.handleError(e2);
                            }
                        });
                    } catch (Exception e1) {
                        Tool.handleError(e1);
                    }
                });
                try {
                    App.getApp().getUIHandler().post(() -> {
                        try {
                            listOfRv_1.clear();

                            // Both day bounds come from the same server-adjusted instant, so they
                            // describe the same day even if this code runs across midnight.
                            Date temp = Tool.getAppInsideServerTime(new Date());
                            Date noTime = Tool.getNoTime(temp);
                            Date lastSec = Tool.getLastSec(temp);

                            for (int i = 0; i < list.size(); i++) {
                                PunchCardRecordEntry e = list.get(i);

                                // A blank StartTime or EndTime becomes null instead of being
                                // parsed; a non-blank string in another format throws and ends the
                                // loop, keeping the rows added before it.
                                AdapterTestRecord_1.Item item = new AdapterTestRecord_1.Item(
                                        e.Driver_Name,
                                        e.Car_Number,
                                        e.StartTime.trim().length() == 0 ? null : sdf.parse(e.StartTime),
                                        e.EndTime.trim().length() == 0 ? null : sdf.parse(e.EndTime)
                                );

                                // Only inTime is tested. A record stays when inTime is non-null
                                // and noTime <= inTime <= lastSec, with both ends inclusive; every
                                // other record is dropped.
                                if (item.inTime == null ||
                                        noTime.getTime() > item.inTime.getTime() ||
                                        item.inTime.getTime() > lastSec.getTime())
                                    continue;// 不是今天的紀錄, 跳過

                                listOfRv_1.add(item);
                            }
                        } catch (Exception e) {
                            Tool.handleError(e);
                        } finally {
                            // the list was cleared above: the view follows it even after an error
                            adpOfRv_1.notifyDataSetChanged();
                        }
                    });
                } catch (Exception e) {
                    Tool.handleError(e);
                }
            }).start();
        }
        // update 血壓紀錄
        else if (mode == 2) {
            new Thread(() -> {
                // Blood pressure history is fetched by Cust_ID with the same error callback as the
                // test tab.
                List<BloodPressureHistoryEntry> list = DataAccess.getGetBloodPressureHistoryByCust(App.getApp().getLoginResult().Cust_ID, () -> {
                    try {
                        App.getApp().getUIHandler().post(() -> {
                            try {
                                Tool.toastOnUI(getContext().getString(R.string.conn_error), true);
                                dismiss();
                            } catch (Exception e2) {
                                Tool.handleError(e2);
                            }
                        });
                    } catch (Exception e1) {
                        Tool.handleError(e1);
                    }
                });

                try {
                    App.getApp().getUIHandler().post(() -> {
                        try {
                            listOfRv_2.clear();

                            for (int i = 0; i < list.size(); i++) {
                                BloodPressureHistoryEntry e = list.get(i);

                                // HeartRate, HighPressure and LowPressure go into the item exactly
                                // as received, with no range or format check. Only Time is parsed,
                                // and a bad Time ends the loop with the earlier rows kept.
                                AdapterTestRecord_2.Item item = new AdapterTestRecord_2.Item(
                                        sdf.parse(e.Time),
                                        e.DriverName,
                                        e.CarNumber,
                                        e.HeartRate,
                                        e.HighPressure,
                                        e.LowPressure
                                );
                                listOfRv_2.add(item);
                            }
                        } catch (Exception e) {
                            Tool.handleError(e);
                        } finally {
                            // the list was cleared above: the view follows it even after an error
                            adpOfRv_2.notifyDataSetChanged();
                        }
                    });
                } catch (Exception e) {
                    Tool.handleError(e);
                }
            }).start();
        }
    }
}
