package demo.xkl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.LocaleList;
import android.os.Vibrator;
import android.view.WindowManager;

import bridge.Helper;

import com.tencent.bugly.crashreport.CrashReport;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVibrator;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends GameTest {
    private static final String HELPER = "bridge.Helper";

    @Test
    public void start() {
        String url = shadowOf(webview).getLastLoadedUrl();
        int cutoutMode = activity.getWindow().getAttributes().layoutInDisplayCutoutMode;
        assertEquals("file:///android_asset/game/index.html", url);
        assertSame(webview, shadowOf(webview).getJavascriptInterface("bridge"));
        assertTrue(webview.getSettings().getJavaScriptEnabled());
        assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES, cutoutMode);
        assertTrue(ShadowLog.getLogs().stream().anyMatch(log -> log.msg.contains("[init]")));
        assertEquals("false", call("bridge.smallpack.SpackHelper", "isAllResInSD"));
        System.out.println("MainActivity started: Bugly initialized, page " + url
                + " loaded with the JS interface 'bridge', cutout mode " + cutoutMode
                + ", small pack waiting for the files that small.manifest lacks");
    }

    @Test
    public void pageCallsStaticMethodsWithTheirArguments() {
        assertEquals("demo.xkl", call(HELPER, "getPackageName"));
        assertNull(call(HELPER, "onVibrator", 1, 2, 3));
        assertArrayEquals(new long[] {10, 120}, shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE)).getPattern());
        assertNull(call(HELPER, "noSuchMethod"));
        assertNull(call("bridge.NoSuchClass", "md5", "abc"));
    }

    @Test
    public void javaMessagesReachThePageOnTheUiThreadOnlyAfterInit() throws Exception {
        JSONObject args = new JSONObject().put("score", 7);
        Helper.dispatchToJS("onScore", args);
        assertNull(shadowOf(webview).getLastEvaluatedJavascript());
        assertEquals(List.of("onMessageFromJava(0,{\"score\":7,\"tag\":\"onScore\"})"), page());

        Helper.init(activity, null);
        Helper.dispatchToJS("dropped", null);
        assertEquals(1, page().size());
    }

    @Test
    public void md5IsLowercaseHexPaddedToTwoDigitsPerByte() {
        assertEquals("900150983cd24fb0d6963f7d28e17f72", call(HELPER, "md5", "abc"));
    }

    @Test
    public void appFactsComeFromTheManifest() {
        assertEquals("1.0.0", call(HELPER, "getVersionName"));
        assertEquals("demo.xkl", call(HELPER, "getPackageName"));
    }

    @Test
    public void networkTypeNamesWifiAndMobileOnlyWhenConnected() {
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));
        assertEquals("wifi", call(HELPER, "getNetworkType"));
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, true));
        assertEquals("4G", call(HELPER, "getNetworkType"));
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, false));
        assertEquals("unknown", call(HELPER, "getNetworkType"));
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertEquals("unknown", call(HELPER, "getNetworkType"));
    }

    @Test
    public void appInstalledOnlyWhenThePackageResolves() {
        assertTrue(Helper.isAppInstalled(activity, "demo.xkl"));
        assertFalse(Helper.isAppInstalled(activity, "demo.missing"));
    }

    @Test
    public void androidPrintLogsTheMessage() {
        call(HELPER, "androidPrint", "hello");
        assertEquals("androidPrint: hello", ShadowLog.getLogsForTag("TAG").get(0).msg);
    }

    @Test
    public void deviceIdIsTheSameOnEveryCall() {
        String id = call(HELPER, "getDeviceID");
        assertEquals(36, id.length());
        assertEquals(id, call(HELPER, "getDeviceID"));
        assertEquals(id, call(HELPER, "getUniquePsuedoID"));
    }

    @Test
    public void externalStorageFollowsItsState() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        assertEquals("true", call(HELPER, "isSdcardExist"));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        assertEquals("false", call(HELPER, "isSdcardExist"));
        assertEquals(Environment.getExternalStorageDirectory().getPath(), call(HELPER, "getExternalStorageDirectory"));
    }

    @Test
    public void bitmapsAreSavedAsJpegAtQuality30AndReadBack() throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        File file = new File(activity.getCacheDir(), "shot.png");
        assertTrue(Helper.saveBitmap2file(bitmap, file.getPath()));
        ByteArrayOutputStream expected = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 30, expected);
        assertArrayEquals(expected.toByteArray(), Files.readAllBytes(file.toPath()));
        assertFalse(Helper.saveBitmap2file(bitmap, new File(activity.getCacheDir(), "none/shot.png").getPath()));

        assertEquals(8, Helper.decodeUriAsBitmap(Uri.fromFile(file)).getWidth());
        assertNull(Helper.decodeUriAsBitmap(Uri.fromFile(new File(activity.getCacheDir(), "missing.jpg"))));
    }

    @Test
    public void copyToClipboardSetsTheTextOnTheUiThread() {
        call(HELPER, "copyToClipboard", "invite-42");
        page();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("invite-42", clipboard.getText().toString());
    }

    @Test
    public void openUrlStartsABrowserOrShowsAToastWithoutOne() {
        call(HELPER, "openURL", "https://example.com/news");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertTrue(intent.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertEquals("https://example.com/news", intent.getDataString());

        shadowOf(activity.getApplication()).checkActivities(true);
        call(HELPER, "openURL", "https://example.com/news");
        assertEquals("未检测到可用浏览器", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void goToStoreOpensTheMarketPage() {
        call(HELPER, "goToStore", "demo.xkl");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("market://details?id=demo.xkl", intent.getDataString());
    }

    @Test
    public void languageMapsChineseToTwoTagsAndOthersToLanguageCountry() {
        String[][] cases = {{"zh-TW", "zh-TW"}, {"zh-Hant-HK", "zh-TW"}, {"zh-CN", "zh-CN"}, {"en-US", "en-US"}};
        for (String[] c : cases) {
            activity.getResources().getConfiguration().setLocales(new LocaleList(Locale.forLanguageTag(c[0])));
            assertEquals(c[1], call(HELPER, "getLanguage"));
        }
        assertNull(call(HELPER, "getLanguageZH"));
    }

    @Test
    public void storagePermissionsAreRequestedWithCode3UntilGranted() {
        PackageInfo info = shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo("demo.xkl");
        String[] granted = info.requestedPermissions;
        info.requestedPermissions = new String[0];
        assertEquals("false", call(HELPER, "hasReadWriteSDPermission"));
        call(HELPER, "requestReadWriteSDPermission");
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(3, request.requestCode);
        assertArrayEquals(new String[] {Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);

        info.requestedPermissions = granted;
        assertEquals("true", call(HELPER, "hasReadWriteSDPermission"));
    }

    @Test
    public void vibratorPlaysTheFixedPatternOnce() {
        call(HELPER, "onVibrator", 500, 500, 500);
        ShadowVibrator vibrator = shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE));
        assertArrayEquals(new long[] {10, 120}, vibrator.getPattern());
        assertEquals(-1, vibrator.getRepeat());
    }

    @Test
    public void screenHasNoCutoutHeightWithoutACutout() {
        assertEquals("0", call(HELPER, "getDecorHeight"));
    }

    @Test
    public void buglyReportsCaughtErrorsAndKeepsTheUserId() throws Exception {
        call("bridge.ModBugly", "JS_Bugly_SetUserID", "player-7");
        assertEquals("player-7", CrashReport.getUserId());

        call("bridge.ModBugly", "JS_Bugly_ExportError", "js error at level 3");
        long end = System.currentTimeMillis() + 10000;
        while (ShadowLog.getLogs().stream().noneMatch(log -> log.msg.startsWith("java.lang.Throwable: js error at level 3"))) {
            assertTrue("Bugly got no report", System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
    }
}
