package demo.xkl;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;

import com.tencent.bugly.crashreport.CrashReport;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.junit.Before;
import org.robolectric.Robolectric;

/**
 * Starts MainActivity as the launcher does, with Bugly's upload pointed at this machine, and plays
 * the page's side of the bridge.
 */
public abstract class GameTest {
    protected MainActivity activity;
    protected WebViewGame webview;
    private final List<String> sent = new ArrayList<>();

    @Before
    public void startGame() {
        CrashReport.setServerUrl("http://127.0.0.1:9/");
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webview = (WebViewGame) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** Calls a static bridge method as the page does, through the registered JS interface. */
    protected String call(String className, String methodName, Object... args) {
        WebViewGame bridge = (WebViewGame) shadowOf(webview).getJavascriptInterface("bridge");
        return bridge.callStatic(className, methodName, new JSONArray(Arrays.asList(args)).toString());
    }

    /** Runs what was posted to the main thread, one task at a time, and returns every script sent to the page. */
    protected List<String> page() {
        String last = shadowOf(webview).getLastEvaluatedJavascript();
        while (!shadowOf(Looper.getMainLooper()).isIdle()) {
            shadowOf(Looper.getMainLooper()).runOneTask();
            if (shadowOf(webview).getLastEvaluatedJavascript() != last) {
                last = shadowOf(webview).getLastEvaluatedJavascript();
                sent.add(last);
            }
        }
        return sent;
    }
}
