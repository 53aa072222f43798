/*
 * Runs plugin calls given on the command line inside Robolectric. main hands its arguments to the
 * test through a system property, runs only run under JUnit, prints any failure traces and exits
 * with 0 or 1.
 */
package example;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;

/**
 * 例子：像 Cordova 应用那样在 Robolectric 里装上两个插件，按命令行的次序调用，打印页面收到的每个回复。
 * 参数每三个一次调用：服务 动作 JSON参数，例如 ZensaZo initPlugin []
 */
@RunWith(RobolectricTestRunner.class)
public class PluginExample {

    public static void main(String[] args) {
        // An argument that contains a newline would be split apart again in run.
        System.setProperty("example.calls", String.join("\n", args));
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        Result result = new JUnitCore().run(Request.method(PluginExample.class, "run"));
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        String[] calls = System.getProperty("example.calls").split("\n");
        CordovaHost host = new CordovaHost();
        // Leftover arguments that don't make a full triple are ignored; for example, 7 arguments
        // give two calls.
        for (int i = 0; i + 2 < calls.length; i += 3) {
            String reply = host.exec(calls[i], calls[i + 1], calls[i + 2]);
            System.out.println(calls[i] + " " + calls[i + 1] + " -> " + (reply == null ? "没有回复" : reply));
        }
    }
}
