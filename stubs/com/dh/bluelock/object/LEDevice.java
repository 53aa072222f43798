/*
 * 替身：代替门锁厂商 SDK（com.dh.bluelock）的设备对象，只有 AlviZa 用到的成员。
 */
package com.dh.bluelock.object;

public class LEDevice {
    private final String deviceId;

    public LEDevice(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getDeviceId() {
        return deviceId;
    }
}
