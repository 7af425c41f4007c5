/*
 * Plain value holder for one latitude/longitude pair, readable and replaceable through getters and
 * setters.
 */
package com.evrerel.ercs.location.Interface;

/**
 * 自定义的位置
 */
public class MLocation {
    private double mLatitude = 0;
    private double mLongitude = 0;

    public double getmLatitude() {
        return mLatitude;
    }

    public void setmLatitude(double mLatitude) {
        this.mLatitude = mLatitude;
    }

    /**
     * The only constructor takes both coordinates, so the zero defaults on the fields are always
     * overwritten at creation.
     */
    public MLocation(double mLatitude, double mLongitude) {
        this.mLatitude = mLatitude;
        this.mLongitude = mLongitude;
    }

    public double getmLongitude() {
        return mLongitude;
    }

    public void setmLongitude(double mLongitude) {
        this.mLongitude = mLongitude;
    }
}
