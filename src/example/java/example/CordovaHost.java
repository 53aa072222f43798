/*
 * Builds a Cordova web view inside a Robolectric activity, using the plugin entries and
 * preferences parsed from plugin.xml, and calls plugins through the bridge that a page's
 * cordova.exec uses. The constructor fetches the bridge secret that every later call passes. send
 * starts a call, and reply polls until a message for its id arrives. Every message piles up in
 * received, so calls that overlap can be answered in any order.
 */
package example;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.ContextWrapper;
import android.util.Xml;

import androidx.appcompat.app.AppCompatActivity;

import java.io.FileReader;
import java.util.Objects;

import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaBridge;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaWebViewImpl;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;
import org.xmlpull.v1.XmlPullParser;

/**
 * Cordova 应用的那一部分：在 Robolectric 里开一个活动，用 Cordova 从 plugin.xml 读出的插件条目建起
 * CordovaWebView，再像页面上的 cordova.exec 那样经 Cordova 的桥调用插件。
 */
public class CordovaHost {
    static final long REPLY_TIMEOUT = 10000;// 等一次回复的最长毫秒数

    public final HostActivity activity;
    private final CordovaBridge bridge;
    private final int bridgeSecret;
    private int callbackCount;
    private String received = "";// 从桥上收到的消息，回复在里面按 callbackId 查找

    /**
     * 只挂上 base context 的活动：AppCompatActivity 自己的 attachBaseContext 要 Android 构建才生成的 R。
     */
    public static class HostActivity extends AppCompatActivity {
        @Override
        protected void attachBaseContext(Context base) {
            // Stores base directly into ContextWrapper's field instead of calling super, so
            // context calls that go through the base context still work.
            ReflectionHelpers.setField(ContextWrapper.class, this, "mBase", base);
        }
    }

    public CordovaHost() throws Exception {
        BluetoothAdapter.getDefaultAdapter().enable();// 像用户那样打开手机蓝牙
        activity = Robolectric.buildActivity(HostActivity.class).get();
        ConfigXmlParser parser = new ConfigXmlParser();
        XmlPullParser xml = Xml.newPullParser();
        // The path is relative, so plugin.xml is read from the working directory.
        xml.setInput(new FileReader("plugin.xml"));
        parser.parse(xml);
        CordovaWebViewImpl webView = new CordovaWebViewImpl(
                CordovaWebViewImpl.createEngine(activity, parser.getPreferences()));
        webView.init(new CordovaInterfaceImpl(activity), parser.getPluginEntries(), parser.getPreferences());
        bridge = ReflectionHelpers.getField(webView.getEngine(), "bridge");
        // Sends the prompt a page sends at startup. The answer is the secret that jsExec and
        // jsRetrieveJsMessages need, and an answer that is not a number throws
        // NumberFormatException.
        bridgeSecret = Integer.parseInt(bridge.promptOnJsPrompt("https://localhost/", "", "gap_init:0"));
    }

    /**
     * 像 cordova.exec(service, action, args) 那样调用插件，返回页面收到的回复：成功回调的内容，
     * 失败回调的内容前加 "error: "；时限内没有回复时为 null。
     */
    public String exec(String service, String action, String argsJson) throws Exception {
        return reply(send(service, action, argsJson));
    }

    /**
     * 发出调用而不等回复，返回它的 callbackId，之后用 reply 取回复；页面可以在回复前再调用别的。
     */
    public String send(String service, String action, String argsJson) throws Exception {
        // An id is the service name plus a per-host counter; for example, the first two AlviZa
        // calls get AlviZa1 and AlviZa2.
        String callbackId = service + (++callbackCount);
        // Messages queued during the call come back here, such as a reply sent before execute
        // returns; null adds nothing.
        received += Objects.toString(bridge.jsExec(bridgeSecret, service, action, callbackId, argsJson), "");
        return callbackId;
    }

    public String reply(String callbackId) throws Exception {
        long deadline = System.currentTimeMillis() + REPLY_TIMEOUT;
        // Checked once before waiting, so a reply that has already arrived is returned without
        // sleeping.
        String reply = findReply(received, callbackId);
        while (reply == null && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
            received += Objects.toString(bridge.jsRetrieveJsMessages(bridgeSecret, false), "");
            reply = findReply(received, callbackId);
        }
        return reply;
    }

    // 按 cordova.js 拆消息："长度 消息" 首尾相连；消息为 S 或 F、keepCallback、状态、空格、callbackId、空格、内容（s 开头为字符串）
    private static String findReply(String messages, String callbackId) {
        int pos = 0;
        while (pos < messages.length()) {
            int space = messages.indexOf(' ', pos);
            // Example: in "15 S01 AlviZa1 sok" the space is at index 2, so pos becomes 3 + 15 =
            // 18, the frame is "S01 AlviZa1 sok", and the payload is "ok".
            pos = space + 1 + Integer.parseInt(messages.substring(pos, space));
            String[] parts = messages.substring(space + 1, pos).split(" ", 3);
            // Frames that don't split into three parts are skipped, and the first frame carrying
            // the id wins.
            if (parts.length == 3 && parts[1].equals(callbackId)) {
                String payload = parts[2].startsWith("s") ? parts[2].substring(1) : parts[2];
                return parts[0].startsWith("S") ? payload : "error: " + payload;
            }
        }
        return null;
    }
}
