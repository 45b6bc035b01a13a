/*
 * Downloads one DownloadBean over HTTP with xUtils and turns the library's events into saved,
 * reported status changes. run() builds and starts the request and keeps its Cancelable in post,
 * and stopDownload() cancels through it. The xUtils callbacks update the bean's sizes and
 * progress, then call this class's onProgress, onSuccess, onFailue or onPause. Each of those hands
 * off to the manager's runInTHread, sets a numeric status, writes the bean through FDBManager, and
 * notifies the given callback or, when it is null, the global FSEventDispatcher. The bean and
 * lastProgress are shared between run's callbacks and these hand-offs.
 */
package cn.com.mineza.fssdk.download.http;

import android.util.Log;

import cn.com.mineza.fssdk.BaseDownloader;
import cn.com.mineza.fssdk.DownloadParam;
import cn.com.mineza.fssdk.FSDownloadCallback;
import cn.com.mineza.fssdk.StartaiDownloaderManager;
import cn.com.mineza.fssdk.db.FDBManager;
import cn.com.mineza.fssdk.db.entity.DownloadBean;
import cn.com.mineza.fssdk.event.FSEventDispatcher;
import cn.com.mineza.fssdk.utils.FFileUtils;
import cn.com.mineza.fssdk.utils.FLog;

import java.io.File;

import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.http.app.HttpRetryHandler;
import org.xutils.x;

public class StartaiHttpDownloader extends BaseDownloader implements Runnable {

    private String TAG = getClass().getSimpleName();

    /**
     * When null, every event goes to FSEventDispatcher instead.
     */
    private FSDownloadCallback callback;
    private DownloadBean download;
    /**
     * Last percent reported through onProgress; it starts at 0, so a 0% reading never produces an
     * event.
     */
    private int lastProgress;

    /**
     * Set only by run(); until then stopDownload has nothing to cancel.
     */
    private Callback.Cancelable post;

    public StartaiHttpDownloader(DownloadBean entity,FSDownloadCallback callback) {
        this.download = entity;
        this.callback = callback;
    }

    @Override
    public DownloadBean getDownloadBean() {
        return download;
    }

    @Override
    public int getDownloadStatus() {
        return download.getStatus();
    }

    @Override
    public void stopDownload() {
        // Cancel is sent only once; xUtils then reports onCancelled in run(), which leads to
        // onPause.
        if (null != post && !post.isCancelled()){
            post.cancel();
        }
    }

    @Override
    public void onProgress(final DownloadBean downloadBean) {
        // The status write and notification run through the manager's runInTHread, not on the
        // thread that called this method.
        StartaiDownloaderManager.getInstance().runInTHread(new Runnable() {
            @Override
            public void run() {
                // Status 1 is also what onStart stores, so the stored status alone does not tell
                // progress from start.
                downloadBean.setStatus(1);
                //更新本地值
                FDBManager.getInstance().addOrUpdateDownloadBean(downloadBean);
                if (null != callback) {
                    callback.onProgress(downloadBean);
                } else {
                    FSEventDispatcher.getInstance().onDownloadProgress(downloadBean);
                }
            }
        });
    }

    @Override
    public void onWaiting(final DownloadBean downloadBean) {
        StartaiDownloaderManager.getInstance().runInTHread(new Runnable() {
            @Override
            public void run() {
                downloadBean.setStatus(3);
                //更新本地值
                FDBManager.getInstance().addOrUpdateDownloadBean(downloadBean);
                if (null != callback) {
                    callback.onWaiting(downloadBean);
                } else {
                    FSEventDispatcher.getInstance().onDownloadWaiting(downloadBean);
                }
            }
        });
    }

    @Override
    public void onStart(final DownloadBean downloadBean) {
        StartaiDownloaderManager.getInstance().runInTHread(new Runnable() {
            @Override
            public void run() {
                downloadBean.setStatus(1);
                //更新本地值
                FDBManager.getInstance().addOrUpdateDownloadBean(downloadBean);
                if (null != callback) {
                    callback.onStart(downloadBean);
                } else {
                    FSEventDispatcher.getInstance().onDownloadStart(downloadBean);
                }
            }
        });
    }

    @Override
    public void onSuccess(final DownloadBean downloadBean) {
        StartaiDownloaderManager.getInstance().runInTHread(new Runnable() {
            @Override
            public void run() {
                downloadBean.setStatus(2);
                //更新本地值
                FDBManager.getInstance().addOrUpdateDownloadBean(downloadBean);
                if (null != callback) {
                    callback.onSuccess(downloadBean);
                } else {
                    FSEventDispatcher.getInstance().onDownloadSuccess(downloadBean);
                }
                StartaiDownloaderManager.getInstance().toDownload();
            }
        });
    }

    @Override
    public void onFailue(final DownloadBean downloadBean, final int exception) {
        StartaiDownloaderManager.getInstance().runInTHread(new Runnable() {
            @Override
            public void run() {
                // Failure is stored as 4 before the listener hears of it, so a listener reading
                // the database already finds the failed state.
                downloadBean.setStatus(4);
                //更新本地值
                FDBManager.getInstance().addOrUpdateDownloadBean(downloadBean);
                if (null != callback) {
                    callback.onFailure(downloadBean,exception);
                }
                else
                {
                    FSEventDispatcher.getInstance().onDownloadFailure(downloadBean,exception);
                }
                StartaiDownloaderManager.getInstance().toDownload();
            }
        });
    }

    @Override
    public void onPause(final DownloadBean downloadBean) {
        StartaiDownloaderManager.getInstance().runInTHread(new Runnable() {
            @Override
            public void run() {
                // Pause stores 0; a cancel also ends here, through onCancelled in run().
                downloadBean.setStatus(0);
                //更新本地值
                FDBManager.getInstance().addOrUpdateDownloadBean(downloadBean);
                if (null != callback) {
                    callback.onPause(downloadBean);
                }
                else
                {
                    FSEventDispatcher.getInstance().onDownloadPause(downloadBean);
                }
                StartaiDownloaderManager.getInstance().toDownload();
            }
        });
    }

    @Override
    public void run() {
        // Builds the request from the bean's url and localPath and starts an asynchronous GET; run
        // returns once it is queued, and all results arrive through the ProgressCallback below.
        final String url = download.getUrl();
        Log.i(TAG, "url = " + url);

        RequestParams params = new RequestParams(url);
        params.setSaveFilePath(download.getLocalPath());
        // Auto-resume lets xUtils continue an existing partial file at the save path instead of
        // starting over.
        params.setAutoResume(true);
        // Timeouts are in milliseconds, 30 s to read and 15 s to connect, and retries are capped
        // at DownloadParam.retryTimes.
        params.setReadTimeout(30 * 1000);
        params.setConnectTimeout(15 * 1000);
        params.setMaxRetryCount(DownloadParam.retryTimes);
        params.setHttpRetryHandler(new HttpRetryHandler());

        post = x.http().get(params, new Callback.ProgressCallback<File>() {
            @Override
            public void onSuccess(File result) {
                Log.i(TAG, "onSuccess " + result.getAbsolutePath());
                // xUtils calls this once the whole file is saved, also where no loading event
                // reached 100 (an empty file gives 0 of 0), so the saved file gives the sizes.
                download.setTotalSize(result.length());
                download.setAddedSize(result.length());
                download.setProgress(100);
                // The rename happens before success is reported, so it is done by the time
                // listeners hear of it.
                FFileUtils.rename(result, download.getFileName());
                StartaiHttpDownloader.this.onSuccess(download);
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                String stackTraceString = Log.getStackTraceString(ex);
                ex.printStackTrace();
                FLog.d(TAG, "retyr times = " + DownloadParam.retryTimes);
                FLog.e(TAG, "stackTraceString = " + stackTraceString);
                // Every error, whatever its type, is reported with the same
                // ERROR_CODE_NETWORK_UNVALIBLE code.
                onFailue(download, ERROR_CODE_NETWORK_UNVALIBLE);
            }

            @Override
            public void onCancelled(Callback.CancelledException cex) {
                FLog.d(TAG, "onCancelled");
                // A cancel, including one from stopDownload, is stored and reported as a pause.
                onPause(download);
            }

            @Override
            public void onFinished() {
                FLog.d(TAG, "onFinished");
            }

            // These xUtils events only log; they do not change the bean or call this class's
            // onWaiting or onStart.
            @Override
            public void onWaiting() {
                FLog.d(TAG, "onWaiting");
            }

            @Override
            public void onStarted() {
                FLog.d(TAG, "onStarted");
            }

            @Override
            public void onLoading(long total, long current, boolean isDownloading) {
                FLog.d(TAG, "onLoading current：" + current + "，total：" + total);
                download.setTotalSize(total);
                download.setAddedSize(current);
                // Progress is a whole percent rounded down: 3,500,000 of 10,000,000 bytes gives
                // 35.
                download.setProgress((int) (download.getAddedSize() * 100.0 / download.getTotalSize()));
                // Progress events are throttled by file size: under 2 MiB none are sent, from 2
                // MiB to just under 20 MiB only at 10, 20 and so on up to 90, and from 20 MiB up
                // at each new whole percent; 100 is never sent here because onSuccess reports
                // completion.
                if (download.getTotalSize() >= 2 * 1024 * 1024) {
                    if (download.getTotalSize() < 20 * 1024 * 1024) {
                        // lastProgress stops repeats: with a 10 MiB file, readings of 30, 30 and
                        // 31 send one event at 30 and none for 31.
                        if (download.getProgress() % 10 == 0 && download.getProgress()
                                != 100 && (lastProgress != download.getProgress())) {
                            onProgress(download);
                            lastProgress = download.getProgress();
                        }
                    } else if (lastProgress != download.getProgress() && download.getProgress
                            () != 100) {
                        onProgress(download);
                        lastProgress = download.getProgress();
                    }
                }
            }
        });
    }
}
