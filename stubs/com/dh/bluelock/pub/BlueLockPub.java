/*
 * 替身：代替门锁厂商的 SDK（com.dh.bluelock）和它的蓝牙门锁，只有 AlviZa 调用到的成员。
 * 厂商的 SDK 没有仓库提供，它又要和真的门锁通信，所以门锁由设置给出：
 * 系统属性 alviza.locks 列出范围内的门锁，形如 "设备ID=密码,设备ID=密码"。
 */
package com.dh.bluelock.pub;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;

import com.dh.bluelock.imp.BlueLockPubCallBackBase;
import com.dh.bluelock.object.LEDevice;

import java.util.LinkedHashMap;
import java.util.Map;

public class BlueLockPub {
    public static final int RESULT_WRONG_PASSWORD = 0x05;// 密码不对时替身门锁的结果码
    static final int ADVERTISE_INTERVAL = 500;// 门锁每 500 毫秒广播一次，一次扫描可能听到同一把锁多次
    static final int OPEN_TIME = 300;// 开一次门所需的毫秒数
    static final int BATTERY = 100;// 替身门锁的电量

    private BlueLockPubCallBackBase callBack;

    public static BlueLockPub bleLockInit(Context context) {
        return new BlueLockPub();
    }

    // 手机蓝牙开着时返回 0
    public int bleInit(Context context) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter != null && adapter.isEnabled() ? 0 : -1;
    }

    // 替身门锁只有一种操作模式
    public void setLockMode(int mode, String password, boolean autoOpen) {
    }

    public void setResultCallBack(BlueLockPubCallBackBase callBack) {
        this.callBack = callBack;
    }

    /**
     * 扫描 scanTime 毫秒：每次广播都经 scanDeviceCallBack 报告听到的门锁，最后 scanDeviceEndCallBack。
     */
    public void scanDevice(final int scanTime) {
        final Map<String, String> locks = locksInRange();
        new Thread(new Runnable() {
            public void run() {
                int rounds = Math.max(1, scanTime / ADVERTISE_INTERVAL);
                for (int heard = 0; heard < rounds; heard++) {
                    sleep(scanTime / rounds);
                    int rssi = -40;// 越靠后的门锁离得越远
                    for (String deviceId : locks.keySet()) {
                        callBack.scanDeviceCallBack(new LEDevice(deviceId), 0, rssi);
                        rssi -= 10;
                    }
                }
                callBack.scanDeviceEndCallBack(0);
            }
        }).start();
    }

    /**
     * 开门，结果从后台线程经 openCloseDeviceCallBack 给出：密码对为 0，不对为 RESULT_WRONG_PASSWORD。
     */
    public void oneKeyOpenDevice(final LEDevice device, String deviceId, final String password) {
        final String lockPassword = locksInRange().get(device.getDeviceId());
        new Thread(new Runnable() {
            public void run() {
                sleep(OPEN_TIME);
                callBack.openCloseDeviceCallBack(password.equals(lockPassword) ? 0 : RESULT_WRONG_PASSWORD, BATTERY);
            }
        }).start();
    }

    // 读设置 alviza.locks：设备ID -> 密码，按给出的顺序
    private static Map<String, String> locksInRange() {
        Map<String, String> locks = new LinkedHashMap<String, String>();
        for (String lock : System.getProperty("alviza.locks", "").split(",")) {
            String[] pair = lock.split("=", 2);
            if (pair.length == 2) {
                locks.put(pair[0].trim(), pair[1].trim());
            }
        }
        return locks;
    }

    private static void sleep(int millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
