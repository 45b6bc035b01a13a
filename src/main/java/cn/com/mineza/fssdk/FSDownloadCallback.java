/*
 * Listener for a download's start, progress, waiting, pause, success and failure, each given its
 * DownloadBean; failure also gets an error code.
 */
package cn.com.mineza.fssdk;

import cn.com.mineza.fssdk.db.entity.DownloadBean;

public interface FSDownloadCallback {


    public void onStart(DownloadBean bean);

    public void onSuccess(DownloadBean bean);

    public void onFailure(DownloadBean bean, int errorCode);

    public void onProgress(DownloadBean bean);

    public void onWaiting(DownloadBean bean);

    public void onPause(DownloadBean bean);
}
