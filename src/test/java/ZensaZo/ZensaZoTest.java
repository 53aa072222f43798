/*
 * Each test sets zensazo.locks and builds a fresh host, then drives the ZensaZo plugin through the
 * bridge and compares JSON replies as plain text. Unlike AlviZa, open needs no earlier scan. The
 * scan cache and its ten-second window carry over between calls made on one host.
 */
package ZensaZo;

import static org.junit.Assert.assertEquals;

import android.bluetooth.BluetoothAdapter;

import com.intelligoo.sdk.LibDevModel;

import example.CordovaHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * 像页面上的 cordova.exec("ZensaZo", ...) 那样，经 Cordova 的桥调用插件。
 */
@RunWith(RobolectricTestRunner.class)
public class ZensaZoTest {
    private CordovaHost host;

    @Before
    public void setUp() throws Exception {
        System.setProperty("zensazo.locks", "SN01=KEY1,SN02=KEY2");
        host = new CordovaHost();
    }

    private static String openArgs(String sn, String eKey) {
        // Builds a JSON array holding one string that is itself a JSON object, because open reads
        // args[0] as a string and parses it again; only the serial number and the key vary.
        return "[\"{\\\"device_sn\\\":\\\"" + sn + "\\\",\\\"device_mac\\\":\\\"00:11\\\",\\\"e_key\\\":\\\"" + eKey
                + "\\\",\\\"start_date\\\":\\\"20260101\\\",\\\"end_date\\\":\\\"20271231\\\","
                + "\\\"privilege\\\":1,\\\"device_type\\\":2}\"]";
    }

    private static String reply(String code, String message, String data) {
        // Compared as plain text, so the key order and spacing must match the plugin's output
        // exactly.
        return "{\"code\":\"" + code + "\",\"message\":\"" + message + "\",\"data\":\"" + data + "\"}";
    }

    @Test
    public void initPluginAnswersSuccess() throws Exception {
        // initPlugin answers success without calling the device, and its data is empty.
        assertEquals(reply("1000", "初始化成功", ""), host.exec("ZensaZo", "initPlugin", "[]"));
    }

    @Test
    public void scanListsLocksInRange() throws Exception {
        assertEquals(reply("1000", "扫描成功", "SN01,SN02"), host.exec("ZensaZo", "scan", "[]"));
    }

    @Test
    public void openWithMatchingKeySucceeds() throws Exception {
        // The data "0" is the result passed to the open callback on success.
        assertEquals(reply("1000", "开门成功", "0"), host.exec("ZensaZo", "open", openArgs("SN02", "KEY2")));
    }

    @Test
    public void callsInFlightTogetherEachGetTheirOwnReply() throws Exception {
        // 扫描还没结束就开门：两个结果各回给自己的调用
        String scan = host.send("ZensaZo", "scan", "[]");
        assertEquals(reply("1000", "开门成功", "0"), host.exec("ZensaZo", "open", openArgs("SN02", "KEY2")));
        // The scan reply still reaches the scan call, because scan kept its own callback before
        // open took over the shared one.
        assertEquals(reply("1000", "扫描成功", "SN01,SN02"), host.reply(scan));
        // 开门还没结果就扫描（10 秒内，立即回复）：开门结果仍回给开门
        String open = host.send("ZensaZo", "open", openArgs("SN01", "KEY1"));
        assertEquals(reply("1000", "扫描成功", "SN01,SN02"), host.exec("ZensaZo", "scan", "[]"));
        assertEquals(reply("1000", "开门成功", "0"), host.reply(open));
    }

    @Test
    public void scanAnswersFromListWithinTenSecondsOfScanThatFoundLocks() throws Exception {
        System.setProperty("zensazo.locks", "");
        // An empty scan leaves the cache window closed.
        assertEquals(reply("1000", "扫描成功", ""), host.exec("ZensaZo", "scan", "[]"));
        // 空的扫描不开缓存窗口：再扫一次就看到新来的锁
        System.setProperty("zensazo.locks", "SN03=KEY3");
        assertEquals(reply("1000", "扫描成功", "SN03"), host.exec("ZensaZo", "scan", "[]"));
        // 10 秒内不再扫描，仍是上次的列表
        System.setProperty("zensazo.locks", "SN04=KEY4");
        assertEquals(reply("1000", "扫描成功", "SN03"), host.exec("ZensaZo", "scan", "[]"));
    }

    @Test
    public void bluetoothOffFailsScanAndOpen() throws Exception {
        // Turns off the adapter the host turned on; the SDK calls then fail at once, and both
        // replies carry empty data.
        BluetoothAdapter.getDefaultAdapter().disable();
        assertEquals(reply("1001", "扫描失败", ""), host.exec("ZensaZo", "scan", "[]"));
        assertEquals(reply("1002", "开门失败", ""), host.exec("ZensaZo", "open", openArgs("SN01", "KEY1")));
    }

    @Test
    public void openOutcomes() throws Exception {
        // A mismatched key yields a nonzero result other than 0x30, which becomes open_fail with
        // that number as data.
        assertEquals(reply("1002", "开门失败", String.valueOf(LibDevModel.RESULT_EKEY_MISMATCH)),
                host.exec("ZensaZo", "open", openArgs("SN01", "KEY2")));
        // The expected 48 is 0x30, the one result the plugin maps to open_timeout.
        assertEquals(reply("1003", "开门超时", "48"), host.exec("ZensaZo", "open", openArgs("SN09", "KEY1")));
        // The JSON object lacks every other field, so getString throws and the reply is
        // program_exception.
        assertEquals(reply("1004", "程序异常", ""), host.exec("ZensaZo", "open", "[\"{\\\"device_sn\\\":\\\"SN01\\\"}\"]"));
        // A privilege that isn't an integer makes getInt throw, and the reply is
        // program_exception.
        assertEquals(reply("1004", "程序异常", ""),
                host.exec("ZensaZo", "open", openArgs("SN01", "KEY1").replace("\\\"privilege\\\":1", "\\\"privilege\\\":\\\"x\\\"")));
    }

    @Test
    public void unknownActionIsInvalid() throws Exception {
        // execute returns false for this action; the failure Cordova sends back gets the "error: "
        // prefix from the host.
        assertEquals("error: Invalid action", host.exec("ZensaZo", "close", "[]"));
    }
}
