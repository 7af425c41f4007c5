package com.evrerel.ercs.app.event.attendance;

import com.amap.api.maps2d.model.LatLng;
import com.evrerel.ercs.app.event.base.IEventType;

/**
 * Description: 获取当前位置Event
 * Result 1 carries the address (without province and city) and its position; 0 means no fix.
 */
public class GetCurrentAddressEvent implements IEventType {

    private int result;
    private String address;
    private LatLng latLng;

    public int getResult() {
        return result;
    }

    public void setResult(int result) {
        this.result = result;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public LatLng getLatLng() {
        return latLng;
    }

    public void setLatLng(LatLng latLng) {
        this.latLng = latLng;
    }
}
