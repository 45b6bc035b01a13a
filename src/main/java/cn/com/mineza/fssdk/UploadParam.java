/*
 * Static upload limits that init writes after clamping; toUpload reads maxThread.
 */
package cn.com.mineza.fssdk;

public class UploadParam {
    public static int maxThread = 1;
    public static int retryTimes = 0;

}
