package bridge.swap;

import java.io.File;

public class SwapperUtil {
    public static String getFilePath(String folder, String relativePath) {
        return new File(folder, relativePath).getPath();
    }

    public static void ensureDirectoryExists(File dir) {
        if (!dir.exists()) {
            dir.mkdirs();
        }
    }

    public static boolean isFileOrDirExist(File file) {
        return file.exists();
    }

    /**
     * Deletes a file, or a folder with all that it holds.
     */
    public static void deleteFileOrDir(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteFileOrDir(child);
            }
        }
        file.delete();
    }
}
