/*
 * Callback that receives one position as a latitude and longitude pair.
 */
package com.evrerel.ercs.location.Interface;

/**
 * 获取位置的回调接口
 */
public interface IMLocationListener {
    public void onReciveLocation(double latitude,double longitude);
}
