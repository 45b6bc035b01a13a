/*
 * Holds the file server's host name and port numbers as constants; FS_PORT has the same value as
 * the tracker port, 3100.
 */
package cn.com.mineza.fssdk.utils;

public class FSConsts {

    public static final String FS_IP = "file.fs.example";
    public static final int FAST_DFS_TRACKER_PORT = 3100;
    public static final int FAST_DFS_HTTP_PORT=3108;

    public static final int FS_PORT =3100;

}
