/*
 * Listener passed to startUpload; the manager calls it by local path for waiting, start, success
 * and failure, or uses FSEventDispatcher when it is null.
 */
package cn.com.mineza.fssdk;

import cn.com.mineza.fssdk.db.entity.UploadBean;

public  interface FSUploadCallback {
    public void onStart(UploadBean bean);

    public void onSuccess(UploadBean bean);

    public void onFailure(UploadBean bean, int errorCode);

    public void onProgress(UploadBean bean);

    public void onWaiting(UploadBean bean);

    public void onPause(UploadBean bean);
}
