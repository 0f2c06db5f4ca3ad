package eup.com.liquortest.model;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import java.util.List;

/**
 * Asks Android's LocationManager for one fix: the last known location of an enabled provider, else
 * one update from the first enabled provider. The callback gets the coordinates on a worker
 * thread, so it may geocode them.
 */
public class MyLocationManager {
    public interface IMyLocationLatLngCallBack {
        void onLocation(double latitude, double longitude, String addr);
    }

    private final Activity mActivity;

    public MyLocationManager(Activity activity) {
        this.mActivity = activity;
    }

    /**
     * Without location permission, these calls throw SecurityException, which the catch hands to
     * Tool.handleError.
     */
    @SuppressLint("MissingPermission")
    public void requestLocation(IMyLocationLatLngCallBack callBack) {
        try {
            LocationManager lm = (LocationManager) mActivity.getSystemService(Context.LOCATION_SERVICE);
            // Only enabled providers are listed.
            List<String> providers = lm.getProviders(true);
            for (String provider : providers) {
                // The first provider with a cached fix wins however old it is, and no fresh update
                // is requested then.
                Location last = lm.getLastKnownLocation(provider);
                if (last != null) {
                    handOn(last, callBack);
                    return;
                }
            }
            // With no enabled provider there is only a toast, and the callback is never called.
            if (providers.isEmpty())
                Tool.toastOnUI("no location provider", false);
            else
                lm.requestSingleUpdate(providers.get(0), (LocationListener) location -> handOn(location, callBack), Looper.getMainLooper());
        } catch (Exception ex) {
            Tool.handleError(ex);
        }
    }

    private void handOn(Location location, IMyLocationLatLngCallBack callBack) {
        // The address is always "" from here.
        Tool.runOnNewThreadAndHandleError(() -> callBack.onLocation(location.getLatitude(), location.getLongitude(), ""));
    }
}
