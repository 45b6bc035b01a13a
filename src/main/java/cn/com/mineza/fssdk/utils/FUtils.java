package cn.com.mineza.fssdk.utils;

import java.io.File;

public class FUtils {

    private FUtils() {

    }

    /**
     * The part of the path after its last dot, or "" where it has none.
     */
    public static String getExtensionName(String path) {
        int dot = path.lastIndexOf('.');
        return dot < 0 ? "" : path.substring(dot + 1);
    }

    /**
     * Makes the missing parent folders of a file's path.
     */
    public static boolean mkDir(String filePath) {
        File parent = new File(filePath).getParentFile();
        return parent != null && (parent.isDirectory() || parent.mkdirs());
    }
}
