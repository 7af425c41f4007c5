package com.evrerel.ercs.location.Interface;

/**
 * 处理从不同渠道得到的定位服务，该如何定位，定位在哪里，是我们自己实现
 */
public interface IMLocationManager {
    //提供初始化
    void init();
    //获取最新的位置
    void getLocation(IMLocationListener listener);
    //获取最后一次定位信息
    MLocation getLasttLocation();
}
