package bridge.swap;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.InputStream;
import java.util.Scanner;

import org.json.JSONObject;

/**
 * The update folder and the manifests packed in the APK's assets. The start sets guc.
 */
public class Swapper {
    private static final String TAG = Swapper.class.getSimpleName();

    public static Swapper guc;

    private final Context mContext;

    public Swapper(Context context) {
        mContext = context;
    }

    /**
     * The update folder under the app's external files folder, ending in a separator.
     */
    public String getUpdPath() {
        return mContext.getExternalFilesDir(null).getPath() + File.separator + "update" + File.separator;
    }

    public JSONObject getProjectManifestAssetsInApk() {
        return getManifestAssets("project.manifest");
    }

    public JSONObject getSmallManifestAssets() {
        return getManifestAssets("small.manifest");
    }

    /**
     * The "assets" object of a manifest in the APK's assets, or null when it is missing or
     * unreadable.
     */
    private JSONObject getManifestAssets(String name) {
        try (InputStream in = mContext.getAssets().open(name)) {
            String text = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
            return new JSONObject(text).getJSONObject("assets");
        } catch (Exception e) {
            Log.e(TAG, "getManifestAssets " + name + " failed", e);
            return null;
        }
    }
}
