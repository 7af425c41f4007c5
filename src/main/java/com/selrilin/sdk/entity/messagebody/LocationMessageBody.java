package com.selrilin.sdk.entity.messagebody;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;

/**
 * A position: latitude, longitude, a description of the place and a map picture. To send, the
 * picture is a local file that is uploaded first; a received one carries the picture's link and
 * its size in pixels.
 */
public class LocationMessageBody extends FileMessageBody {

    private double latitude;
    private double longitude;
    private String address;
    private int width = -1;
    private int height = -1;

    public LocationMessageBody(double latitude, double longitude, String address, File picture) {
        super(picture);
        this.latitude = latitude;
        this.longitude = longitude;
        this.address = address;
    }

    private LocationMessageBody(Parcel in) {
        super(in);
        latitude = in.readDouble();
        longitude = in.readDouble();
        address = in.readString();
        width = in.readInt();
        height = in.readInt();
    }

    public static final Parcelable.Creator<LocationMessageBody> CREATOR = new Parcelable.Creator<LocationMessageBody>() {
        @Override
        public LocationMessageBody createFromParcel(Parcel in) {
            return new LocationMessageBody(in);
        }

        @Override
        public LocationMessageBody[] newArray(int size) {
            return new LocationMessageBody[size];
        }
    };

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getAddress() {
        return address;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
        dest.writeString(address);
        dest.writeInt(width);
        dest.writeInt(height);
    }
}
