/*
 * Runs queued file uploads through one shared instance. init clamps the limits and creates the
 * pool and handler thread; startUpload needs the handler and toUpload needs the pool, so init must
 * run first. startUpload checks a task on the handler thread, stores it as waiting (status 3) and
 * calls toUpload. While fewer tasks count as uploading than UploadParam.maxThread, toUpload marks
 * one waiting task running (status 1) and hands a StartaiUploader to the pool. The stop methods
 * halt uploaders held in maps, and the clear methods also drop stored rows and listeners.
 */
package cn.com.mineza.fssdk;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;

import cn.com.mineza.fssdk.db.FDBManager;
import cn.com.mineza.fssdk.db.entity.UploadBean;
import cn.com.mineza.fssdk.event.FSEventDispatcher;
import cn.com.mineza.fssdk.upload.dfs.StartaiUploader;
import cn.com.mineza.fssdk.utils.FFileUtils;
import cn.com.mineza.fssdk.utils.FLog;
import cn.com.mineza.fssdk.utils.FSConsts;
import cn.com.mineza.fssdk.utils.FUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.xutils.x;

public class StartaiUploaderManager {


    private Context context;

    /**
     * Handler on the single HandlerThread that init creates, and null before init. runInTHread
     * posts here, so startUpload bodies run one after another, in posting order, off the caller's
     * thread.
     */
    Handler mHandler;
    /**
     * Listeners keyed by local path. A null listener sends events through FSEventDispatcher
     * instead. The map is synchronized, as startAllUploader and clearUploader reach it from the
     * caller's thread.
     */
    private Map<String, FSUploadCallback> callbacks = Collections.synchronizedMap(new HashMap<String, FSUploadCallback>());
    /**
     * Set at the end of init; any later init call returns at once and its parameters are ignored.
     */
    private boolean isInit;

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * Running uploaders keyed by local path. Both stop methods use this map. The methods that use
     * it or isStopAll are synchronized, as they run on the caller's thread and on mHandler's.
     */
    HashMap<String, BaseUploader> maps = new HashMap<String, BaseUploader>();

    private String TAG = StartaiDownloaderManager.class.getSimpleName();

    /**
     * Static pool that init sizes from the clamped UploadParam.maxThread, so its thread count
     * equals the cap toUpload checks.
     */
    static ExecutorService executorService;
    private static volatile StartaiUploaderManager singleton;
    private boolean isStopAll;

    private StartaiUploaderManager() {
    }

    public void runInTHread(Runnable runnable) {
        mHandler.post(runnable);
    }

    /**
     * Lazy double-checked creation; the volatile field makes the finished instance visible to
     * other threads.
     */
    public static StartaiUploaderManager getInstance() {
        if (singleton == null) {
            synchronized (StartaiUploaderManager.class) {
                if (singleton == null) {
                    singleton = new StartaiUploaderManager();
                }
            }
        }
        return singleton;
    }


    /**
     * Only the first call takes effect. It saves the application context, initialises xUtils,
     * builds the pool and handler thread, and calls resetUploadDB before setting isInit.
     */
    public void init(final Application context, UploadInitParam param) {
        if (isInit) {
            return;
        }
        singleton.context = context;
        x.Ext.init(context);
        // Clamps maxThread to 1..3 and retryTimes to 0..2; for example maxThread 5 becomes 3 and
        // retryTimes -1 becomes 0. A null param keeps the current UploadParam values.
        if (param != null) {
            int maxThread = param.getMaxThread(); //最大线程数限制
            if (maxThread > 3) {
                maxThread = 3;
            }
            if (maxThread < 1) {
                maxThread = 1;
            }
            int retryTimes = param.getRetryTimes();
            if (retryTimes > 2) {
                retryTimes = 2;
            }

            if (retryTimes < 0) {
                retryTimes = 0;
            }

            UploadParam.maxThread = maxThread;
            UploadParam.retryTimes = retryTimes;

        }
        executorService = Executors.newFixedThreadPool(UploadParam.maxThread);

        HandlerThread ht = new HandlerThread(TAG);
        ht.start();
        singleton.mHandler = new Handler(ht.getLooper());

        getFDBManager().resetUploadDB();
        isInit = true;
    }


    /**
     * 获取数据库
     */
    public FDBManager getFDBManager() {
        return FDBManager.getInstance();
    }

    /**
     * 暂停一个正在上传的任务
     *
     * @param filepath ：上传的文件路径
     */
    public synchronized void stopUploader(String filepath) {
        // Removes the entry first, so a second stop for the same path finds nothing; a path with
        // no running uploader is ignored.
        FLog.d(TAG, "stopUploader()");
        BaseUploader remove = maps.remove(filepath);
        if (remove != null) {
            remove.stopUpload();
        }

    }

    /**
     * 删除一个上传任务，释放资源
     *
     * @param filepath ：上传的文件路径
     */
    public void clearUploader(String filepath) {
        FLog.d(TAG, "clearUploader()");
        // Stops the uploader before its row and its listener are dropped.
        stopUploader(filepath);
        getFDBManager().deleteUploadBeanByLocalPath(filepath);
        callbacks.remove(filepath);
    }

    /**
     * 暂停所有正在上传的任务
     */
    public synchronized void stopAllUploader() {
        FLog.d(TAG, "stopAllUploader()");
        // Raised before stopping, so no toUpload call, which shares this monitor, starts a task
        // until startUpload or startAllUploader lowers the flag.
        isStopAll = true;
        Collection<BaseUploader> uploaders = maps.values();
        for (BaseUploader uploader : uploaders) {
            if (uploader != null) {
                uploader.stopUpload();
            }
        }
        maps.clear();
        getFDBManager().resetUploadDB();

    }

    /**
     * 删除所有上传任务
     */
    public void clearAllUploader() {
        FLog.d(TAG, "clearAllUploader()");
        // Stops everything first, so no uploader keeps running after its row and listener are
        // gone.
        stopAllUploader();
        getFDBManager().deleteAllUpload();
        callbacks.clear();
    }


    /**
     * 开始所有上传任务
     */
    public synchronized void startAllUploader() {

        isStopAll = false;
        // Marks every task that is neither done nor running as waiting (3) and calls toUpload once
        // per task. toUpload starts at most one task per call and respects the thread cap.
        ArrayList<UploadBean> tasks = getFDBManager().getAllUncompleteUploadBean();
        for (UploadBean task : tasks) {
            task.setStatus(3);
            getFDBManager().addOrUpdateUploadBean(task);
            toUpload();
        }
    }

    public long getUploadTaskSize() {
        return FDBManager.getInstance().getUploadingCount();
    }


    /**
     * 添加一个上传任务
     */
    public void startUpload(final UploadBean task, final FSUploadCallback listener) {

        // Clearing the flag here lets this task's toUpload pass start uploads again after
        // stopAllUploader.
        isStopAll = false;
        runInTHread(new Runnable() {
            @Override
            public void run() {
                final String localPath = task.getLocalPath();
                // A missing or nonexistent file fails with ERROR_CODE_LOCAL_PATH_NOT_EXIT, and the
                // task is never queued or given a listener entry.
                if (TextUtils.isEmpty(localPath) || !FFileUtils.isFileExists(localPath)) {
                    if (listener != null) {
                        task.setStatus(4);
                        getFDBManager().addOrUpdateUploadBean(task);
                        listener.onFailure(task, BaseUploader.ERROR_CODE_LOCAL_PATH_NOT_EXIT);
                        return;
                    } else {
                        FSEventDispatcher.getInstance().onUploadFailure(task, BaseUploader.ERROR_CODE_LOCAL_PATH_NOT_EXIT);
                    }

                    return;
                }

                // An empty protocol defaults to tcp. Only tcp and http pass; anything else is
                // saved as failed (status 4) and reported with ERROR_CODE_UPLOAD_TYPE.
                if (TextUtils.isEmpty(task.getProtocol())) {
                    task.setProtocol("tcp");
                } else if (!(task.getProtocol().equals("tcp") || task.getProtocol().equals("http"))) {
                    task.setStatus(4);
                    getFDBManager().addOrUpdateUploadBean(task);
                    if (listener != null) {
                        listener.onFailure(task, BaseUploader.ERROR_CODE_UPLOAD_TYPE);
                    } else {
                        FSEventDispatcher.getInstance().onUploadFailure(task, BaseUploader.ERROR_CODE_UPLOAD_TYPE);
                    }
                    return;
                }

                // Registered before the row is read, so toUpload, which finds listeners by local
                // path, reaches this one; a later call for the same path replaces it.
                callbacks.put(task.getLocalPath(), listener);
                // For a file seen before, the stored row is used and the passed task's other
                // fields are ignored.
                UploadBean bean = getFDBManager().getUploadBeanByLocalPath(task.getLocalPath());
                if (bean != null) {
                    FLog.d(TAG, "曾经上传过此文件");

                    // A task counts as finished only when both sizes match and are nonzero: 500 of
                    // 500 reports success, while 0 of 0 falls through and is queued again.
                    if (bean.getAddedSize() == bean.getTotalSize() && bean.getAddedSize() != 0) {
                        FLog.d(TAG, "文件已经正确上传完成");
                        bean.setStatus(2);
                        FDBManager.getInstance().addOrUpdateUploadBean(bean);
                        if (listener != null) {
                            listener.onSuccess(bean);
                        } else {
                            FSEventDispatcher.getInstance().onUploadSuccess(bean);
                        }
                        return;
                    } else {
                        FLog.d(TAG, "文件没有上传完成");
                        // Status 1 means an uploader already owns this path, so the call returns
                        // without starting a second one or running toUpload.
                        if (bean.getStatus() == 1) {
                            FLog.d(TAG, "文件正在上传不做处理");
                            return;
                        }
                        bean.setStatus(3);
                        FDBManager.getInstance().addOrUpdateUploadBean(bean);
                        if (listener != null) {
                            listener.onWaiting(bean);
                        } else {
                            FSEventDispatcher.getInstance().onUploadWaiting(bean);
                        }
                    }
                } else {
                    FLog.d(TAG, "没有上传过此文件");
                    // A first upload fills each unset field from the file or from defaults, such
                    // as size from File.length and port from FSConsts, and starts from zero
                    // progress.
                    if (TextUtils.isEmpty(task.getExtName())) {
                        task.setExtName(FUtils.getExtensionName(task.getLocalPath()));
                    }
                    if (task.getTotalSize() == 0) {
                        task.setTotalSize(new File(task.getLocalPath()).length());
                    }
                    if (TextUtils.isEmpty(task.getUploadIP())) {
                        task.setUploadIP("dfs.example");
                    }
                    if (task.getUploadPort() == 0) {
                        task.setUploadPort(FSConsts.FAST_DFS_TRACKER_PORT);
                    }
                    if (TextUtils.isEmpty(task.getFileName())) {
                        task.setFileName(FFileUtils.getFileName(task.getLocalPath()));
                    }
                    task.setStatus(3);
                    task.setAddedSize(0);
                    task.setProgress(0);
                    FDBManager.getInstance().addOrUpdateUploadBean(task);

                    if (listener != null) {
                        listener.onWaiting(task);
                    } else {
                        FSEventDispatcher.getInstance().onUploadWaiting(task);
                    }
                }
                toUpload();
            }
        });

    }

    /**
     * 开始去上传
     */
    public synchronized void toUpload() {
        // Starts at most one task per call; the monitor keeps the count check and the status write
        // of two callers from interleaving.
        if (isStopAll) {
            FLog.d(TAG, "已经暂停所有任务，不再请求上传");
            return;
        }
        FLog.d(TAG, "toUpload");
        long uploadingCount = getUploadTaskSize();

        FLog.d(TAG, "当前上传队列个数  " + uploadingCount + " maxThread = " + UploadParam.maxThread);

        // With maxThread 2 and two tasks counted as uploading, nothing starts, and the waiting
        // rows stay at status 3 until a later toUpload call.
        if (uploadingCount < UploadParam.maxThread) {
            UploadBean waitingUpload = FDBManager.getInstance().getUploadBeanByStatus(3);
            if (waitingUpload == null) {
                FLog.d(TAG, "没有需要上传的任务了");

            } else {
                FSUploadCallback listener = callbacks.get(waitingUpload.getLocalPath());
                BaseUploader uploader = null;
                // Only tcp creates an uploader. An http task returns here without starting. Any other
                // protocol is refused as in startUpload, and the pass goes on to the next waiting task.
                if ("tcp".equals(waitingUpload.getProtocol())) {
                    uploader = new StartaiUploader(waitingUpload, listener);
                } else if ("http".equals(waitingUpload.getProtocol())) {
                    return;
                } else {
                    // Failing the row first keeps the recursive call from picking the same task
                    // again; the monitor is reentrant, so the nested call proceeds.
                    waitingUpload.setStatus(4);
                    getFDBManager().addOrUpdateUploadBean(waitingUpload);
                    if (listener != null) {
                        listener.onFailure(waitingUpload, BaseUploader.ERROR_CODE_UPLOAD_TYPE);
                    } else {
                        FSEventDispatcher.getInstance().onUploadFailure(waitingUpload, BaseUploader.ERROR_CODE_UPLOAD_TYPE);
                    }
                    toUpload();
                    return;
                }


                // Status 1 is stored before execute, so the next toUpload counts this task as
                // running.
                waitingUpload.setStatus(1);
                getFDBManager().addOrUpdateUploadBean(waitingUpload);
                if (listener != null) {
                    listener.onStart(waitingUpload);
                } else {
                    FSEventDispatcher.getInstance().onUploadStart(waitingUpload);
                }
                executorService.execute(uploader);
                // Stored while this method still holds the monitor, so a stop call made right
                // after the start always finds this uploader.
                maps.put(waitingUpload.getLocalPath(), uploader);
            }
        } else {
            FLog.d(TAG, "上传队列已经超过最大限制，等待上传中。。。");
            //意味着上传队列已经满了


        }

    }
}
