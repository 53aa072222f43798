/*
 * 替身：代替门锁厂商的 SDK（com.intelligoo.sdk）和它的蓝牙门锁，只有 ZensaZo 调用到的成员。
 * 厂商的 SDK 没有仓库提供，它又要和真的门锁通信，所以门锁由设置给出：
 * 系统属性 zensazo.locks 列出范围内的门锁，形如 "序列号=eKey,序列号=eKey"。
 */
package com.intelligoo.sdk;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class LibDevModel {
    public static final int RESULT_EKEY_MISMATCH = 0x0A;// eKey 不对时替身门锁的结果码
    public static final int RESULT_TIMEOUT = 0x30;// 门锁没有在时限内应答
    static final int OPEN_TIME = 300;// 开一次门所需的毫秒数
    static final int OPEN_TIMEOUT = 1000;// 等门锁应答的毫秒数

    public String devSn;
    public String devMac;
    public int devType;
    public String eKey;
    public String startDate;
    public String endDate;
    public int privilege;

    /**
     * 扫描范围内的门锁，scanTime 毫秒后从后台线程报告结果。手机蓝牙没有或没开时返回非 0。
     */
    public static int scanDevice(Context context, boolean scanAll, final int scanTime, final ScanCallback callback) {
        if (!bluetoothOn()) {
            return -1;
        }
        final Map<String, String> locks = locksInRange();
        new Thread(new Runnable() {
            public void run() {
                sleep(scanTime);
                ArrayList<String> snList = new ArrayList<String>();
                ArrayList<Integer> rssiList = new ArrayList<Integer>();
                for (String sn : locks.keySet()) {
                    int rssi = -40 - 10 * snList.size();// 越靠后的门锁离得越远
                    callback.onScanResultAtOnce(sn, rssi);
                    snList.add(sn);
                    rssiList.add(rssi);
                }
                callback.onScanResult(snList, rssiList);
            }
        }).start();
        return 0;
    }

    /**
     * 开门，结果从后台线程经 setResult 给出：0 成功，eKey 不对为 RESULT_EKEY_MISMATCH，门锁不在范围内为 RESULT_TIMEOUT。
     */
    public static int openDoor(Context context, final LibDevModel device, final LibInterface.ManagerCallback callback) {
        if (!bluetoothOn()) {
            return -1;
        }
        final String eKey = locksInRange().get(device.devSn);
        new Thread(new Runnable() {
            public void run() {
                if (eKey == null) {
                    sleep(OPEN_TIMEOUT);
                    callback.setResult(RESULT_TIMEOUT, new Bundle());
                } else {
                    sleep(OPEN_TIME);
                    callback.setResult(eKey.equals(device.eKey) ? 0 : RESULT_EKEY_MISMATCH, new Bundle());
                }
            }
        }).start();
        return 0;
    }

    private static boolean bluetoothOn() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter != null && adapter.isEnabled();
    }

    // 读设置 zensazo.locks：序列号 -> eKey，按给出的顺序
    private static Map<String, String> locksInRange() {
        Map<String, String> locks = new LinkedHashMap<String, String>();
        for (String lock : System.getProperty("zensazo.locks", "").split(",")) {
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
