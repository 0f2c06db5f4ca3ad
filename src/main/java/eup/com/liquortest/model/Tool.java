/*
 * Static helpers used across the app: byte commands and GATT UUIDs for two kinds of Bluetooth
 * meters, a queue that writes GATT descriptors one at a time, and utilities for posting work,
 * toasts and dialogs, files, JPEG compression, dates, location lookup and network checks. Several
 * helpers share static state: blnTest widens toast output, setAddr's location callback fills
 * strAddress for getAddress, blnShowAlertDialog keeps OK dialogs to one at a time, and
 * dialogFinishGetSysTime holds the clock thread's error dialog. The descriptor queue advances only
 * when onDescriptorWritten is called from the GATT callback after each writeDescriptor. Most
 * failures are caught and passed to handleError, which logs under DefaultLogTag.
 */
package eup.com.liquortest.model;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattDescriptor;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.location.Address;
import android.location.Geocoder;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.TextView;
import android.widget.Toast;

import eup.com.liquortest.App;
import eup.com.liquortest.R;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

public class Tool {
    /**
     * When true, toastOnUI shows a toast for every message, not only for forced ones.
     */
    public static boolean blnTest = false;

    public static final String DefaultLogTag = "eup";

    //手機藍芽device搜尋到名稱包含這個字串就列出
    public static final String DEVICE_BLUETOOTH_CONTAINS_PAB_NAME = "PAB2000";
    public static final String DEVICE_BLUETOOTH_CONTAINS_PAB_NAME2 = "EUP2000";
    public static final String DEVICE_BLUETOOTH_CONTAINS_HC_NAME = "EUP-HC";
    public static final String DEVICE_BLUETOOTH_CONTAINS_FORA_NAME = "FORA D40";
    public static final String DEVICE_BLUETOOTH_CONTAINS_J21_NAME = "Jian Jian Bao J21";

    /**
     * Selected device kinds, both starting at No; this class only declares them.
     */
    public static WineType WType = WineType.No;
    public static BloodType BType = BloodType.No;

    public enum WineType{
        No,PAB,HC
    }
    public enum BloodType{
        No,FORA,J21
    }

//=============以下FORA 血壓儀用的ble uuid和 command

    public static final UUID UUID_Serv_FORA= UUID.fromString("00001523-1212-efde-1523-785feabcd123");
    /**
     * Pairs with UUID_Serv_FORA; getFORACmd builds the bytes written to it.
     */
    public static final UUID UUID_CHAR_FORA = UUID.fromString("00001524-1212-efde-1523-785feabcd123");

    public enum FORA
    {
        ReadData,
        Clear,
        Close
    }
    /**
     * Builds an 8-byte frame: a fixed first byte, a command byte at index 1, four zero bytes, a
     * fixed byte at index 6 and a checksum at index 7. A null command makes the switch throw
     * NullPointerException.
     */
    public static byte[] getFORACmd(FORA CCommand){
        byte[] Cmd = new byte[8];
        Cmd[0] = 0x51;

        switch (CCommand){
            case ReadData:
                Cmd[1] = 0x26;
                Cmd[2] = 00;
                Cmd[3] = 00;
                Cmd[4] = 00;
                Cmd[5] = 00;
                break;
            case Clear:
                Cmd[1] = 0x52;
                Cmd[2] = 00;
                Cmd[3] = 00;
                Cmd[4] = 00;
                Cmd[5] = 00;
                break;
            case Close:
                Cmd[1] = 0x50;
                Cmd[2] = 00;
                Cmd[3] = 00;
                Cmd[4] = 00;
                Cmd[5] = 00;
                break;
        }
        Cmd[6] = (byte) 0xa3;
        // Index 7 is still zero when summed, so the checksum covers bytes 0 to 6. The byte cast
        // keeps only the low eight bits, so a sum of 0x1A3 is stored as 0xA3.
        Cmd[7] = (byte) CalculateCheckSum(Cmd);

        return Cmd;
    }
    /**
     * Adds the first eight bytes as unsigned values of 0 to 255 each. sz must hold at least eight
     * bytes, or the loop throws ArrayIndexOutOfBoundsException.
     */
    static int CalculateCheckSum(byte[] sz)
    {
        int CheckSum = 0;
        for (int i = 0; i < 8; i++)
        {
            CheckSum += sz[i] & 0x0FF;
        }
        return CheckSum;
    }

//=======================以下 J21 血壓儀用的ble uuid和 command

    public static final UUID UUID_Serv_J21= UUID.fromString("00001210-0000-1000-8000-00805f9b34fb");
    public static final UUID UUID_CHAR_J21 = UUID.fromString("00001212-0000-1000-8000-00805f9b34fb");

    public static final UUID UUID_ServNotify_J21= UUID.fromString("00001810-0000-1000-8000-00805f9b34fb");


    /**
     * Returns a new fixed byte array on each call. Every current J21 constant has a case, so none
     * of them yields null. A null argument throws NullPointerException.
     */
    public static byte[] getJ21Cmd(J21 CCommand){
        byte[] Cmd =null;

        switch (CCommand){
            case ReadData:
                Cmd = new byte[]{(byte) 0xa5, 0x04, 0x14 , 0x00, 0x18};
                break;
            case Test:
                Cmd = new byte[]{(byte) 0xa5, 0x09, 0x12 , 0x00, 0x00, 0x00, 0x00, 0x01, 0x00, 0x1C};
                break;
            case battery:
                Cmd = new byte[]{(byte) 0xa5, 0x04, 0x10 , 0x00, 0x14};
                break;
            case stop:
                Cmd = new byte[]{(byte) 0xa5, 0x04, 0x13 , 0x00, 0x17};
                break;
        }

        return Cmd;
    }

    public enum J21{
        ReadData,
        Test,
        battery,
        stop,
    }


//=========================以下 PAB 用的ble uuid和 command

    @Deprecated
    public static final UUID UUID_SERVICE = UUID.fromString("6E400001-B5A3-F393-E0A9-E50E24DCCA9E");
    @Deprecated
    public static final UUID UUID_CHAR_READ_NOTIFY = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
    /**
     * UUID_CHAR_WRITE has the same value as UUID_CHAR_READ_NOTIFY, and UUID_DESC_WRITE the same as
     * UUID_DESC_NOTITY, so reads, notifications and writes all use one characteristic.
     */
    @Deprecated
    public static final UUID UUID_CHAR_WRITE = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
    @Deprecated
    public static final UUID UUID_DESC_NOTITY = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    @Deprecated
    public static final UUID UUID_DESC_WRITE = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

//============================以下 HC 用的ble uuid和 command

    public static final String UUID_CHAR_HC ="0000ffe1-0000-1000-8000-00805f9b34fb";
    /**
     * Both HC values are strings, so callers must parse them with UUID.fromString before comparing
     * them with Bluetooth UUID objects.
     */
    public static final String UUID_DESC_HC ="00002902-0000-1000-8000-00805f9b34fb";

    /**
     * A GATT takes one descriptor write at a time and rejects the next until onDescriptorWrite.
     * So the descriptor joins the queue, and is written now only when no write is in progress.
     */
    public static void writeDescriptor(BluetoothGatt gatt, List<BluetoothGattDescriptor> queue, BluetoothGattDescriptor d) {
        // A size of one after the add means nothing was queued or in flight, so the write starts
        // here. Otherwise onDescriptorWritten starts it later.
        queue.add(d);
        if (queue.size() == 1)
            writeNextDescriptor(gatt, queue);
    }

    /**
     * For onDescriptorWrite: the written descriptor leaves the queue, and the next write starts.
     */
    public static void onDescriptorWritten(BluetoothGatt gatt, List<BluetoothGattDescriptor> queue, BluetoothGattDescriptor written) {
        // List.remove drops only the first equal element, so a descriptor queued twice stays in
        // the queue once.
        queue.remove(written);
        writeNextDescriptor(gatt, queue);
    }

    /**
     * Starts the write at the head of the queue. A write the GATT refuses to start gets no
     * callback, so it is dropped and the next one tried.
     */
    private static void writeNextDescriptor(BluetoothGatt gatt, List<BluetoothGattDescriptor> queue) {
        // Each refused head is removed and the next one tried. The loop ends on an empty queue or
        // once a write has started, and that write stays at the head until it is reported.
        while (queue.size() > 0 && !gatt.writeDescriptor(queue.get(0)))
            queue.remove(0);
    }



    /**
     * Callback shapes: one returns a value from no input, one consumes an input, and one maps an
     * input to an output.
     */
    public interface IMyOInterface<O>{
        O runAndReturn() ;
    }
    public interface IMyIInterface<I>{
        void runNoReturn(I i) ;
    }
    public interface IMyIOInterface<I,O>{
        O runAndReturn(I i) ;
    }

    /**
     * Posts to the app's UI handler, so it can be called from any thread. The message is always
     * logged at debug level, but the toast appears only when forceToast or blnTest is true.
     */
    public static void toastOnUI(final String strMsg, final boolean forceToast) {
        try {
            App.getApp().getUIHandler().post(() -> {
                try {
                    if(forceToast || blnTest) {
                        Toast.makeText(App.getApp(), strMsg, Toast.LENGTH_SHORT).show();
                    }
                    Log.d(DefaultLogTag, strMsg);
                } catch (Exception ex) {
                    handleError(ex);
                }
            });
        } catch (Exception ex) {
            handleError(ex);
        }
    }

    /**
     * Never throws: a failure while printing or logging is swallowed.
     */
    public static void handleError(Exception ex){
        try {
            ex.printStackTrace();
            Log.e(DefaultLogTag, ex.toString());
        }catch (Exception exign){
            //ignore
        }
    }

    /**
     * Catches only Exception, so an Error thrown by run still propagates.
     */
    public static void runAndHandleError(Runnable run) {
        try {
            run.run();
        } catch (Exception ex) {
            handleError(ex);
        }
    }

    /**
     * The runnable runs later on the handler's thread, wrapped so its exceptions are logged. An
     * exception thrown by post itself is logged here too.
     */
    public static void runByHandlerPostAndHandleError(Handler handler, Runnable run) {
        try {
            handler.post(() -> {
                runAndHandleError(run);
            });
        } catch (Exception ex) {
            handleError(ex);
        }
    }

    /**
     * Only failures to create or start the thread are caught here; run executes on the new thread
     * without the error wrapper. Because the thread is a daemon, it does not keep the process
     * alive.
     */
    public static void runOnNewThreadAndHandleError(Runnable run) {
        runAndHandleError(() -> {
            Thread thread = new Thread(run);
            thread.setDaemon(true);
            thread.start();
        });
    }

    /**
     * Sizes the group as a fraction of the default display; a ratio of zero or less leaves that
     * dimension unchanged. On a 1080x1920 display, width_ratio 0.5 gives a width of 540, and
     * fractions are truncated. The group must already have layout params.
     */
    public static void setViewGroupSize(ViewGroup viewgroup, float width_ratio, float height_ratio) {
        Display display = ((WindowManager) viewgroup.getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        ViewGroup.LayoutParams params = viewgroup.getLayoutParams();
        if(height_ratio > 0) {
            params.height = (int) (size.y * height_ratio);
        }
        if(width_ratio > 0) {
            params.width = (int) (size.x * width_ratio);
        }
        viewgroup.setLayoutParams(params);
    }

    /*
     * 假設目前顯示之內容為 A，則：
     * startRotateAnimation( someImageView, 0, 90, () -> {
     *     someImageView.setImageResource(...b.jpg...);
     *     startRotateAnimation( someImageView, -90, 0, null );
     * });
     */
    public static void startRotateAnimation(View iv, float fromDeg, float toDeg, final Runnable iAnimationEnd) {
        try {
            // The pivot is the view's centre.
            Animation animation = new RotateAnimation(fromDeg, toDeg, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);//旋转
            // With fillAfter false the view drops back to its unrotated look when the animation
            // ends, so the example's second call starts from -90 to swing back into place.
            animation.setFillAfter(false);
            // Five milliseconds per degree: 0 to 90 lasts 450 ms, and equal angles give a
            // zero-length animation.
            animation.setDuration((long) (Math.abs(toDeg - fromDeg) * 5));
            animation.setRepeatCount(0);//动画的重复次数
            animation.setInterpolator(new LinearInterpolator());//设置匀速旋转
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    if (iAnimationEnd != null) {
                        iAnimationEnd.run();
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            iv.startAnimation(animation);
        }catch(Exception ex){
            Tool.handleError(ex);
        }
    }

    public static void writeFile(Context c , String strData) {
        FileOutputStream fos = null;
        try {
            // Always writes myFile.txt, whatever name readFile is later given. MODE_PRIVATE
            // replaces any earlier content, and the bytes use the platform default charset.
            fos = c.openFileOutput("myFile.txt", c.MODE_PRIVATE);
            fos.write(strData.getBytes());
            fos.close();
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Reads the named private file one byte at a time, and each byte becomes one char, so only
     * single-byte characters come back intact. A file that cannot be opened gives "", and a
     * failure partway through returns what was read so far.
     */
    public static String readFile(Context c , String filename) {
        String output ="";
        FileInputStream fis = null;
        try {
            fis = c.openFileInput(filename);

            try {
                while(fis.available()>0)
                {
                    output +=String.valueOf((char)fis.read());
                }
            }catch (Exception ex){

            }finally {
                if(fis!=null) {
                    fis.close();
                }
            }

        }catch (Exception ex){
            ex.printStackTrace();
        }

        return output;
    }

    //ImgMaxKB 換算成 Bytes 就只要乘以1024
    public static byte[] getCompressImage(Bitmap bitmap, int ImgMaxKB) {

        // Re-encodes as JPEG, lowering quality until the size in whole kilobytes is at most
        // ImgMaxKB. Sizes are floored, so 2047 bytes counts as 1 KB.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();//参数如果为100那么就不压缩
        int options = 100;
        int decreaseStep = 10;

        bitmap.compress(Bitmap.CompressFormat.JPEG, options, baos);
        while (baos.toByteArray().length / 1024 > ImgMaxKB) {    //循环判断如果压缩后图片是否大于指定KB大小,大于继续压缩
            // Quality goes 100, 90, ..., 10 and then drops by one: 9, 8, ..., 0. At -1 the loop
            // stops and returns the quality-0 result, even if it is still over the limit.
            options -= decreaseStep;
            if (options < 0) {
                break;
            }
            baos.reset();
            bitmap.compress(Bitmap.CompressFormat.JPEG, options, baos);//这里压缩options%，把压缩后的数据存放到baos中
            if (options <= 10) {
                decreaseStep = 1;
            }
        }
        return baos.toByteArray();
    }

    /**
     * Returns "" when the package info cannot be found.
     */
    public static String getVersionName(Context context) {
        PackageManager packageManager = context.getPackageManager();
        String versionName="";
        try {
            versionName = packageManager.getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }

    /**
     * Shows " - " in both views, then starts a daemon thread that waits for the server time and
     * refreshes the views once a minute until cancelled. Returns that running thread, or null if
     * setup threw.
     */
    public static SubThreadWork createSubThreadGetDataSysTimeAndStart(final Activity activity, TextView Tv_BarRing_Year_Month_Day, TextView Tv_BarRing_Clock){
        try{
            Tv_BarRing_Year_Month_Day.setText(" - ");
            Tv_BarRing_Clock.setText(" - ");
            SubThreadWork sub = new SubThreadWork() {
                @Override
                public void run() {
                    super.run();
                    try {
                        // Polls every 100 ms while all three hold: not cancelled, under 10 seconds
                        // since the app's onCreate, and no server time yet.
                        while (!this.isCanceled() && (System.currentTimeMillis() - App.getApp().getAppOnCreateCallTime()) < 10000
                                && App.getApp().getAppInsideServerTime() == null) {
                            Thread.sleep(100);
                        }

                        // Cancellation is checked only between the 60-second sleeps.
                        while (true) {
                            if (!this.isCanceled()) {
                                activity.runOnUiThread(() -> {
                                    try {
                                        final Date AppInsideServerTime = App.getApp().getAppInsideServerTime();
                                        // Dismisses any dialog left from the previous pass, so a
                                        // server time that arrives later clears the error dialog.
                                        if (dialogFinishGetSysTime != null) {
                                            dialogFinishGetSysTime.dismiss();
                                        }
                                        if (AppInsideServerTime != null) {
                                            // The date goes on the first line and the weekday on
                                            // the second, with any 週 in the weekday replaced by
                                            // 星期. Both formats use the default locale and time
                                            // zone.
                                            Tv_BarRing_Year_Month_Day.setText(new SimpleDateFormat("yyyy/MM/dd").format(AppInsideServerTime) + "\n" + new SimpleDateFormat("EEE").format(AppInsideServerTime).replace("週", "星期"));
                                            Tv_BarRing_Clock.setText(new SimpleDateFormat("HH:mm").format(AppInsideServerTime));
                                        } else {
                                            // Without a server time the dialog cannot be
                                            // cancelled, and its OK button finishes the activity
                                            // and ends the process.
                                            AlertDialog.Builder builder = new AlertDialog.Builder(activity).setMessage(R.string.unable_to_connect_to_the_host_to_sync_time__).setPositiveButton(android.R.string.ok, (dialog, which) -> {
                                                activity.finish();
                                                System.exit(0);
                                            });
                                            builder.setCancelable(false);
                                            // Skipped while the activity is finishing, so no
                                            // dialog is opened over a closing activity.
                                            if (!activity.isFinishing()) {
                                                dialogFinishGetSysTime = builder.create();
                                                dialogFinishGetSysTime.show();
                                            }
                                        }
                                    } catch (Exception ex) {
                                        handleError(ex);
                                    }
                                });
                                Thread.sleep(60 * 1000);
                            } else {
                                break;
                            }
                        }
                    }catch (Exception ex){
                        handleError(ex);
                    }
                };
            };
            sub.setDaemon(true);
            sub.start();
            return sub;
        }catch (Exception ex){
            handleError(ex);
            return null;
        }
    }
    /**
     * Shared by every clock thread this class starts, and each refresh dismisses whatever dialog
     * it holds.
     */
    private static AlertDialog dialogFinishGetSysTime = null;

    public static String getEmptyStrIfNullOrOri(String a){
        if(a!=null){
            return a;
        }
        else{
            return "";
        }
    }

    /**
     * Returns NotSure until the app has a server time.
     */
    public static Date getAppInsideServerTime(Date NotSure){
        final Date AppInsideServerTime = App.getApp().getAppInsideServerTime();
        if(AppInsideServerTime != null) {
            return AppInsideServerTime;
        }else {
            return NotSure;
        }
    }

    /**
     * Returns the same calendar day at 00:00:00.000 in the default time zone.
     */
    public static Date getNoTime(Date d){
        Calendar CalToDb = Calendar.getInstance();
        CalToDb.setTime(d);
        CalToDb.set(Calendar.HOUR_OF_DAY, 00);
        CalToDb.set(Calendar.MINUTE,00);
        CalToDb.set(Calendar.SECOND, 00);
        CalToDb.set(Calendar.MILLISECOND, 0);
        return CalToDb.getTime();
    }

    /**
     * Returns the same day at 23:59:59 with milliseconds set to 0, so 23:59:59.500 on that day is
     * later than the result.
     */
    public static Date getLastSec(Date d){
        Calendar CalToDb = Calendar.getInstance();
        CalToDb.setTime(d);
        CalToDb.set(Calendar.HOUR_OF_DAY, 23);
        CalToDb.set(Calendar.MINUTE,59);
        CalToDb.set(Calendar.SECOND, 59);
        CalToDb.set(Calendar.MILLISECOND, 0);
        return CalToDb.getTime();
    }

    /**
     * Returns the last address setAddr found, or "" until one is found.
     */
    public static String getAddress(){
        return strAddress;
    }

    /**
     * Asks MyLocationManager for a location, then in its callback turns the coordinates into the
     * first address line. The callback's addr argument is not used.
     */
    public static void setAddr(Activity activity){
        MyLocationManager.IMyLocationLatLngCallBack icb = (latitude, longitude, addr) -> {
            try {
                if(!Geocoder.isPresent()){
                    Tool.toastOnUI("不支援Geocoder", true);
                    return;
                }
                List<Address> addresses = null;
                Geocoder gc = new Geocoder(activity, Locale.getDefault());
                addresses = gc.getFromLocation(latitude, longitude, 1); // 地址解析

                // If no address comes back or its first line is empty, strAddress keeps its
                // earlier value and a toast is forced.
                if (addresses.size() > 0 && !addresses.get(0).getAddressLine(0).equals("")) {
                    strAddress = addresses.get(0).getAddressLine(0);
                } else {
                    Tool.toastOnUI("轉址異常", true);
                }
                Log.d(Tool.DefaultLogTag, "Address:"+strAddress);
            } catch (Exception e) {
                Log.e(Tool.DefaultLogTag, e.toString());
                e.printStackTrace();
            }
        };

        MyLocationManager ml = new MyLocationManager(activity);
        ml.requestLocation(icb) ;
    }

    /**
     * True only when there is an active network and it reports itself available.
     */
    public static boolean checkNetWorkIsWorking(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean blnNetIsWorking = false;
        NetworkInfo nif = cm.getActiveNetworkInfo();
        if (nif != null && nif.isAvailable()) {
            blnNetIsWorking = true;
        }
        return blnNetIsWorking;
    }

    /**
     * setShowOkMsg sets this before posting, and it is cleared when the dialog closes.
     */
    static boolean blnShowAlertDialog = false;
    static String strAddress = "";
    public static void setShowOkMsg(final Context context, final String msg) {
        // Only one dialog is shown at a time. Calls made while a dialog is open are dropped until
        // it is closed.
        if (blnShowAlertDialog) {
            return;
        }
        // Because the flag is set before the post, a second call made before the first dialog
        // appears is dropped too.
        blnShowAlertDialog = true;
        try {
            App.getApp().getUIHandler().post(() -> {
                AlertDialog alertDialog = new AlertDialog.Builder(context)
                        .setMessage(msg)
                        .setPositiveButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                blnShowAlertDialog = false;
                            }
                        })
                        // closed with the back key or a tap outside, it lets the next one show too
                        .setOnDismissListener(dialog -> blnShowAlertDialog = false)
                        .show();
            });
        } catch (Exception e) {
            handleError(e);
        }
    }


}
