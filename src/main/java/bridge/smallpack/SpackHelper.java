package bridge.smallpack;

import android.content.Context;

import bridge.Helper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static link between the page and the one SpackDownloadComponent, which init creates on the main
 * thread.
 */
public class SpackHelper {
    private static SpackDownloadComponent mComponent;

    public static void init(Context context) {
        mComponent = new SpackDownloadComponent(context);
        mComponent.genWaitDownloadList();
    }

    public static void forceDownloadGameFile(String remoteUrl, String filePath) {
        mComponent.forceDownloadGameFile(remoteUrl, filePath);
    }

    public static void setRemoteUrl(String url) {
        mComponent.setRemoteUrl(url);
    }

    public static void startDownload() {
        mComponent.startDownload();
    }

    public static void setDownloadManifestEnable(boolean enable) {
        mComponent.setDownloadManifestEnable(enable);
    }

    public static boolean isAllResInSD() {
        return mComponent.isAllResInSD();
    }

    public static void removeAll() {
        mComponent.removeAll();
    }

    public static void cancelAllDownload() {
        mComponent.cancelAllDownload();
    }

    public static void onGameFileDownload(String key, boolean success) {
        JSONObject args = new JSONObject();
        try {
            args.put("key", key);
            args.put("success", success);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Helper.dispatchToJS("onGameFileDownload", args);
    }

    public static void onAllFileDownload() {
        Helper.dispatchToJS("onAllFileDownload", null);
    }
}
