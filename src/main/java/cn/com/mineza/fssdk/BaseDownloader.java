/*
 * Defines the base for download tasks: a Runnable that exposes its DownloadBean and status, can be
 * stopped, and receives lifecycle calls for waiting, start, progress, success, failure and pause.
 * It also holds the download error codes and turns each one into a fixed Chinese message for
 * display.
 */
package cn.com.mineza.fssdk;

import cn.com.mineza.fssdk.db.entity.DownloadBean;

public abstract class BaseDownloader implements Runnable {


    /**
     * Download codes are negative values in the -1000s, kept apart from the upload codes in the
     * -2000s, so a code alone tells which side raised it.
     */
    public static final int ERROR_CODE_WRITE_FILE_FAILED = -1003;
    public static final int ERROR_CODE_UNKNOW_EXCEPTION = -1004;
    public static final int ERROR_CODE_NETWORK_UNVALIBLE = -1005;
    public static final int ERROR_CODE_DOWNLOAD_EXCEPTION = -1006;
    public static final int ERROR_CODE_CONN_SERVER_FAILED = -1007;
    public static final int ERROR_CODE_LOCAL_PATH_NOT_EXIT = -1008;
    public static final int ERROR_CODE_URL_FORMAT_ERROR = -1010;
    public static final int ERROR_CODE_LOCAL_SAVE_FILE_EXCPETION = -1011;
    public static final int ERROR_CODE_GET_FILEINFO_ERROR = -1012;
    public static final int ERROR_CODE_UNKNOW_DOWNLOAD_TYPE = -1013;

    /**
     * Constants sit out of numeric order, for example -1024 before -1021 and -1009 last, so look
     * codes up by name, not by position.
     */
    public static final int ERROR_CODE_FILE_NOT_COORECT = -1016;

    public static final int ERROR_CODE_FILE_CREATE_FAILED = -1024;
    public static final int ERROR_CODE_FILE_TO_LARGE = -1021;


    public static final int ERROR_CODE_FILE_IS_DOWNLOADING = -1009;

    /**
     * Compares the code against each constant in turn and returns that constant's message. Every
     * constant in this class has a branch; any other code, such as the upload code -2005, returns
     * an empty string.
     */
    public static String getDownloadMsgByCode(int code) {
        if (code == BaseDownloader.ERROR_CODE_WRITE_FILE_FAILED) {
            return "本地文件写入失败";
        } else if (code == BaseDownloader.ERROR_CODE_UNKNOW_EXCEPTION) {
            return "服务器无法进行tcp下载该文件";
        } else if (code == BaseDownloader.ERROR_CODE_NETWORK_UNVALIBLE) {
            return "网络异常";
        } else if (code == BaseDownloader.ERROR_CODE_DOWNLOAD_EXCEPTION) {
            return "其他异常";
        } else if (code == BaseDownloader.ERROR_CODE_CONN_SERVER_FAILED) {
            return "连接服务器失败";
        } else if (code == BaseDownloader.ERROR_CODE_LOCAL_PATH_NOT_EXIT) {
            return "本地文件找不到";
        } else if (code == BaseDownloader.ERROR_CODE_LOCAL_SAVE_FILE_EXCPETION) {
            return "文件操作异常";
        } else if (code == BaseDownloader.ERROR_CODE_FILE_IS_DOWNLOADING) {
            return "已经有正在下载的任务";
        } else if (code == BaseDownloader.ERROR_CODE_URL_FORMAT_ERROR) {
            return "URL格式不正确";
        } else if (code == BaseDownloader.ERROR_CODE_GET_FILEINFO_ERROR) {
            return "获取文件服务器文件信息失败";
        } else if (code == BaseDownloader.ERROR_CODE_UNKNOW_DOWNLOAD_TYPE) {
            return "不支持的下载方式";
        } else if (code == BaseDownloader.ERROR_CODE_FILE_NOT_COORECT) {
            return "文件与其hash值不匹配";
        } else if (code == BaseDownloader.ERROR_CODE_FILE_CREATE_FAILED) {
            return "本地文件创建失败";
        } else if (code == BaseDownloader.ERROR_CODE_FILE_TO_LARGE) {
            return "文件的下载比实际的要大";
        }
        return "";
    }

    public abstract DownloadBean getDownloadBean();

    public abstract int getDownloadStatus();

    public abstract void stopDownload();

    public abstract void onProgress(DownloadBean bean);

    public abstract void onWaiting(DownloadBean bean);

    public abstract void onStart(DownloadBean bean);

    public abstract void onSuccess(DownloadBean bean);

    /**
     * Takes one of the codes above, which getDownloadMsgByCode can turn into text.
     */
    public abstract void onFailue(DownloadBean bean, int errorCode);

    public abstract void onPause(DownloadBean bean);
}
