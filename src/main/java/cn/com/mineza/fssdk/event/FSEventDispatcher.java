/*
 * Fans task events out to globally registered listeners; the download manager calls the onDownload
 * methods here whenever a task has no listener of its own. Each method calls its callbacks one
 * after another on the thread that raised the event, so a slow callback holds up that thread and
 * the callbacks after it. Upload and download listeners sit in separate lists, so registering for
 * one brings no events of the other.
 */
package cn.com.mineza.fssdk.event;

import cn.com.mineza.fssdk.FSDownloadCallback;
import cn.com.mineza.fssdk.FSUploadCallback;
import cn.com.mineza.fssdk.db.entity.DownloadBean;
import cn.com.mineza.fssdk.db.entity.UploadBean;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Global receiver of the events of tasks started without a listener. Each event is handed to every
 * callback registered here.
 */
public class FSEventDispatcher {

    private static volatile FSEventDispatcher singleton;

    /**
     * CopyOnWriteArrayList: each loop walks a snapshot, so a callback may register or unregister
     * during dispatch without a ConcurrentModificationException; the change shows from the next
     * event.
     */
    private final CopyOnWriteArrayList<FSUploadCallback> uploadCallbacks = new CopyOnWriteArrayList<FSUploadCallback>();
    private final CopyOnWriteArrayList<FSDownloadCallback> downloadCallbacks = new CopyOnWriteArrayList<FSDownloadCallback>();

    private FSEventDispatcher() {
    }

    public static FSEventDispatcher getInstance() {
        if (singleton == null) {
            synchronized (FSEventDispatcher.class) {
                if (singleton == null) {
                    singleton = new FSEventDispatcher();
                }
            }
        }
        return singleton;
    }

    /**
     * addIfAbsent: registering the same callback twice keeps one entry, so it hears each event
     * once.
     */
    public void registerUploadCallback(FSUploadCallback callback) {
        uploadCallbacks.addIfAbsent(callback);
    }

    /**
     * Removes by equals; a callback that was never registered is ignored.
     */
    public void unregisterUploadCallback(FSUploadCallback callback) {
        uploadCallbacks.remove(callback);
    }

    public void registerDownloadCallback(FSDownloadCallback callback) {
        downloadCallbacks.addIfAbsent(callback);
    }

    public void unregisterDownloadCallback(FSDownloadCallback callback) {
        downloadCallbacks.remove(callback);
    }

    public void onUploadStart(UploadBean bean) {
        for (FSUploadCallback callback : uploadCallbacks) {
            callback.onStart(bean);
        }
    }

    public void onUploadWaiting(UploadBean bean) {
        for (FSUploadCallback callback : uploadCallbacks) {
            callback.onWaiting(bean);
        }
    }

    public void onUploadProgress(UploadBean bean) {
        for (FSUploadCallback callback : uploadCallbacks) {
            callback.onProgress(bean);
        }
    }

    public void onUploadSuccess(UploadBean bean) {
        for (FSUploadCallback callback : uploadCallbacks) {
            callback.onSuccess(bean);
        }
    }

    /**
     * An exception thrown by one callback leaves the loop, so the callbacks after it miss that
     * event.
     */
    public void onUploadFailure(UploadBean bean, int errorCode) {
        for (FSUploadCallback callback : uploadCallbacks) {
            callback.onFailure(bean, errorCode);
        }
    }

    public void onUploadPause(UploadBean bean) {
        for (FSUploadCallback callback : uploadCallbacks) {
            callback.onPause(bean);
        }
    }

    public void onDownloadStart(DownloadBean bean) {
        for (FSDownloadCallback callback : downloadCallbacks) {
            callback.onStart(bean);
        }
    }

    public void onDownloadWaiting(DownloadBean bean) {
        for (FSDownloadCallback callback : downloadCallbacks) {
            callback.onWaiting(bean);
        }
    }

    public void onDownloadProgress(DownloadBean bean) {
        for (FSDownloadCallback callback : downloadCallbacks) {
            callback.onProgress(bean);
        }
    }

    public void onDownloadSuccess(DownloadBean bean) {
        for (FSDownloadCallback callback : downloadCallbacks) {
            callback.onSuccess(bean);
        }
    }

    /**
     * The manager also sends the refusals of startDownload here, before any row is written.
     */
    public void onDownloadFailure(DownloadBean bean, int errorCode) {
        for (FSDownloadCallback callback : downloadCallbacks) {
            callback.onFailure(bean, errorCode);
        }
    }

    public void onDownloadPause(DownloadBean bean) {
        for (FSDownloadCallback callback : downloadCallbacks) {
            callback.onPause(bean);
        }
    }
}
