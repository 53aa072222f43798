/*
 * 替身：代替门锁厂商 SDK（com.intelligoo.sdk）的扫描回调，只有 ZensaZo 用到的成员。
 */
package com.intelligoo.sdk;

import java.util.ArrayList;

public interface ScanCallback {
    // 扫描结束：范围内门锁的序列号和信号强度
    void onScanResult(ArrayList<String> strArray, ArrayList<Integer> rssiArr);

    // 扫描中听到一把门锁
    void onScanResultAtOnce(String strDeviceSn, int rssi);
}
