/*
 * Static bridge between the hosting Activity, its game WebView and Android system services. Game
 * code uses it to query device, package, network and locale details, open links, copy text,
 * vibrate, handle images and storage permissions, and push JSON messages into the page. init must
 * run first, because many methods read the shared static mContext, and messages reach the page
 * only once mLayaWebview is set. Page messages and clipboard writes are posted to the main thread,
 * while the other methods run on the caller's thread. Many failures are logged or swallowed and
 * turned into a default return value such as null, false or "0.0.0".
 */
package bridge;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.util.Log;
import android.view.DisplayCutout;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import demo.xkl.WebViewGame;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class Helper {
    /**
     * Shared Activity that most Android calls here go through; it stays null until init is called.
     */
    public static Activity mContext;
    public static String TAG = "Helper";

    private static AssetManager mAssetManager;
    /**
     * Reassigned from the system service on every onVibrator call.
     */
    private static Vibrator vibrator;

    private static WebViewGame mLayaWebview;
    /**
     * Stores the Activity and WebView in static fields used by every later call, so calling it
     * again replaces both for the whole process.
     */
    public static void init(Activity activity,WebViewGame webview) {
        mContext = activity;
        mLayaWebview = webview;
        mAssetManager = mContext.getAssets();
    }

    /**
     * Encodes the string as UTF-8 and hashes it, so equal text always gives the same 32-character
     * lowercase hex digest.
     */
    public static String md5(final String s) {
        final String MD5 = "MD5";
        try {
            // Create MD5 Hash
            MessageDigest digest = MessageDigest.getInstance(MD5);
            digest.update(s.getBytes("UTF-8"));
            byte messageDigest[] = digest.digest();

            // Create Hex String
            StringBuilder hexString = new StringBuilder(messageDigest.length*2);
            for (byte aMessageDigest : messageDigest) {
                // Masking with 0xFF turns the signed byte into 0..255; for example, byte -1
                // becomes 255 and prints as "ff".
                int h = aMessageDigest & 0xFF;

                // Values below 16 give a single hex digit, so a leading zero keeps each byte at
                // two characters; for example, 0x0A becomes "0a", not "a".
                if (h < 16){
                    hexString.append("0");
                }

                hexString.append(Integer.toHexString(h));
            }
            return hexString.toString();

        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException("Huh, MD5 should be supported?", e);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException("Huh, UTF-8 should be supported?", e);
        }
    }

    /**
     * Falls back to "0.0.0" only when the package lookup itself throws.
     */
    public static String getVersionName() {
        String version = "0.0.0";
        try {
            PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
            version = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return version;
    }

    public static String getPackageName() {
        return mContext.getPackageName();
    }

	public static String getNetworkType() {
		ConnectivityManager connectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
        String networkType = "unknown";
        // A known-but-disconnected network is also reported as "unknown"; every mobile connection
        // is labelled "4G" whatever its actual generation.
        if(activeNetInfo != null && activeNetInfo.isConnected()){
            if(activeNetInfo.getType() == ConnectivityManager.TYPE_WIFI){
                networkType = "wifi";
            }else if(activeNetInfo.getType() == ConnectivityManager.TYPE_MOBILE){
                networkType = "4G";
            }
        } 
        return networkType;
	}

    /**
     * Probes by package name: getPackageInfo throws NameNotFoundException for a package it cannot
     * see, which turns the result to false.
     */
    public static boolean isAppInstalled(Context context, String uri) {
      final PackageManager pl = context.getPackageManager();
      boolean bInstall=true;
      try {
          pl.getPackageInfo(uri, PackageManager.GET_ACTIVITIES);
      } catch (PackageManager.NameNotFoundException e){
        bInstall=false;
      }
      return bInstall;
    }

    public static void androidPrint(String msg) {
        // Logs at error level under the literal tag "TAG", not under the value of the TAG field.
        Log.e("TAG", "androidPrint: "+msg);
    }

    public static String getDeviceID() {
        return Helper.getUniquePsuedoID();
    }

    public static String getUniquePsuedoID()
    {
        // Builds a digit string from "35" followed by each build field's length mod 10; for
        // example, a BOARD of length 7 and a BRAND of length 12 add "7" and "2". The value
        // therefore depends only on field lengths.
        String m_szDevIDShort = "35" +
                (Build.BOARD.length() % 10) + (Build.BRAND.length() % 10) +
                (Build.CPU_ABI.length() % 10) + (Build.DEVICE.length() % 10) +
                (Build.DISPLAY.length() % 10) + (Build.HOST.length() % 10) +
                (Build.ID.length() % 10) + (Build.MANUFACTURER.length() % 10) +
                (Build.MODEL.length() % 10) + (Build.PRODUCT.length() % 10) +
                (Build.TAGS.length() % 10) + (Build.TYPE.length() % 10) +
                (Build.USER.length() % 10);

        String serial;
        try {
            // Reads Build.SERIAL through reflection; any failure, such as a missing field or a
            // null value, drops to the fixed "serial" fallback.
            Class<?> c = Class.forName("android.os.Build");
            Field field = c.getField("SERIAL");
            serial = field.get(null).toString();
            Log.d(TAG,"getUniquePsuedoID:A-->" + serial);
            // The two int hash codes are widened to long and used as the UUID's high and low
            // halves, so the same inputs always give the same UUID string.
            return new UUID(m_szDevIDShort.hashCode(), serial.hashCode()).toString();
        } catch (Exception e) {
            serial = "serial";
            Log.d(TAG,"getUniquePsuedoID:B-->" + serial);
        }
        Log.d(TAG,"getUniquePsuedoID:C-->" + m_szDevIDShort);
        Log.d(TAG,"getUniquePsuedoID:C-->" + new UUID(m_szDevIDShort.hashCode(), serial.hashCode()).toString());

        // Reached only on the fallback path, where every device with the same length digits gets
        // the same ID.
        return new UUID(m_szDevIDShort.hashCode(), serial.hashCode()).toString();
    }

    public static boolean isSdcardExist() {
        // Only MEDIA_MOUNTED counts, so a read-only mount or removed storage returns false.
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    /**
     * Returns null when the stream cannot be opened or read; decodeStream can also yield null for
     * data it cannot decode.
     */
    public static Bitmap decodeUriAsBitmap(Uri uri) {
        Bitmap bitmap = null;
        try (InputStream in = mContext.getContentResolver().openInputStream(uri)) {
            bitmap =BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return bitmap;
    }

    /**
     * Always writes JPEG at quality 30, whatever the file extension in imagePath.
     */
    public static boolean saveBitmap2file(Bitmap bmp, String imagePath) {
        Bitmap.CompressFormat format = Bitmap.CompressFormat.JPEG;
        int quality = 30;
        OutputStream stream = null;
        try {
            stream = new FileOutputStream(imagePath);
        } catch (FileNotFoundException e1) {
            e1.printStackTrace();
            return false;
        }
        // The result reflects only compress; failures in flush or close are printed but do not
        // change the returned value.
        boolean result = bmp.compress(format, quality, stream);
        try {
            stream.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            stream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return result;
    }

    public static String getExternalStorageDirectory() {
        return Environment.getExternalStorageDirectory().getPath();
    }

    public static void copyToClipboard(final String text){
        final Context context = mContext;
        try{
            Log.d(TAG,"copyToClipboard " + text);
            // The clipboard write runs later on the UI thread, so the surrounding try catches only
            // failures in posting, not in setText.
            Runnable r = new Runnable(){
                @Override
                public void run(){
                    ClipboardManager clipboard = (ClipboardManager)context.getSystemService(Context.CLIPBOARD_SERVICE);
                    clipboard.setText(text);
                }
            };
            mContext.runOnUiThread(r);
        } catch (Exception e) {
            Log.d(TAG,"copyToClipboard error");
            e.printStackTrace();
        }
    }

    /**
     * Passing null sends an object holding only the tag. A non-null args is modified in place, and
     * any existing "tag" key is overwritten by actionName.
     */
    public static void dispatchToJS(String actionName, JSONObject args) {
        if(args == null){
            args = new JSONObject();
        }
        try {
            // The page side tells message kinds apart by this "tag" key.
            args.put("tag", actionName);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendMessageToH5(0, args);
    }

        /**
         * Always posts to the main looper and sends with id 0. If no WebView was registered
         * through init, the message is silently dropped.
         */
        public static void sendMessageToH5(int id, final JSONObject jsonObject) {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (mLayaWebview != null) {
                        try {
                            mLayaWebview.sendMessageToH5(0, jsonObject);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        }

    public static void openURL(String url) {
        try {
            // CATEGORY_BROWSABLE limits resolution to activities that accept browsable links, and
            // NEW_TASK lets the call work from any context.
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            browserIntent.addCategory(Intent.CATEGORY_BROWSABLE);
            browserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(browserIntent);
        } catch (Exception e) {
            Log.e("Helper", "openURL failed: " + e.getMessage());
            // Any failure to start the activity, including no app able to open the link, ends here
            // and shows a short toast instead of throwing.
            Toast.makeText(mContext, "未检测到可用浏览器", Toast.LENGTH_SHORT).show();
        }
    }

    public static void goToStore(String id) {
        try {
            Uri uri = Uri.parse("market://details?id=" + id);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(intent);
        } catch (Exception e) {
        }
    }

    /**
     * Chinese locales return the tag from getLanguageZH; others return language and country joined
     * by a hyphen, such as "en-US", or "en-" when the locale has no country.
     */
    public static String getLanguage() {
        Locale locale;

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
            locale = mContext.getResources().getConfiguration().getLocales().get(0);
        }else{
            locale = mContext.getResources().getConfiguration().locale;
        }
        String value = getLanguageZH();
        return value != null ? value :locale.getLanguage() + "-" + locale.getCountry();
    }

    public static String getLanguageZH() {
        Locale locale;

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
            locale = mContext.getResources().getConfiguration().getLocales().get(0);
        }else{
            locale = mContext.getResources().getConfiguration().locale;
        }
        // Folds every Chinese locale into two tags: traditional script (Hant) or the TW, HK or MO
        // regions give "zh-TW", and everything else gives "zh-CN".
        if (locale.getLanguage().equals("zh")) {
            String code = locale.toLanguageTag();
            if (code != null) {
                if (locale.toLanguageTag().contains("Hant") || code.equals("zh-TW") || code.equals("zh-HK") || code.equals("zh-MO"))
                    return "zh-TW";
                else
                    return "zh-CN";
            } else
                return "zh-CN";
        }
        return null;
    }

    /**
     * Below API 23 permissions are granted at install time, so it returns true; from API 23 on,
     * both storage permissions must be granted.
     */
    public static boolean hasReadWriteSDPermission() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int read = mContext.getPackageManager().checkPermission("android.permission.READ_EXTERNAL_STORAGE", mContext.getPackageName());
            int write = mContext.getPackageManager().checkPermission("android.permission.WRITE_EXTERNAL_STORAGE", mContext.getPackageName());
            List<String> permissions = new ArrayList<>();
            if (read != PackageManager.PERMISSION_GRANTED) {
                permissions.add("android.permission.READ_EXTERNAL_STORAGE");
            }
            if (write != PackageManager.PERMISSION_GRANTED) {
                permissions.add("android.permission.WRITE_EXTERNAL_STORAGE");
            }
            if (!permissions.isEmpty()) {
                return false;
            }
        }
        return true;
    }

    public static void requestReadWriteSDPermission()
    {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int read = mContext.getPackageManager().checkPermission("android.permission.READ_EXTERNAL_STORAGE", mContext.getPackageName());
            int write = mContext.getPackageManager().checkPermission("android.permission.WRITE_EXTERNAL_STORAGE", mContext.getPackageName());
            List<String> permissions = new ArrayList<>();
            if (read != PackageManager.PERMISSION_GRANTED) {
                permissions.add("android.permission.READ_EXTERNAL_STORAGE");
            }
            if (write != PackageManager.PERMISSION_GRANTED) {
                permissions.add("android.permission.WRITE_EXTERNAL_STORAGE");
            }
            if (!permissions.isEmpty()) {
                // Request code 3 identifies this request in the Activity's permission-result
                // callback; nothing is requested when both permissions are already granted.
                mContext.requestPermissions(permissions.toArray(new String[permissions.size()]), 3);
            }
        }
    }

    public static void onVibrator(int pattern1,int pattern2,int pattern3) {

        vibrator = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator.hasVibrator()){
            // Cancels any running vibration before starting the new one.
            vibrator.cancel();
            // The pattern waits 10 ms and then vibrates for 120 ms; repeat index -1 plays it once.
            long[] pattern = {10, 120};
            vibrator.vibrate(pattern, -1);
        }
    }


    /**
     * Returns the height in pixels of the first display cutout rectangle, or 0 below API 28 or
     * when there is no cutout.
     */
    public static int getDecorHeight() {
        int height = 0;
        int currentapiVersion = Build.VERSION.SDK_INT;
        if (currentapiVersion >= Build.VERSION_CODES.P) {
            // Needs the decor view attached to a window so that root insets exist.
            DisplayCutout dc = mContext.getWindow().getDecorView().getRootWindowInsets().getDisplayCutout();
            if (dc != null) {
                List<Rect> rect = dc.getBoundingRects();
                if (rect.size() > 0) {
                    height = rect.get(0).height();
                }
            }
        }
        return height;
    }

    public static void immersionFull(Window window) {
        useSpecialScreen(window);
    }

    //允许异形区域
    @SuppressLint("NewApi")
    private static void useSpecialScreen(Window window) {
        // Below API 28 the call does nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams lp = window.getAttributes();
            // SHORT_EDGES lets window content extend into the cutout area along the screen's short
            // edges.
            lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            window.setAttributes(lp);
        }
    }

}
