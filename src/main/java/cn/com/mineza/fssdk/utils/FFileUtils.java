package cn.com.mineza.fssdk.utils;

import java.io.File;

public class FFileUtils {

    private FFileUtils() {

    }

    public static boolean isFileExists(String path) {
        return new File(path).isFile();
    }

    /**
     * The part of the path after its last separator.
     */
    public static String getFileName(String path) {
        return path.substring(path.lastIndexOf(File.separatorChar) + 1);
    }

    public static boolean rename(String path, String newName) {
        return rename(new File(path), newName);
    }

    /**
     * Renames the file within its own folder, replacing a file of that name. A file renamed to
     * its own name is left as it is.
     */
    public static boolean rename(File file, String newName) {
        File dest = new File(file.getParentFile(), newName);
        if (dest.equals(file)) {
            return true;
        }
        dest.delete();
        return file.renameTo(dest);
    }
}
