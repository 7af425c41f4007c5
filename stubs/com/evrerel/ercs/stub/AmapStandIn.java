/*
 * Stand-in for what Amap's SDK gets from Amap's servers and from the device's location, which cannot be had here
 * (the search SDK talks to fixed HTTPS hosts; the location client needs Amap's network location). Robolectric shadows
 * (named in src/test/resources/robolectric.properties) of the members that the map screen (GaoDeLocationActivity) and
 * AttendanceMgr.getCurrentAddress call:
 * - AMapLocationClient: startLocation hands the device's fixes (Robolectric's LocationManager: last known fix, then
 *   each new one) to the listener as AMapLocation, with the address of the nearest place within 1 km; once
 *   only if its option says so; stopLocation stops.
 * - GeocodeSearch.getFromLocationAsyn: reverse geocode over the place table (address of the nearest place within the
 *   query radius, the places within it as its pois).
 * - PoiSearch.searchPOIAsyn: the places matching the keyword (all for an empty one) within the bound, page by page
 *   (pages count from 1).
 * Tests fill the table with addPlace; it is emptied after each test. Answers come on the main looper, as the SDK's do.
 */
package com.evrerel.ercs.stub;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeAddress;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.amap.api.services.poisearch.PoiResult;
import com.amap.api.services.poisearch.PoiSearch;

import com.evrerel.ercs.app.RCSApp;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;

import java.util.ArrayList;
import java.util.List;

public class AmapStandIn {
    private static final List<PoiItem> PLACES = new ArrayList<>();

    public static void addPlace(String name, String address, double latitude, double longitude) {
        PLACES.add(new PoiItem(String.valueOf(PLACES.size() + 1), new LatLonPoint(latitude, longitude), name, address));
    }

    private static float metres(LatLonPoint a, LatLonPoint b) {
        float[] out = new float[1];
        Location.distanceBetween(a.getLatitude(), a.getLongitude(), b.getLatitude(), b.getLongitude(), out);
        return out[0];
    }

    /** The places within radius metres of the point, nearest first. */
    private static ArrayList<PoiItem> near(LatLonPoint point, float radius, String keyword) {
        ArrayList<PoiItem> found = new ArrayList<>();
        for (PoiItem place : PLACES) {
            if ((radius <= 0 || metres(point, place.getLatLonPoint()) <= radius) && place.getTitle().contains(keyword)) {
                found.add(place);
            }
        }
        found.sort((a, b) -> Float.compare(metres(point, a.getLatLonPoint()), metres(point, b.getLatLonPoint())));
        return found;
    }

    @Implements(value = AMapLocationClient.class, isInAndroidSdk = false)
    public static class Client {
        private AMapLocationListener listener;
        private boolean once;
        private final LocationListener device = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                AMapLocation fix = new AMapLocation(location);
                List<PoiItem> at = near(new LatLonPoint(location.getLatitude(), location.getLongitude()), 1000, "");
                fix.setProvince("");
                fix.setCity("");
                fix.setAddress(at.isEmpty() ? "" : at.get(0).getSnippet());
                if (once) {
                    stopLocation();
                }
                if (listener != null) {
                    listener.onLocationChanged(fix);
                }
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
        };

        @Resetter
        public static void forget() {
            PLACES.clear();
        }

        private static LocationManager locations() {
            return (LocationManager) RCSApp.getInstance().getSystemService(Context.LOCATION_SERVICE);
        }

        @Implementation
        protected void setLocationListener(AMapLocationListener listener) {
            this.listener = listener;
        }

        @Implementation
        protected void setLocationOption(AMapLocationClientOption option) {
            once = option.isOnceLocation();
        }

        @Implementation
        protected void startLocation() {
            locations().requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, device, Looper.getMainLooper());
            Location last = locations().getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (last != null) {
                new Handler(Looper.getMainLooper()).post(() -> device.onLocationChanged(last));
            }
        }

        @Implementation
        protected void stopLocation() {
            locations().removeUpdates(device);
        }
    }

    @Implements(value = GeocodeSearch.class, isInAndroidSdk = false)
    public static class Geocoder {
        private GeocodeSearch.OnGeocodeSearchListener listener;

        @Implementation
        protected void setOnGeocodeSearchListener(GeocodeSearch.OnGeocodeSearchListener listener) {
            this.listener = listener;
        }

        @Implementation
        protected void getFromLocationAsyn(RegeocodeQuery query) {
            ArrayList<PoiItem> at = near(query.getPoint(), query.getRadius(), "");
            RegeocodeAddress address = new RegeocodeAddress();
            address.setProvince("");
            address.setCity("");
            address.setFormatAddress(at.isEmpty() ? null : at.get(0).getSnippet());
            address.setPois(at);
            GeocodeSearch.OnGeocodeSearchListener to = listener;
            new Handler(Looper.getMainLooper()).post(() -> to.onRegeocodeSearched(new RegeocodeResult(query, address), 1000));
        }
    }

    @Implements(value = PoiSearch.class, isInAndroidSdk = false)
    public static class Places {
        @RealObject
        private PoiSearch search;
        private PoiSearch.OnPoiSearchListener listener;

        @Implementation
        protected void setOnPoiSearchListener(PoiSearch.OnPoiSearchListener listener) {
            this.listener = listener;
        }

        @Implementation
        protected void searchPOIAsyn() {
            PoiSearch.Query query = search.getQuery();
            PoiSearch.SearchBound bound = search.getBound();
            ArrayList<PoiItem> found = bound == null ? near(new LatLonPoint(0, 0), 0, query.getQueryString())
                    : near(bound.getCenter(), bound.getRange(), query.getQueryString());
            int from = Math.min(found.size(), Math.max(0, query.getPageNum() - 1) * query.getPageSize());
            ArrayList<PoiItem> page = new ArrayList<>(found.subList(from, Math.min(found.size(), from + query.getPageSize())));
            PoiResult result = PoiResult.createPagedResult(query, bound, null, null, query.getPageSize(),
                    (found.size() + query.getPageSize() - 1) / query.getPageSize(), page);
            PoiSearch.OnPoiSearchListener to = listener;
            new Handler(Looper.getMainLooper()).post(() -> to.onPoiSearched(result, 1000));
        }
    }
}
