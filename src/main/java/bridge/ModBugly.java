/*
 * Thin static wrapper over the crash-reporting library: init registers the app, and the other
 * methods forward log messages and user IDs to it, logging each call at debug level first.
 */
package bridge;

import android.app.Activity;
import android.util.Log;

import com.tencent.bugly.crashreport.CrashReport;

public class ModBugly {
    private static final String TAG  = ModBugly.class.getSimpleName();
    public static void init(Activity context) {
        mContext = context;
        // The final true argument turns on the library's debug mode.
        CrashReport.initCrashReport(mContext, "YOUR_BUGLY_APP_ID", true);
    }

    static Activity mContext;

    public static void reportError(String msg) {
        Log.d(TAG,"reportError:" + msg);
        // Wraps the message in a new Throwable, so the reported stack trace points at this method.
        CrashReport.postCatchedException(new Throwable(msg));
    }

    public static void JS_Bugly_SetUserID(String openid) {
        Log.d(TAG,"JS_Bugly_SetUserID:" + openid);
        CrashReport.setUserId(openid);
    }

    public static void JS_Bugly_ExportError(String msg) {
        Log.d(TAG,"JS_Bugly_ExportError:" + msg);
        // Delegates to reportError, so the message is logged twice, once under each method name.
        ModBugly.reportError(msg);
    }
}
