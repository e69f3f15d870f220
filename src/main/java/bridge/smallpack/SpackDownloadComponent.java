/*
 * Coordinates downloading loose resource files one at a time into a cache directory and copying
 * them into the game's update directory, reporting each outcome back through SpackHelper. Files
 * the game requests through forceDownloadGameFile go into an in-game queue, and their paths get a
 * "game/" prefix. Files listed in the APK manifest but missing from the small manifest and from
 * the update directory form a manifest queue, whose paths are used as-is. checkDownloadNextFile
 * drains the in-game queue first, then the manifest queue, and starts a SpackDownloadWorker thread
 * for each file not already on disk. The worker reports back through _handler, whose callback
 * continues the chain, and _downloading, the queue indexes and the enable flags are shared between
 * these entry points and that callback.
 */
package bridge.smallpack;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import bridge.swap.Swapper;
import bridge.swap.SwapperUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public class SpackDownloadComponent {
    private static final String TAG = SpackDownloadComponent.class.getSimpleName();

    // 文件下载成功
    public static final int DOWNLOAD_SUCCESS = 1;
    // 文件下载更新
    public static final int DOWNLOAD_UPDATE = 0;
    // 文件下载出错
    public static final int DOWNLOAD_EXCEPTION = 2;
    // 下载文件的临时文件扩展名
    public static final String TMP_FILE_SUFFIX = "_tmp";
    // 下载来源：Laya的加载函数发起
    public static final int DOWNLOAD_FROM_JS = 1;
    // 下载来源：检查清单并下载的后台线程
    public static final int DOWNLOAD_FROM_MANIFEST = 2;

    // 零散文件小包的缓存目录，位于应用外部文件目录下的 spackupd/
    public String _spackPath = "";

    // 远程的url地址
    private String _remoteUrl = "";

    // 等待下载的游戏内文件path队列
    private List<String> _arrWaitFilenamesInGame = null;
    // 等待下载的清单内文件path队列
    private List<String> _arrWaitFilenamesInManifest = null;

    // 在下载的游戏内文件为第几个index
    private int _dndCountInGame = 0;
    // 在下载的清单内文件为第几个index
    private int _dndCountInManifest = 0;
    // 标识是否正在下载中，新的下载请求进来后，如果没有下载中则立即开始下载，否则等到下载完成后
    private boolean _downloading = false;
    // 标识是否允许下载清单中的内容（下载完游戏内的队列后，开始下载清单内的队列）
    private boolean _downloadManifestEnable = true;
    // 标识是否允许下载，取消所有下载后这个值为false
    private boolean _downloadEnable = true;
    // 下载文件的异步Task实例
    private SpackDownloadWorker _task = null;
    // UI线程的回调句柄
    private Handler _handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The Handler was created without an explicit Looper, so this runs on the looper of
            // the thread that built the component. msg.obj is the file key and msg.arg1 the
            // download source; DOWNLOAD_UPDATE messages are ignored.
            switch (msg.what) {
                case DOWNLOAD_UPDATE:
                    break;
                case DOWNLOAD_SUCCESS:
                    try {
                        onGameFileDownload((String) msg.obj, msg.arg1, true);
                    } catch (IOException e) {
                        e.printStackTrace();
                        // If copying into the update directory throws, the file is reported to the
                        // game as failed and the chain moves on to the next file.
                        SpackHelper.onGameFileDownload((String) msg.obj, false);
                        checkDownloadNextFile();
                    }
                    break;
                case DOWNLOAD_EXCEPTION:
                    try {
                        // Reports the failure; onGameFileDownload then moves on to the next file
                        // unless downloads have been cancelled.
                        onGameFileDownload((String) msg.obj, msg.arg1, false);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    break;
            }
        }
    };
    private AssetManager _am;
    private SharedPreferences _preferences;

    public SpackDownloadComponent(Context ctx) {
        _preferences = ctx.getSharedPreferences("spack", Context.MODE_PRIVATE);
        _dndCountInManifest = 0;
        _dndCountInGame = 0;
        _am = ctx.getResources().getAssets();

        // The path ends with a separator so keys can be appended directly, for example
        // ".../spackupd/" + "game/a.png".
        _spackPath = ctx.getExternalFilesDir(null).getPath() + File.separator + "spackupd" + File.separator;
        _arrWaitFilenamesInGame = new ArrayList<String>();
        _arrWaitFilenamesInManifest = new ArrayList<String>();
        _downloading = false;
        _downloadManifestEnable = true;
        _downloadEnable = true;
    }

    /**
     * 设置服务器远程下载地址
     *
     * @param url 完整的下载地址
     */
    public void setRemoteUrl(String url) {
        // An empty string keeps the previous URL, while null is stored and makes
        // checkDownloadNextFile stop until a real URL is set.
        if (!"".equals(url)) {
            _remoteUrl = url;
        }
    }

    /**
     * 强制下载某个游戏内文件
     *
     * @param filePath 文件的相对路径
     */
    public void forceDownloadGameFile(String remoteUrl , String filePath) {
        // Both arguments must be non-empty; the remote URL replaces the stored one for every later
        // download.
        if ("".equals(remoteUrl) || "".equals(filePath))
            return;
        _remoteUrl = remoteUrl;

        // When a download is already running, the file just waits in the queue and is picked up
        // later by checkDownloadNextFile.
        _arrWaitFilenamesInGame.add(filePath);
        if (!_downloading) {
            // Moves the queue index past the file being started directly; for example, with an
            // empty queue, adding "a.png" sets the index to 1 so it is not downloaded twice.
            _dndCountInGame = _arrWaitFilenamesInGame.size();
            // filePath is game-relative, so it gets the "game/" prefix.
            if (!doDownloadGameFile(filePath, false))
                checkDownloadNextFile();
        }
    }

    /**
     * 执行下载某一个文件或者加入队列中，等待下载线程开始
     *
     * @param filePath   文件的相对路径
     * @param fromUpdate 是否是从下载水库更新中触发的
     * @return true-成功，false-不能重试当前的文件，需要切换到下一个
     */
    public boolean doDownloadGameFile(String filePath, boolean fromUpdate) {
        // Returns true only when a worker thread was started, meaning the handler will continue
        // the chain; false tells the caller to pick the next file itself.
        if (!_downloadEnable)
            return false;
        // Game-relative paths get the "game/" prefix, while manifest paths already match the
        // on-disk layout; the same key is used for lookups, copies and the worker.
        String key = fromUpdate ? filePath : ("game/" + filePath);
        // A file already in the update directory needs no download and is reported as successful
        // at once.
        if (isFileExistInSDUpdate(filePath, fromUpdate)) {
            SpackHelper.onGameFileDownload(key, true);
            return false;
        } else if (isFileExistInSDSpack(filePath, fromUpdate)) {
            try {
                // A failed copy is reported to the game as a failure.
                copyFromSpackToGameSD(key);
                SpackHelper.onGameFileDownload(key, true);
            } catch (IOException e) {
                e.printStackTrace();
                SpackHelper.onGameFileDownload(key, false);
            }
            return false;
        } else {
            // Set before starting the thread so that startDownload and forceDownloadGameFile do
            // not start a second download in parallel.
            _downloading = true;
            int from = fromUpdate ? DOWNLOAD_FROM_MANIFEST : DOWNLOAD_FROM_JS;
            _task = new SpackDownloadWorker(_spackPath, _remoteUrl, key, from, _handler, TMP_FILE_SUFFIX);
            (new Thread(_task)).start();
            return true;
        }
    }

    /**
     * 下载完成后的回调，从线程而来，更新队列信息
     *
     * @param filePath 文件的相对路径
     * @param fromUpdate 下载来源
     * @param isSuccess
     * @throws IOException
     */
    public void onGameFileDownload(String filePath, int fromUpdate, boolean isSuccess) throws IOException {
        // filePath here is the already-prefixed key, so the lookups below pass true to avoid
        // adding "game/" again.
        _task = null;
        // After cancelAllDownload, late callbacks stop here and leave _downloading as it was.
        if (!_downloadEnable)
            return;
        _downloading = false;
        if (isSuccess) {
            if (isFileExistInSDUpdate(filePath, true)) {
                SpackHelper.onGameFileDownload(filePath, isSuccess);
            } else if (isFileExistInSDSpack(filePath, true)) {
                copyFromSpackToGameSD(filePath);
                SpackHelper.onGameFileDownload(filePath, isSuccess);
            } else if (isFileExistInSDSpack(filePath + TMP_FILE_SUFFIX, true)) {
                String pathSpackTmp = SwapperUtil.getFilePath(_spackPath, filePath + TMP_FILE_SUFFIX);
                String pathSpack = SwapperUtil.getFilePath(_spackPath, filePath);
                String pathGame = SwapperUtil.getFilePath(Swapper.guc.getUpdPath(), filePath);
                File spackTmp = new File(pathSpackTmp);
                File spack = new File(pathSpack);
                // The return value of renameTo is not checked; if the rename fails, opening the
                // cache file below throws IOException, which the handler reports as a failure.
                spackTmp.renameTo(spack);
                File newGame = new File(pathGame);
                SwapperUtil.ensureDirectoryExists(newGame.getParentFile());
                FileChannel inputChannel = null;
                FileChannel outputChannel = null;
                try {
                    inputChannel = new FileInputStream(spack).getChannel();
                    outputChannel = new FileOutputStream(newGame).getChannel();
                    if (inputChannel != null && outputChannel != null) {
                        outputChannel.transferFrom(inputChannel, 0, inputChannel.size());
                        SpackHelper.onGameFileDownload(filePath, isSuccess);
                    }
                } finally {
                    if (inputChannel != null)
                        inputChannel.close();
                    if (outputChannel != null)
                        outputChannel.close();
                }
                // Only this branch and the non-success branches continue the chain from here.
                checkDownloadNextFile();
            } else {
                checkDownloadNextFile();
            }
        } else {
            checkDownloadNextFile();
        }
    }

    /**
     * 游戏内资源，从小包拷贝到水库
     *
     * @param filePath 文件的相对路径
     */
    public void copyFromSpackToGameSD(String filePath) throws IOException {
        // Copies the cached file into the update directory under the same key, creating parent
        // folders first; IOException goes to the caller, and both channels are closed either way.
        String pathSpack = SwapperUtil.getFilePath(_spackPath, filePath);
        String pathGame = SwapperUtil.getFilePath(Swapper.guc.getUpdPath(), filePath);
        File spack = new File(pathSpack);
        File newGame = new File(pathGame);
        SwapperUtil.ensureDirectoryExists(newGame.getParentFile());
        FileChannel inputChannel = null;
        FileChannel outputChannel = null;
        try {
            inputChannel = new FileInputStream(spack).getChannel();
            outputChannel = new FileOutputStream(newGame).getChannel();
            outputChannel.transferFrom(inputChannel, 0, inputChannel.size());
        } finally {
            if (inputChannel != null)
                inputChannel.close();
            if (outputChannel != null)
                outputChannel.close();
        }
    }

    /**
     * 检查清单与游戏内容的差异列表
     */
    public void genWaitDownloadList() {
        // Rebuilds the manifest queue from scratch: every file in the APK project manifest that is
        // absent from the small manifest and not yet in the update directory.
        _arrWaitFilenamesInManifest.clear();
        JSONObject manifestInApk = Swapper.guc.getProjectManifestAssetsInApk();
        JSONObject manifest = Swapper.guc.getSmallManifestAssets();
        if (manifestInApk != null && manifest != null) {
            Iterator<String> s = manifestInApk.keys();
            while (s.hasNext()) {
                String filePath = s.next();
                if (!manifest.has(filePath)) {
                    if (!isFileExistInSDUpdate(filePath, true)) {
                        _arrWaitFilenamesInManifest.add(filePath);
                    }
                }
            }
        }
        // Restarts the manifest index so the new list is processed from its first entry.
        _dndCountInManifest = 0;
        Log.d(TAG, "genWaitDownloadList = " + _arrWaitFilenamesInManifest.size());
    }

    /**
     * 判断是否清单内的文件都下载完成了
     *
     * @return
     */
    public boolean isAllResInSD() {
        if (_arrWaitFilenamesInManifest.isEmpty())
            return true;
        else
            return false;
    }

    /**
     * 检查下一次应下载的文件，分为游戏内和清单内两个来源的产物
     */
    public void checkDownloadNextFile() {
        // Does nothing without a remote URL or after cancellation, so queued files stay pending.
        if (_remoteUrl == null || _remoteUrl.isEmpty() || !_downloadEnable)
            return;
        // In-game requests always take priority; the index advances before the download starts, so
        // a failed file is not retried from this queue.
        if (!_arrWaitFilenamesInGame.isEmpty() && _dndCountInGame < _arrWaitFilenamesInGame.size()) {
            String filePath = _arrWaitFilenamesInGame.get(_dndCountInGame);
            _dndCountInGame++;
            if (filePath == null) {
                checkDownloadNextFile();
            } else {
                if (!doDownloadGameFile(filePath, false))
                    checkDownloadNextFile();
            }
        } else {
            // When manifest downloads are disabled, the chain stops once the in-game queue is
            // drained, and onAllFileDownload is not sent.
            if (!_downloadManifestEnable)
                return;
            if (_arrWaitFilenamesInManifest.isEmpty()) {
                // 通知无更新需要下载，可以运行
                SpackHelper.onAllFileDownload();
            } else if (_dndCountInManifest < _arrWaitFilenamesInManifest.size()) {
                // 处理下一个下载
                String filePath = _arrWaitFilenamesInManifest.get(_dndCountInManifest);
                // Null entries and files already present are skipped by recursing straight to the
                // next entry.
                _dndCountInManifest++;
                if (filePath == null) {
                    checkDownloadNextFile();
                } else {
                    if (!doDownloadGameFile(filePath, true))
                        checkDownloadNextFile();
                }
            } else {
                // 重新生成清单差异列表
                genWaitDownloadList();
                // After the manifest list is exhausted it is regenerated. Files that failed are
                // still missing and are queued again, so the chain ends only when the diff comes
                // back empty.
                if (_arrWaitFilenamesInManifest.isEmpty()) {
                    // 通知无更新需要下载，可以运行
                    SpackHelper.onAllFileDownload();
                    return;
                } else {
                    checkDownloadNextFile();
                }
            }
        }
    }

    /**
     * 设置是否允许从manifest中下载内容
     *
     * @param enable
     */
    public void setDownloadManifestEnable(boolean enable) {
        _downloadManifestEnable = enable;
    }

    /**
     * 开始检查下载，正在下载中时忽略
     */
    public void startDownload() {
        // Ignored while a worker is running, since its callback will continue the chain.
        if (_downloading)
            return;
        checkDownloadNextFile();
    }

    /**
     * 检查文件是否存在于水库中
     *
     * @param filePath 文件的相对路径
     * @param fromUpdate 是否是从下载水库更新中触发的
     * @return
     */
    public boolean isFileExistInSDUpdate(String filePath, boolean fromUpdate) {
        if (filePath == null)
            return false;
        String key = fromUpdate ? filePath : ("game/" + filePath);

        // getUpdPath is concatenated without a separator, so it must end with one for the path to
        // resolve, for example ".../upd/" + "game/a.png".
        File file = new File(Swapper.guc.getUpdPath() + key);
        if (SwapperUtil.isFileOrDirExist(file))
            return true;
        else
            return false;
    }

    /**
     * 检查文件是否存在于小包中
     *
     * @param filePath 文件的相对路径
     * @param fromUpdate 是否是从下载水库更新中触发的
     * @return
     */
    public boolean isFileExistInSDSpack(String filePath, boolean fromUpdate) {
        if (filePath == null)
            return false;
        // Uses the same prefix rule as isFileExistInSDUpdate, applied under the cache directory.
        String key = fromUpdate ? filePath : ("game/" + filePath);
        File file = new File(_spackPath + key);
        if (SwapperUtil.isFileOrDirExist(file))
            return true;
        else
            return false;
    }

    /**
     * 移除所有下载内容
     */
    public void removeAll() {
        // Deletes only the cached "game" subtree. The queues keep their entries and both indexes
        // go back to 0, so queued files are processed again from the start.
        SwapperUtil.deleteFileOrDir(new File(_spackPath + "game"));
        _dndCountInGame = 0;
        _dndCountInManifest = 0;
    }

    /**
     * 取消所有下载
     */
    public void cancelAllDownload() {
        // Once false, doDownloadGameFile, checkDownloadNextFile and onGameFileDownload all return
        // early, and nothing in this class sets it back to true.
        _downloadEnable = false;
        if (_task != null) {
            _task.clearUIHandler();
        }
    }
}
