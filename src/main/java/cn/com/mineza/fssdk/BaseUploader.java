/*
 * Base for upload tasks: a Runnable that StartaiUploaderManager submits to its pool and halts
 * through stopUpload, with lifecycle callbacks that mirror the download side.
 */
package cn.com.mineza.fssdk;

import cn.com.mineza.fssdk.db.entity.UploadBean;

public abstract class BaseUploader implements Runnable {

    /**
     * Upload codes use the -2000s, so they never equal a download code; the manager itself reports
     * ERROR_CODE_LOCAL_PATH_NOT_EXIT and ERROR_CODE_UPLOAD_TYPE.
     */
    public static final int ERROR_CODE_NETWORK_UNVALIBLE = -2005;
    public static final int ERROR_CODE_CONN_SERVER_FAILED = -2007;
    public static final int ERROR_CODE_LOCAL_PATH_NOT_EXIT = -2008;
    public static final int ERROR_CODE_GET_FILE_INFO_FAILED = -2011;
    public static final int ERROR_CODE_UPLOAD_FAILED = -2015;
    public static final int ERROR_CODE_UPLOAD_TYPE = -2018;
    public static final int ERROR_CODE_FILE_IS_UPLOADING = -2009;
    public static final int ERROR_CODE_UNABLE_TO_UPLOAD = -2014;


    public abstract int getUploadStatus();

    public abstract UploadBean getUploadBean();

    public abstract void stopUpload();

    public abstract void retry(int lastProgress);

    public abstract void onProgress(UploadBean bean);

    public abstract void onWaiting(UploadBean bean);

    public abstract void onStart(UploadBean bean);

    public abstract void onSuccess(UploadBean bean);

    public abstract void onFailue(UploadBean bean, int errorCode);

    public abstract void onPause(UploadBean bean);
}
