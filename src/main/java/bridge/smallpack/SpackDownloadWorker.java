package bridge.smallpack;

import android.os.Handler;
import android.util.Log;

import bridge.swap.SwapperUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads remote address + key into save folder + key + temporary suffix on its own thread,
 * then tells the handler DOWNLOAD_SUCCESS or DOWNLOAD_EXCEPTION, with the key as obj and the
 * download source as arg1.
 */
public class SpackDownloadWorker implements Runnable {
    private static final String TAG = SpackDownloadWorker.class.getSimpleName();

    private final String _savePath;
    private final String _remoteUrl;
    private final String _key;
    private final int _from;
    private final String _tmpSuffix;
    private volatile Handler _handler;

    public SpackDownloadWorker(String savePath, String remoteUrl, String key, int from, Handler handler, String tmpSuffix) {
        _savePath = savePath;
        _remoteUrl = remoteUrl;
        _key = key;
        _from = from;
        _handler = handler;
        _tmpSuffix = tmpSuffix;
    }

    /**
     * Nothing is sent after this, so a cancelled download reports nothing.
     */
    public void clearUIHandler() {
        _handler = null;
    }

    @Override
    public void run() {
        File file = new File(SwapperUtil.getFilePath(_savePath, _key + _tmpSuffix));
        int what = SpackDownloadComponent.DOWNLOAD_SUCCESS;
        HttpURLConnection connection = null;
        try {
            SwapperUtil.ensureDirectoryExists(file.getParentFile());
            connection = (HttpURLConnection) new URL(_remoteUrl + _key).openConnection();
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                throw new IOException("HTTP " + connection.getResponseCode());
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                }
            }
        } catch (IOException e) {
            Log.e(TAG, "download " + _key + " failed", e);
            SwapperUtil.deleteFileOrDir(file);
            what = SpackDownloadComponent.DOWNLOAD_EXCEPTION;
        } finally {
            if (connection != null)
                connection.disconnect();
        }
        Handler handler = _handler;
        if (handler != null)
            handler.obtainMessage(what, _from, 0, _key).sendToTarget();
    }
}
