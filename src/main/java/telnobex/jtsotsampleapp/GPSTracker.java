package telnobex.jtsotsampleapp;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import telnobex.LoggerTelnobex;
import telnobex.TelnobexSOTAPI;

/**
 * Keeps the device's latest position and sends it as "latitude,longitude" through the SOT API
 * every nSampleInterval milliseconds once Run is called.
 */
public class GPSTracker implements LocationListener {
    Context mContext;
    int nSampleInterval = 0;
    String strSOTUrl = "";
    String strCustomerID = "";
    Location location = null;
    TelnobexSOTAPI telnobexSOTAPI;
    Handler handler = new Handler(Looper.getMainLooper());

    public GPSTracker(Context context) {
        mContext = context;
        telnobexSOTAPI = new TelnobexSOTAPI(context);
        telnobexSOTAPI.setAppDataPath(context.getApplicationInfo().dataDir);
    }

    public void Run() {
        try {
            LocationManager locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
            location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, nSampleInterval, 0, this);
        } catch (Exception ex) {
            LoggerTelnobex.fnLogException("GPSTracker Run", ex);
        }
        handler.postDelayed(sendLocation, nSampleInterval);
    }

    Runnable sendLocation = new Runnable() {
        public void run() {
            if (location != null) {
                String strLatLong = location.getLatitude() + "," + location.getLongitude();
                LoggerTelnobex.fnLogProgress("Sending location " + strLatLong + " with following parameters, SOTURL : " + strSOTUrl);
                int nResult = telnobexSOTAPI.SendData(strLatLong.getBytes(), strCustomerID, "1");
                LoggerTelnobex.fnLogProgress("SendData returned : " + nResult);
                if (nResult != 0)
                    LoggerTelnobex.fnLogProgress("Error : " + telnobexSOTAPI.getError());
            }
            handler.postDelayed(this, nSampleInterval);
        }
    };

    @Override
    public void onLocationChanged(Location newLocation) {
        location = newLocation;
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
