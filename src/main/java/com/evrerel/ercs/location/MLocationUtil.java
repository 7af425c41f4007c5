package com.evrerel.ercs.location;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.text.TextUtils;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;

import com.evrerel.ercs.app.RCSApp;
import com.evrerel.ercs.common.utils.MyLogger;
import com.evrerel.ercs.location.Interface.IMLocationListener;
import com.evrerel.ercs.location.Interface.IMLocationManager;
import com.evrerel.ercs.location.Interface.MLocation;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Position fixes for the web pages (the sign-in page asks through its JS bridge), from the
 * system's location service: the freshest last known fix of any provider, else the next fix a
 * provider reports. Each request is answered once.
 */
public class MLocationUtil implements IMLocationManager {
    private static final String TAG = "MLocationUtil";

    /** A last known fix younger than this is answered at once. */
    private static final long FRESH_MS = 2 * 60 * 1000;

    private static MLocationUtil instance;

    private LocationManager locationManager;
    private volatile MLocation lastLocation;

    public static synchronized MLocationUtil getInstance() {
        if (instance == null) {
            instance = new MLocationUtil();
            instance.init();
        }
        return instance;
    }

    private MLocationUtil() {
    }

    @Override
    public void init() {
        if (locationManager == null) {
            locationManager = (LocationManager) RCSApp.getInstance().getSystemService(Context.LOCATION_SERVICE);
        }
    }

    @SuppressLint("MissingPermission")
    @Override
    public void getLocation(final IMLocationListener listener) {
        if (listener == null) {
            return;
        }
        init();
        if (locationManager == null) {
            MyLogger.getLogger().w(TAG + ": no location service");
            return;
        }
        try {
            Location best = null;
            List<String> providers = locationManager.getProviders(true);
            for (String provider : providers) {
                Location location = locationManager.getLastKnownLocation(provider);
                if (location != null && (best == null || location.getTime() > best.getTime())) {
                    best = location;
                }
            }
            if (best != null && System.currentTimeMillis() - best.getTime() < FRESH_MS) {
                deliver(best, listener);
                return;
            }
            if (providers.isEmpty()) {
                if (best != null) {
                    deliver(best, listener);
                } else {
                    MyLogger.getLogger().w(TAG + ": no location provider is enabled");
                }
                return;
            }
            final Location fallback = best;
            final List<String> requested = new ArrayList<>(providers);
            LocationListener once = new LocationListener() {
                private boolean answered = false;

                @Override
                public void onLocationChanged(Location location) {
                    if (answered) {
                        return;
                    }
                    answered = true;
                    locationManager.removeUpdates(this);
                    deliver(location, listener);
                }

                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) {
                }

                @Override
                public void onProviderEnabled(String provider) {
                }

                @Override
                public void onProviderDisabled(String provider) {
                    requested.remove(provider);
                    if (requested.isEmpty() && !answered && fallback != null) {
                        answered = true;
                        locationManager.removeUpdates(this);
                        deliver(fallback, listener);
                    }
                }
            };
            for (String provider : providers) {
                locationManager.requestLocationUpdates(provider, 0, 0, once, Looper.getMainLooper());
            }
        } catch (SecurityException e) {
            MyLogger.getLogger().e(TAG + ": no permission for the location", e);
        }
    }

    @Override
    public MLocation getLasttLocation() {
        return lastLocation;
    }

    /**
     * Hands the device's fix to an amap listener as an amap fix: the position, and the street address that the
     * system's geocoder gives for it (the coordinates where it gives none). The served amap client gives no fix
     * where only the device's location service is there (no Amap network location).
     */
    public static IMLocationListener toAMap(final AMapLocationListener listener) {
        return new IMLocationListener() {
            @Override
            public void onReciveLocation(double latitude, double longitude) {
                AMapLocation fix = new AMapLocation(LocationManager.GPS_PROVIDER);
                fix.setLatitude(latitude);
                fix.setLongitude(longitude);
                fix.setProvince("");
                fix.setCity("");
                String address = null;
                try {
                    List<Address> found = new Geocoder(RCSApp.getInstance()).getFromLocation(latitude, longitude, 1);
                    if (found != null && !found.isEmpty()) {
                        address = found.get(0).getAddressLine(0);
                    }
                } catch (Exception e) {
                    MyLogger.getLogger().w(TAG + ": no address for the fix: " + e);
                }
                fix.setAddress(TextUtils.isEmpty(address) ? String.format(Locale.US, "%.6f, %.6f", latitude, longitude) : address);
                listener.onLocationChanged(fix);
            }
        };
    }

    private void deliver(Location location, IMLocationListener listener) {
        lastLocation = new MLocation(location.getLatitude(), location.getLongitude());
        listener.onReciveLocation(location.getLatitude(), location.getLongitude());
    }
}
