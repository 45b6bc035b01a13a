/*
 * Static download defaults: one thread, no retries, and a folder under external storage.
 */
package cn.com.mineza.fssdk;

import android.os.Environment;

public class DownloadParam {
	public static int maxThread = 1;
	public static int retryTimes = 0;
	public static String defaultDir = Environment.getExternalStorageDirectory()+"/startai/download";

}
