/*
 * 替身：代替门锁厂商 SDK（com.dh.bluelock）的结果回调，只有 AlviZa 用到的成员。
 */
package com.dh.bluelock.imp;

import com.dh.bluelock.object.LEDevice;

public abstract class BlueLockPubCallBackBase {
    // 开关锁结果：0 成功，其余为门锁的结果码
    public abstract void openCloseDeviceCallBack(int result, int battery, String... macAddres);

    // 扫描中听到一把门锁
    public abstract void scanDeviceCallBack(LEDevice ledevice, int result, int rssi);

    // 扫描结束
    public abstract void scanDeviceEndCallBack(int result);
}
