package demo.xkl;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The game's WebView. The page reaches the bridge classes through the JS interface "bridge", and
 * Java reaches the page through its function onMessageFromJava(id, message).
 */
public class WebViewGame extends WebView {
    private static final String TAG = WebViewGame.class.getSimpleName();

    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
    public WebViewGame(Context context) {
        super(context);
        getSettings().setJavaScriptEnabled(true);
        addJavascriptInterface(this, "bridge");
    }

    /**
     * Calls the public static method methodName of className with args, a JSON array whose items
     * become the method's String, int or boolean parameters. Returns the result as a string, or
     * null for a void method or a failed call.
     */
    @JavascriptInterface
    public String callStatic(String className, String methodName, String args) {
        try {
            JSONArray values = new JSONArray(args);
            for (Method method : Class.forName(className).getMethods()) {
                if (!method.getName().equals(methodName) || !Modifier.isStatic(method.getModifiers())
                        || method.getParameterCount() != values.length())
                    continue;
                Class<?>[] types = method.getParameterTypes();
                Object[] params = new Object[types.length];
                for (int i = 0; i < params.length; i++) {
                    params[i] = types[i] == int.class ? values.getInt(i)
                            : types[i] == boolean.class ? values.getBoolean(i) : values.getString(i);
                }
                Object result = method.invoke(null, params);
                return result == null ? null : String.valueOf(result);
            }
            Log.e(TAG, "callStatic: no method " + className + "." + methodName);
        } catch (Exception e) {
            Log.e(TAG, "callStatic " + className + "." + methodName + " failed", e);
        }
        return null;
    }

    public void sendMessageToH5(int id, JSONObject jsonObject) throws JSONException {
        evaluateJavascript("onMessageFromJava(" + id + "," + jsonObject.toString() + ")", null);
    }
}
