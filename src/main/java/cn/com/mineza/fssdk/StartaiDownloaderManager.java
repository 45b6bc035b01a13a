package cn.com.mineza.fssdk;

import android.app.Application;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;

import cn.com.mineza.fssdk.db.FDBManager;
import cn.com.mineza.fssdk.db.entity.DownloadBean;
import cn.com.mineza.fssdk.download.dfs.StartaiDownloader;
import cn.com.mineza.fssdk.download.http.StartaiHttpDownloader;
import cn.com.mineza.fssdk.event.FSEventDispatcher;
import cn.com.mineza.fssdk.utils.FFileUtils;
import cn.com.mineza.fssdk.utils.FLog;

import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.xutils.x;

/**
 * Singleton download queue, the twin of StartaiUploaderManager. Tasks persist in FDBManager with
 * status 3 for waiting, 1 for running, 2 for done, 4 for failed and 0 for paused.
 */
public class StartaiDownloaderManager {

    /**
     * All startDownload work is posted to one HandlerThread, so checks and DB writes for new
     * tasks run one at a time, in order.
     */
    Handler mHandler;
    /**
     * Listeners keyed by local path. A null listener sends events through FSEventDispatcher
     * instead.
     */
    private HashMap<String, FSDownloadCallback> callbacks = new HashMap<String, FSDownloadCallback>();
    private boolean isInit;

    /**
     * Running downloaders keyed by local path. stopDownloader runs on the caller's thread, so it and
     * toDownload are synchronized.
     */
    HashMap<String, BaseDownloader> maps = new HashMap<String, BaseDownloader>();

    private String TAG = StartaiDownloaderManager.class.getSimpleName();

    static ExecutorService executorService;
    private static volatile StartaiDownloaderManager singleton;

    private StartaiDownloaderManager() {
    }

    public void runInTHread(Runnable runnable) {
        mHandler.post(runnable);
    }

    public static StartaiDownloaderManager getInstance() {
        if (singleton == null) {
            synchronized (StartaiDownloaderManager.class) {
                if (singleton == null) {
                    singleton = new StartaiDownloaderManager();
                }
            }
        }
        return singleton;
    }

    /**
     * Runs only once, as the upload init does: the thread count is clamped to 1..3 and retries to
     * 0..2.
     */
    public void init(final Application context, DownloadInifParam param) {
        if (isInit) {
            return;
        }
        x.Ext.init(context);
        if (param != null) {
            DownloadParam.maxThread = Math.max(1, Math.min(3, param.getMaxThread()));
            DownloadParam.retryTimes = Math.max(0, Math.min(2, param.getRetryTimes()));
        }
        executorService = Executors.newFixedThreadPool(DownloadParam.maxThread);

        HandlerThread ht = new HandlerThread(TAG);
        ht.start();
        mHandler = new Handler(ht.getLooper());

        FDBManager.getInstance().resetDownloadDB();
        isInit = true;
    }

    /**
     * 添加一个下载任务
     */
    public void startDownload(final DownloadBean task, final FSDownloadCallback listener) {
        runInTHread(new Runnable() {
            @Override
            public void run() {
                int errorCode = 0;
                DownloadBean bean = null;
                if (TextUtils.isEmpty(task.getProtocol())) {
                    task.setProtocol("tcp");
                }
                if (TextUtils.isEmpty(task.getUrl())) {
                    errorCode = BaseDownloader.ERROR_CODE_URL_FORMAT_ERROR;
                } else if (!(task.getProtocol().equals("tcp") || task.getProtocol().equals("http"))) {
                    errorCode = BaseDownloader.ERROR_CODE_UNKNOW_DOWNLOAD_TYPE;
                } else {
                    if (TextUtils.isEmpty(task.getFileName())) {
                        String source = !TextUtils.isEmpty(task.getLocalPath()) ? task.getLocalPath()
                                : task.getProtocol().equals("tcp") ? task.getFileId() : task.getUrl();
                        task.setFileName(FFileUtils.getFileName(source));
                    }
                    if (TextUtils.isEmpty(task.getLocalPath())) {
                        task.setLocalPath(DownloadParam.defaultDir + "/" + task.getFileName());
                    }
                    bean = FDBManager.getInstance().getDownloadBeanByLocalPath(task.getLocalPath());
                    if (bean != null && bean.getStatus() == 1) {
                        errorCode = BaseDownloader.ERROR_CODE_FILE_IS_DOWNLOADING;
                    }
                }
                if (errorCode != 0) {
                    if (listener != null) {
                        listener.onFailure(task, errorCode);
                    } else {
                        FSEventDispatcher.getInstance().onDownloadFailure(task, errorCode);
                    }
                    return;
                }

                callbacks.put(task.getLocalPath(), listener);
                // A stored row counts as finished only when addedSize equals a nonzero totalSize.
                if (bean != null && bean.getAddedSize() == bean.getTotalSize() && bean.getAddedSize() != 0) {
                    FLog.d(TAG, "文件已经下载完成");
                    bean.setStatus(2);
                    FDBManager.getInstance().addOrUpdateDownloadBean(bean);
                    if (listener != null) {
                        listener.onSuccess(bean);
                    } else {
                        FSEventDispatcher.getInstance().onDownloadSuccess(bean);
                    }
                    return;
                }
                // A stored row is queued again, and its run goes on from the bytes that its .tmp
                // holds; a new task is stored as it was given.
                DownloadBean waiting = bean != null ? bean : task;
                waiting.setStatus(3);
                FDBManager.getInstance().addOrUpdateDownloadBean(waiting);
                if (listener != null) {
                    listener.onWaiting(waiting);
                } else {
                    FSEventDispatcher.getInstance().onDownloadWaiting(waiting);
                }
                toDownload();
            }
        });
    }

    /**
     * 开始去下载. Starts at most one waiting task a call, while fewer than
     * DownloadParam.maxThread run.
     */
    public synchronized void toDownload() {
        if (FDBManager.getInstance().getDownloadingCount() >= DownloadParam.maxThread) {
            FLog.d(TAG, "下载队列已经超过最大限制，等待下载中。。。");
            return;
        }
        DownloadBean waitingDownload = FDBManager.getInstance().getDownloadBeanByStatus(3);
        if (waitingDownload == null) {
            FLog.d(TAG, "没有需要下载的任务了");
            return;
        }
        FSDownloadCallback listener = callbacks.get(waitingDownload.getLocalPath());
        BaseDownloader downloader;
        if ("http".equals(waitingDownload.getProtocol())) {
            downloader = new StartaiHttpDownloader(waitingDownload, listener);
        } else {
            downloader = new StartaiDownloader(waitingDownload, listener);
        }
        waitingDownload.setStatus(1);
        FDBManager.getInstance().addOrUpdateDownloadBean(waitingDownload);
        if (listener != null) {
            listener.onStart(waitingDownload);
        } else {
            FSEventDispatcher.getInstance().onDownloadStart(waitingDownload);
        }
        executorService.execute(downloader);
        maps.put(waitingDownload.getLocalPath(), downloader);
    }

    /**
     * 暂停一个正在下载的任务
     */
    public synchronized void stopDownloader(String localPath) {
        BaseDownloader remove = maps.remove(localPath);
        if (remove != null) {
            remove.stopDownload();
        }
    }
}
