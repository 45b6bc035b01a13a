package cn.com.mineza.fssdk.download.dfs;

import cn.com.mineza.fssdk.BaseDownloader;
import cn.com.mineza.fssdk.FSDownloadCallback;
import cn.com.mineza.fssdk.StartaiDownloaderManager;
import org.csource.common.MyException;
import cn.com.mineza.fssdk.db.FDBManager;
import cn.com.mineza.fssdk.db.entity.DownloadBean;
import cn.com.mineza.fssdk.event.FSEventDispatcher;
import org.csource.fastdfs.ClientGlobal;
import org.csource.fastdfs.DownloadCallback;
import org.csource.fastdfs.FileInfo;
import org.csource.fastdfs.StorageClient1;
import org.csource.fastdfs.StorageServer;
import org.csource.fastdfs.TrackerClient;
import org.csource.fastdfs.TrackerGroup;
import org.csource.fastdfs.TrackerServer;
import cn.com.mineza.fssdk.utils.FFileUtils;
import cn.com.mineza.fssdk.utils.FLog;
import cn.com.mineza.fssdk.utils.FSConsts;
import cn.com.mineza.fssdk.utils.FUtils;
import cn.com.mineza.fssdk.utils.NetAddrUtil;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.ConnectException;
import java.net.InetSocketAddress;

/**
 * Downloads one DownloadBean into localPath + ".tmp", resuming from that file's length. Every state
 * change is saved to FDBManager and reported on the manager's thread.
 */
public class StartaiDownloader extends BaseDownloader implements Runnable {

    /**
     * 每次存入本地缓存的大小 超过这个马上发送进度更新
     */
    private long max_cache_size = 512 * 1024;

    public static final String TAG = "StartaiDownloader";
    /**
     * Bytes received since the last progress report; reset to zero at the start of each run and
     * after each report.
     */
    private int currCacheSize;
    /**
     * Cleared only by stopDownload; run reads it to tell a transfer ended by a stop, which
     * surfaces as an IOException from the closed connections, from a real network failure.
     */
    private volatile boolean flagIsDownloading = true;
    /**
     * Append-mode stream onto the .tmp file, opened in run and written by the download callback;
     * flushed and closed when all bytes arrive and again in run's finally block.
     */
    private BufferedOutputStream out;


    public InetSocketAddress getStorageAddr() {
        return StorageAddr;
    }

    public void setStorageAddr(InetSocketAddress StorageAddr) {
        this.StorageAddr = StorageAddr;
    }

    /**
     * Storage server address the tracker chose, set in getStorageClient1.
     */
    private InetSocketAddress StorageAddr;

    /**
     * Kept in fields so close() can reach the live connections from another thread.
     */
    private TrackerGroup trackerGroup;
    private StorageServer storageServer;
    private TrackerServer trackerServer;

    /**
     * Writes static ClientGlobal fields, so these timeouts (15 s connect, 30 s network) and token
     * settings apply to every FastDFS client in the process, not just this downloader. The tracker
     * group holds only the one tracker at ip:port.
     */
    public void initClientGlobal(String ip, int port) {
        ClientGlobal.g_connect_timeout = 15000;
        ClientGlobal.g_anti_steal_token = false;
        ClientGlobal.g_charset = "UTF-8";
        ClientGlobal.g_network_timeout = 30000;
        ClientGlobal.g_secret_key = "YOUR_SECRET_KEY";
        ClientGlobal.g_tracker_http_port = FSConsts.FAST_DFS_HTTP_PORT;
        ClientGlobal.setG_anti_steal_token(true); // 开始
        // 防盗链

        trackerGroup = new TrackerGroup(new InetSocketAddress[]{ // 追踪服务器
                new InetSocketAddress(ip, port),});
    }

    /**
     * stopDownload calls this while download_file1 may still be blocked. Closing the connections
     * is what ends that transfer. onSuccess and onFailue call it too.
     */
    private void close() {
        try {
            if (trackerServer != null) {
                trackerServer.close();
            }
            if (storageServer != null) {
                storageServer.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Each call opens a fresh tracker connection and replaces the fields that close() shuts.
     */
    public StorageClient1 getStorageClient1() throws IOException {

        StorageClient1 client1 = null;

        TrackerClient tc = new TrackerClient(trackerGroup);
        if (null == tc) {
            return null;
        }

        // Asks the tracker for a storage server; when none is returned the method yields null,
        // which run treats as a connection failure.
        trackerServer = tc.getConnection();
        storageServer = tc.getStoreStorage(trackerServer);
        if (storageServer != null) {

            setStorageAddr(storageServer.getInetSocketAddress());
            client1 = new StorageClient1(trackerServer, storageServer);
            return client1;
        } else {
            return null;
        }
    }

    @Override
    public DownloadBean getDownloadBean() {
        return downloadEntity;
    }

    @Override
    public int getDownloadStatus() {
        return 0;
    }

    @Override
    public void stopDownload() {

        FLog.d(TAG, "stopDownload");
        // Cleared before close() so that, when the blocked download_file1 throws from the closed
        // sockets, run returns quietly instead of also reporting a network failure.
        flagIsDownloading = false;
        close();
        onPause(downloadEntity);
    }

    @Override
    public void onWaiting(final DownloadBean downloadBean) {
        // Each hook posts its work through runInTHread, so database writes and callbacks run on
        // the manager's thread rather than the download thread.
        StartaiDownloaderManager.getInstance().runInTHread(new Runnable() {

            @Override
            public void run() {
                downloadBean.setStatus(3);
                FDBManager.getInstance().addOrUpdateDownloadBean(downloadBean);

                if (callback != null) {
                    callback.onWaiting(downloadBean);
                } else {
                    FSEventDispatcher.getInstance().onDownloadWaiting(downloadBean);
                }
            }
        });
    }

    @Override
    public void onPause(final DownloadBean downloadBean) {
        StartaiDownloaderManager.getInstance().runInTHread(new Runnable() {

            @Override
            public void run() {
                downloadBean.setStatus(0);
                FDBManager.getInstance().addOrUpdateDownloadBean(downloadBean);

                if (callback != null) {
                    callback.onPause(downloadBean);
                } else {
                    FSEventDispatcher.getInstance().onDownloadPause(downloadBean);
                }

                StartaiDownloaderManager.getInstance().toDownload();
            }
        });
    }

    @Override
    public void onSuccess(final DownloadBean entity) {
        // Connections are closed on the download thread before the status update, rename and
        // callbacks are queued.
        close();
        StartaiDownloaderManager.getInstance().runInTHread(new Runnable() {

            @Override
            public void run() {
                entity.setStatus(2);
                FDBManager.getInstance().addOrUpdateDownloadBean(entity);


                // The .tmp bytes were flushed and closed in recv before this is queued; the file
                // is then renamed to the bean's file name.
                FFileUtils.rename(entity.getLocalPath() + ".tmp", entity.getFileName());

                if (callback != null) {
                    callback.onSuccess(entity);
                } else {
                    FSEventDispatcher.getInstance().onDownloadSuccess(entity);
                }

                StartaiDownloaderManager.getInstance().toDownload();
            }
        });
    }


    @Override
    synchronized public void onFailue(final DownloadBean entity, final int errorCode) {
        // Success and failure end the run, so they close its connections, as stopDownload does.
        close();

        StartaiDownloaderManager.getInstance().runInTHread(new Runnable() {

            @Override
            public void run() {
                entity.setStatus(4);
                FDBManager.getInstance().addOrUpdateDownloadBean(entity);

                if (callback != null) {
                    callback.onFailure(entity, errorCode);
                } else {
                    FSEventDispatcher.getInstance().onDownloadFailure(entity, errorCode);
                }

                StartaiDownloaderManager.getInstance().toDownload();
            }
        });
    }

    @Override
    public synchronized void onProgress(final DownloadBean entity) {
        FLog.d(TAG, "progress = " + entity.getAddedSize() + "/" + entity.getTotalSize());

        StartaiDownloaderManager.getInstance().runInTHread(new Runnable() {

            @Override
            public void run() {
                // Progress keeps status 1, the same as onStart.
                entity.setStatus(1);
                FDBManager.getInstance().addOrUpdateDownloadBean(entity);

                if (callback != null) {
                    callback.onProgress(entity);
                } else {
                    FSEventDispatcher.getInstance().onDownloadProgress(entity);
                }
            }
        });
    }

    @Override
    public synchronized void onStart(final DownloadBean entity) {
        StartaiDownloaderManager.getInstance().runInTHread(new Runnable() {

            @Override
            public void run() {
                entity.setStatus(1);
                FDBManager.getInstance().addOrUpdateDownloadBean(entity);

                if (callback != null) {
                    callback.onStart(entity);
                } else {
                    FSEventDispatcher.getInstance().onDownloadStart(entity);
                }
            }
        });
    }


    private FSDownloadCallback callback;
    private StorageClient1 client;
    private final DownloadBean downloadEntity;

    /**
     * callback may be null.
     */
    public StartaiDownloader(DownloadBean entity, FSDownloadCallback callback) {
        this.callback = callback;
        this.downloadEntity = entity;
    }

    /**
     * Each step that fails reports one error code through onFailue and returns, so a run ends with
     * exactly one of success, failure or a quiet return after a stop.
     */
    @Override
    public void run() {

        //这里需要fastdfs的连线方式   地址 端口 令牌
        initClientGlobal(NetAddrUtil.getIpFromUrl(downloadEntity.getUrl()), NetAddrUtil.getIpPortFromUrl(downloadEntity
                .getUrl()).port);
        // The client is only created when absent, so a repeated run reuses it.
        if (client == null) {
            try {
                client = getStorageClient1();
            } catch (IOException e) {
                e.printStackTrace();
                onFailue(downloadEntity, ERROR_CODE_CONN_SERVER_FAILED);
                return;
            }
        }

        if (client == null) {
            onFailue(downloadEntity, ERROR_CODE_CONN_SERVER_FAILED);
            return;
        }


        //这里判断文件信息是否正确 -1012文件不存在
        FileInfo fileInfo = null;
        try {
            // Any exception from the lookup fails the download with ERROR_CODE_GET_FILEINFO_ERROR
            // rather than a connection code.
            fileInfo = client.get_file_info1(downloadEntity.getFileId());
        } catch (Exception e) {
            onFailue(downloadEntity, ERROR_CODE_GET_FILEINFO_ERROR);
            return;
        }

        //这里判断 文件大小是否为空
        if (null == fileInfo || fileInfo.getFileSize() == 0) {
            // An empty remote file is treated as an error, which also keeps the progress divisions
            // below from dividing by zero.
            onFailue(downloadEntity, ERROR_CODE_GET_FILEINFO_ERROR);
            return;
        }

        //如果文件没有问题 则获取到文件大小
        downloadEntity.setTotalSize(fileInfo.getFileSize());

        // Picks the progress reporting step: under 2 MiB the whole size, so no intermediate report
        // fires and only the final one does; under 20 MiB a tenth, e.g. 10 MiB gives a report per
        // 1 MiB; otherwise a hundredth, e.g. 100 MiB gives about 1 MiB steps.
        if (downloadEntity.getTotalSize() < 1024 * 1024 * 2) {
            max_cache_size = downloadEntity.getTotalSize();
        } else if (downloadEntity.getTotalSize() < 1024 * 1024 * 20) {
            max_cache_size = (long) (downloadEntity.getTotalSize() * 1.0 / 10);
        } else {
            max_cache_size = (int) (downloadEntity.getTotalSize() * 1.0 / 100);
        }

        //计算已完成百分比 和打印

        downloadEntity.setProgress((int) ((downloadEntity.getAddedSize() * 100.0) / downloadEntity.getTotalSize()));
        // The percentage above uses the stored addedSize, e.g. 5 MiB of 20 MiB gives 25; it only
        // feeds this log line, since addedSize is reset from the file length below.
        if (downloadEntity.getAddedSize() > 0) {
            FLog.d(TAG, "断点续传... 已完成 " + downloadEntity.getProgress() + "%" + downloadEntity.getFileId());
        } else {
            FLog.d(TAG, "文件大小为0 开始下载..." + downloadEntity.getFileId());
        }


        // Fresh counter so a resumed run sends its first report only after a full max_cache_size
        // of new bytes.
        currCacheSize = 0;

        try {
            //创建一个file类
            File saveFileTemp = new File(downloadEntity.getLocalPath() + ".tmp");
            //如果文件不存在
            if (!saveFileTemp.exists()) {
                FUtils.mkDir(saveFileTemp.getAbsolutePath());
            }
            // Opened in append mode, so resumed bytes follow the ones already on disk. A stop can
            // leave a chunk on disk that the stored addedSize lacks, so the run goes on from the
            // file's length.
            downloadEntity.setAddedSize(saveFileTemp.length());
            out = new BufferedOutputStream(new FileOutputStream(saveFileTemp, true));

        } catch (FileNotFoundException e) {
            e.printStackTrace();
            // A FileNotFoundException, from a path that can't be opened for writing, maps to the
            // local-path error; other I/O errors map to the save-file error.
            onFailue(downloadEntity, ERROR_CODE_LOCAL_PATH_NOT_EXIT);
            return;
        } catch (IOException e) {
            e.printStackTrace();
            onFailue(downloadEntity, ERROR_CODE_LOCAL_SAVE_FILE_EXCPETION);
            return;
        }
        //然后开始下载 本方法会阻塞当前线程
        try {
            // Requests the file from the resume offset, with 0 as the byte count asking for the
            // rest of it. The call blocks, invoking recv for each chunk, until the transfer ends,
            // recv returns non-zero, or close() from stopDownload breaks the connection.
            client.download_file1(downloadEntity.getFileId(), downloadEntity.getAddedSize(), 0L, new DownloadCallback() {

                @Override
                public int recv(long file_size, byte[] data, int bytes) {
                    try {
                        out.write(data, 0, bytes);

                        downloadEntity.setAddedSize(downloadEntity.getAddedSize() + bytes);

                        currCacheSize = currCacheSize + bytes;
                        // Integer percentage of the whole file, e.g. 3 MiB of 12 MiB gives 25.
                        int progress = (int) ((downloadEntity.getAddedSize() * 100.0) / downloadEntity.getTotalSize());

                        downloadEntity.setProgress(progress);

                        // Skipping reports at 100 leaves the completion branch below to send the
                        // last one, just before onSuccess.
                        if (currCacheSize >= max_cache_size && progress != 100) {
                            currCacheSize = 0;
                            onProgress(downloadEntity);
                        }

                        // The stream is flushed and closed before onSuccess queues the rename, so
                        // all bytes are on disk first. A failed flush or close fails with -1003.
                        if (downloadEntity.getAddedSize() == downloadEntity.getTotalSize()) {
                            if (out != null) {
                                try {
                                    out.flush();
                                    out.close();
                                } catch (IOException ex) {
                                    onFailue(downloadEntity, ERROR_CODE_WRITE_FILE_FAILED);
                                    return 1;
                                }
                            }
                            onProgress(downloadEntity);
                            onSuccess(downloadEntity);
                        } else if (downloadEntity.getAddedSize() > downloadEntity.getTotalSize()) {
                            //接收的数据超过文件大小时 删除本地文件
                            new File(downloadEntity.getLocalPath() + ".tmp").delete();
                            // The received total no longer agrees with the size from
                            // get_file_info1, so the partial file is deleted before failing.
                            onFailue(downloadEntity, ERROR_CODE_FILE_TO_LARGE);
                            return 1;
                        }

                        return 0;
                    } catch (IOException e) {
                        e.printStackTrace();
                        // A non-zero return from recv reports an error to the client so the
                        // transfer stops.
                        onFailue(downloadEntity, ERROR_CODE_WRITE_FILE_FAILED);
                        return 1;
                    }
                }
            });
        } catch (ConnectException e) {
            // Refused connections map to the server-connection code.
            e.printStackTrace();
            onFailue(downloadEntity, ERROR_CODE_CONN_SERVER_FAILED);
            return;
        } catch (IOException e) {
            // With the flag cleared the exception comes from stopDownload's closed sockets;
            // onPause is already queued, so nothing more is reported.
            if (!flagIsDownloading) {
                return;
            }
            e.printStackTrace();
            onFailue(downloadEntity, ERROR_CODE_NETWORK_UNVALIBLE);
            return;
        } catch (MyException e) {
            // MyException here is org.csource.common's, not the one in cn.com.mineza.fssdk.common.
            e.printStackTrace();
            onFailue(downloadEntity, ERROR_CODE_DOWNLOAD_EXCEPTION);
            return;
        } catch (Exception e) {
            e.printStackTrace();
            onFailue(downloadEntity, ERROR_CODE_UNKNOW_EXCEPTION);
            return;
        } finally {
            // Runs on every exit from the download, including stops and failures, so appended
            // bytes reach disk and the next run resumes from the file's true length.
            if (out != null) {
                try {
                    out.flush();
                    out.close();
                } catch (IOException ex) {
                }
            }
        }
    }
}
