/*
 * Each test sets alviza.locks and builds a fresh host, then drives the AlviZa plugin through the
 * bridge and compares "code:data:message" replies. Within one host the scan list and the
 * ten-second window carry over from call to call.
 */
package AlviZa;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import com.dh.bluelock.pub.BlueLockPub;

import example.CordovaHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * 像页面上的 cordova.exec("AlviZa", ...) 那样，经 Cordova 的桥调用插件。
 */
@RunWith(RobolectricTestRunner.class)
public class AlviZaTest {
    private CordovaHost host;

    @Before
    public void setUp() throws Exception {
        // Set before the host is built; some tests change it later.
        System.setProperty("alviza.locks", "ID1=pw1,ID2=pw2");
        host = new CordovaHost();
    }

    @Test
    public void scanListsEachLockOnce() throws Exception {
        assertEquals("1000:ID1,ID2:扫描成功", host.exec("AlviZa", "scan", "[]"));
    }

    @Test
    public void openWithMatchingPasswordSucceeds() throws Exception {
        host.exec("AlviZa", "scan", "[]");
        assertEquals("1000:0:开门成功", host.exec("AlviZa", "open", "[\"ID2\",\"pw2\"]"));
    }

    @Test
    public void callsInFlightTogetherEachGetTheirOwnReply() throws Exception {
        // 扫描还没结束就开门：开门立即回复，扫描结果仍回给扫描
        String scan = host.send("AlviZa", "scan", "[]");
        // The scan has just cleared the list, so open finds no devices and answers at once.
        assertEquals("1002::附近没有设备", host.exec("AlviZa", "open", "[\"ID1\",\"pw1\"]"));
        assertEquals("1000:ID1,ID2:扫描成功", host.reply(scan));
        // 开门还没结果就扫描（10 秒内，立即回复）：开门结果仍回给开门
        String open = host.send("AlviZa", "open", "[\"ID2\",\"pw2\"]");
        // Within ten seconds of a scan that found locks, the cached list is returned at once.
        assertEquals("1000:ID1,ID2:扫描成功", host.exec("AlviZa", "scan", "[]"));
        assertEquals("1000:0:开门成功", host.reply(open));
    }

    @Test
    public void scanRequestsMissingPermissions() throws Exception {
        host.exec("AlviZa", "scan", "[]");
        // None of the three is granted here, so all three are requested, in the order
        // checkPermission checks them.
        assertArrayEquals(new String[]{"android.permission.ACCESS_COARSE_LOCATION",
                        "android.permission.READ_EXTERNAL_STORAGE", "android.permission.CAMERA"},
                shadowOf(host.activity).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void scanAnswersFromListWithinTenSecondsOfScanThatFoundLocks() throws Exception {
        System.setProperty("alviza.locks", "");
        // No locks gives an empty data field between the colons.
        assertEquals("1000::扫描成功", host.exec("AlviZa", "scan", "[]"));
        // 空的扫描不开缓存窗口：再扫一次就看到新来的锁
        System.setProperty("alviza.locks", "ID3=pw3");
        assertEquals("1000:ID3:扫描成功", host.exec("AlviZa", "scan", "[]"));
        // 10 秒内不再扫描，仍是上次的列表
        System.setProperty("alviza.locks", "ID4=pw4");
        assertEquals("1000:ID3:扫描成功", host.exec("AlviZa", "scan", "[]"));
    }

    @Test
    public void openOutcomes() throws Exception {
        // No scan has run yet, so the list is empty.
        assertEquals("1002::附近没有设备", host.exec("AlviZa", "open", "[\"ID1\",\"pw1\"]"));
        host.exec("AlviZa", "scan", "[]");
        // A nonzero result from the lock is reported as 1004, with that number as data.
        assertEquals("1004:" + BlueLockPub.RESULT_WRONG_PASSWORD + ":开门失败", host.exec("AlviZa", "open", "[\"ID1\",\"pw2\"]"));
        // The scan ran, but ID7 isn't in its list.
        assertEquals("1003::找不到对应设备", host.exec("AlviZa", "open", "[\"ID7\",\"pw1\"]"));
        // With no second argument getString(1) throws, so the reply is 1004.
        assertEquals("1004::程序异常", host.exec("AlviZa", "open", "[\"ID1\"]"));
    }
}
