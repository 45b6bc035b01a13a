/*
 * Uploads a local file to a FastDFS storage server as an appender file, with resume support. run
 * connects through a tracker built from the bean's IP and port. For a bean without a file ID it
 * creates an empty appender file; otherwise it reads the server's size as the resume point. It
 * then waits until the server size matches the locally recorded size, and upload_append sends the
 * rest chunk by chunk. The handlers persist the bean's status through FDBManager on the manager's
 * thread and notify a listener, and success, failure and pause ask the manager to start the next
 * upload. stopUpload clears FlagUploading, which run, upload_append and onFailue read from another
 * thread.
 */
package cn.com.mineza.fssdk.upload.dfs;

import android.text.TextUtils;
import android.util.Log;

import cn.com.mineza.fssdk.BaseUploader;
import cn.com.mineza.fssdk.FSUploadCallback;
import cn.com.mineza.fssdk.StartaiUploaderManager;
import org.csource.common.MyException;
import cn.com.mineza.fssdk.db.FDBManager;
import cn.com.mineza.fssdk.db.entity.UploadBean;
import cn.com.mineza.fssdk.event.FSEventDispatcher;
import org.csource.fastdfs.ClientGlobal;
import org.csource.fastdfs.FileInfo;
import org.csource.fastdfs.StorageClient1;
import org.csource.fastdfs.StorageServer;
import org.csource.fastdfs.TrackerClient;
import org.csource.fastdfs.TrackerGroup;
import org.csource.fastdfs.TrackerServer;
import cn.com.mineza.fssdk.utils.FLog;
import cn.com.mineza.fssdk.utils.FSConsts;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;

public class StartaiUploader extends BaseUploader implements Runnable {

    private String TAG = this.getClass().getSimpleName();

    /**
     * Set only in run by getStorageClient1; compare and upload_append use it, so they work only
     * after run has connected.
     */
    private StorageClient1 client;

    private FSUploadCallback callback;

    /**
     * Shared upload record: run and upload_append write its file ID, added size and progress, and
     * every handler persists it.
     */
    private UploadBean uploadEntity;
    private TrackerGroup trackerGroup;

    /**
     * Opened by getStorageClient1 and closed by close or closeClient1; stopUpload closes them from
     * another thread to break a blocking server call.
     */
    private TrackerServer trackerServer;
    private StorageServer storageServer;
    private InetSocketAddress StorageAddr;

    /**
     * Volatile because stopUpload writes it on a different thread from the one running run;
     * nothing here sets it back to true, so a stopped instance stays stopped.
     */
    private volatile boolean FlagUploading = true;

    private long start;

    public StartaiUploader(UploadBean entity, FSUploadCallback callback) {
        super();
        this.uploadEntity = entity;
        this.callback = callback;
    }

    @Override
    public UploadBean getUploadBean() {
        return uploadEntity;
    }

    @Override
    public int getUploadStatus() {
        return 0;
    }

    /**
     * Closing the connections makes in-flight server calls fail. The flag is cleared first, so
     * that it turns the outcome into a pause in run and onFailue.
     */
    @Override
    public void stopUpload() {
        FlagUploading = false;
        close();
    }

    @Override
    public void retry(int times) {

    }

    /**
     * Closes the tracker before the storage server. An IOException from the tracker close skips
     * the storage close, and both fields keep their references afterwards.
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
     * Status values written by these handlers: 0 pause, 1 start or progress, 2 success, 3 waiting,
     * 4 failure. Each event goes to the per-upload callback when set, otherwise to the global
     * dispatcher, never both. Success and failure end the run, so they close its connections.
     */
    @Override
    public void onProgress(final UploadBean uploadBean) {
        StartaiUploaderManager.getInstance().runInTHread(new Runnable() {

            @Override
            public void run() {
                // Start and progress both write status 1; they differ only in which listener
                // method is called.
                uploadBean.setStatus(1);
                FDBManager.getInstance().addOrUpdateUploadBean(uploadBean);
                if (callback != null) {
                    callback.onProgress(uploadBean);
                } else {
                    FSEventDispatcher.getInstance().onUploadProgress(uploadBean);
                }
            }
        });
    }

    @Override
    public void onWaiting(final UploadBean uploadBean) {
        StartaiUploaderManager.getInstance().runInTHread(new Runnable() {

            @Override
            public void run() {
                uploadBean.setStatus(3);
                FDBManager.getInstance().addOrUpdateUploadBean(uploadBean);
                if (callback != null) {
                    callback.onWaiting(uploadBean);
                } else {
                    FSEventDispatcher.getInstance().onUploadWaiting(uploadBean);
                }
            }
        });
    }

    @Override
    public void onStart(final UploadBean uploadBean) {
        StartaiUploaderManager.getInstance().runInTHread(new Runnable() {

            @Override
            public void run() {
                uploadBean.setStatus(1);
                FDBManager.getInstance().addOrUpdateUploadBean(uploadBean);
                if (callback != null) {
                    callback.onStart(uploadBean);
                } else {
                    FSEventDispatcher.getInstance().onUploadStart(uploadBean);
                }
            }
        });
    }

    @Override
    public void onSuccess(final UploadBean uploadBean) {
        // Connections are released on the calling thread at once, before the posted status update
        // runs.
        close();
        StartaiUploaderManager.getInstance().runInTHread(new Runnable() {

            @Override
            public void run() {
                uploadBean.setStatus(2);
                // The same port as g_tracker_http_port, set in initClientGlobal.
                uploadBean.setHttpDownloadUrl("http://" + uploadBean.getUploadIP() + ":" + FSConsts.FAST_DFS_HTTP_PORT + "/" + uploadBean.getFileId());
                FDBManager.getInstance().addOrUpdateUploadBean(uploadBean);
                if (callback != null) {
                    callback.onSuccess(uploadBean);
                } else {
                    FSEventDispatcher.getInstance().onUploadSuccess(uploadBean);
                }
                // The next queued upload is started only after this success has been stored and
                // reported.
                StartaiUploaderManager.getInstance().toUpload();
            }
        });
    }

    @Override
    public void onFailue(final UploadBean uploadBean, final int errorCode) {
        close();
        // When the flag was cleared by stopUpload, errorCode is dropped and no status-4 record is
        // written; the bean is stored as paused instead.
        if (!FlagUploading) {
            onPause(uploadBean);
            return;
        }
        StartaiUploaderManager.getInstance().runInTHread(new Runnable() {

            @Override
            public void run() {
                uploadBean.setStatus(4);
                FDBManager.getInstance().addOrUpdateUploadBean(uploadBean);
                if (callback != null) {
                    callback.onFailure(uploadBean, errorCode);
                } else {
                    FSEventDispatcher.getInstance().onUploadFailure(uploadBean, errorCode);
                }
                StartaiUploaderManager.getInstance().toUpload();
            }
        });
    }

    @Override
    public void onPause(final UploadBean uploadBean) {
        StartaiUploaderManager.getInstance().runInTHread(new Runnable() {
            @Override
            public void run() {
                uploadBean.setStatus(0);
                FDBManager.getInstance().addOrUpdateUploadBean(uploadBean);
                if (callback != null) {
                    callback.onPause(uploadBean);
                } else {
                    FSEventDispatcher.getInstance().onUploadPause(uploadBean);
                }
                StartaiUploaderManager.getInstance().toUpload();
            }
        });
    }

    @Override
    public void run() {

        String uploadIP = uploadEntity.getUploadIP();
        int uploadPort = uploadEntity.getUploadPort();
        FLog.d(TAG, "ip = " + uploadIP + " port = " + uploadPort);
        // Rewrites static ClientGlobal settings that every FastDFS client in the process shares,
        // then builds this instance's tracker group.
        initClientGlobal(uploadIP, uploadPort);
        try {
            // Connection setup can throw, or return null when the tracker offers no storage
            // server; both cases are reported as a connection failure.
            client = getStorageClient1();
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "连接文件服务器失败");
            onFailue(uploadEntity, ERROR_CODE_CONN_SERVER_FAILED);
            return;
        }
        if (client == null) {
            Log.e(TAG, "连接文件服务器失败");
            onFailue(uploadEntity, ERROR_CODE_CONN_SERVER_FAILED);
            return;
        }
        String fileid = "";
        // 没有文件ID，开始首次上传
        if (TextUtils.isEmpty(uploadEntity.getFileId())) {
            try {
                // An empty body yields a zero-length appender file with the bean's extension;
                // addedSize is left untouched, and the wait loop below compares against it.
                fileid = client.upload_appender_file1(new byte[]{}, uploadEntity.getExtName(), null);
                System.err.println("fileid: " + fileid);
                System.err.println("upload zero byte cost time " + (System.currentTimeMillis() - start) / 1000.0);
            } catch (IOException e) {
                e.printStackTrace();
                onFailue(uploadEntity, ERROR_CODE_NETWORK_UNVALIBLE);
                return;
            } catch (MyException e) {
                onFailue(uploadEntity, ERROR_CODE_UPLOAD_FAILED);
                e.printStackTrace();
                return;
            }
            FLog.d(TAG, "开始上传文件 " + uploadEntity.getLocalPath());
            uploadEntity.setFileId(fileid);
            start = System.currentTimeMillis();
        } else {    // 文件已存在，直接续传
            FileInfo f = null;
            int fCount = 0;
            // Polls file info while the server returns none, sleeping 2 s after each miss and
            // failing after 20 misses (about 40 s); an exception fails at once.
            do {
                try {
                    f = client.get_file_info1(uploadEntity.getFileId());
                } catch (Exception e) {
                    onFailue(uploadEntity, ERROR_CODE_GET_FILE_INFO_FAILED);
                    e.printStackTrace();
                    return;
                }
                FLog.d(TAG, "获取服务器文件大小 " + f);
                fCount++;
                if (f == null) {
                    try {
                        Thread.sleep(2000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    if (fCount >= 20) {
                        onFailue(uploadEntity, ERROR_CODE_GET_FILE_INFO_FAILED);
                        return;
                    }
                }
            } while (f == null);
            fCount = 0;
            // The server's size replaces the locally stored added size as the resume point.
            // Example: total 1,000,000 and server 250,000 give progress 25.
            uploadEntity.setAddedSize(f.getFileSize());
            uploadEntity.setProgress((int) (uploadEntity.getAddedSize() * 100.0 / uploadEntity.getTotalSize()));
            // A server size equal to a nonzero total counts as already complete; a zero-size
            // server file never takes this shortcut.
            if (f.getFileSize() == uploadEntity.getTotalSize() && f.getFileSize() != 0) {// 如果和服务器的文件大小已经相等直接认为上传成功
                FLog.d(TAG, "服务器已经存在完整的此文件，秒传成功");
                onSuccess(uploadEntity);
                return;
            } else {
                FLog.d(TAG, "断点续传文件 " + uploadEntity.toString());
            }

        }

        // Holds the expected server size for the wait loop, then is reused for upload_append's
        // return value.
        long size = uploadEntity.getAddedSize();
        long temp = System.currentTimeMillis();
        if ((System.currentTimeMillis() - temp) / 1000 < 60) {
            // Waits until the server size matches the local added size, so appends start at the
            // server's actual end. A stop, or a minute without a match, ends the run: onFailue
            // reports the stop as a pause.
            while (!compare(uploadEntity.getFileId(), size)) {
                if (!FlagUploading || (System.currentTimeMillis() - temp) / 1000 >= 60) {
                    onFailue(uploadEntity, ERROR_CODE_GET_FILE_INFO_FAILED);
                    return;
                }
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            // Returns the local file length when all bytes are sent, when nothing is left to send,
            // or when the stop flag ends the loop; returns 0 on any read or append error.
            size = upload_append(uploadEntity);
            if (!FlagUploading) {
                Log.w(TAG, "上传被用户主动中止");
                onPause(uploadEntity);
                return;
            } else {
                System.err.println("upload_file5_3 size " + size);
                // An empty local file also lands here: upload_append returns its length 0, which
                // is reported as a network failure.
                if (size == 0) {
                    onFailue(uploadEntity, ERROR_CODE_NETWORK_UNVALIBLE);
                    return;
                } else {
                    try {
                        // Waits 2 s before a final info check. Success then needs only a nonzero
                        // server size, not equality with the total size.
                        Thread.sleep(2000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    FileInfo fInfo = null;
                    try {
                        fInfo = client.get_file_info1(uploadEntity.getFileId());
                    } catch (Exception e) {
                        e.printStackTrace();
                        onFailue(uploadEntity, ERROR_CODE_GET_FILE_INFO_FAILED);
                        return;
                    }
                    if (fInfo != null && fInfo.getFileSize() != 0) {
                        FLog.d(TAG, "本地文件大小：" + uploadEntity.getTotalSize() + " 云端文件大小：" + fInfo.getFileSize());
                        onSuccess(uploadEntity);
                        return;
                    }
                    Log.e(TAG, "文件上传成功后，无法获取到文件");
                    onFailue(uploadEntity, ERROR_CODE_UPLOAD_FAILED);
                    return;
                }
            }
        }

    }

    /**
     * Returns true only when the server size equals size. Missing info counts as size 0 and an
     * exception as false, so the caller's wait loop keeps polling.
     */
    public boolean compare(String fileid, long size) {
        long couldSize;
        try {
            FileInfo f = client.get_file_info1(fileid);
            couldSize = (f == null) ? 0 : f.getFileSize();
            System.err.println("服务端文件大小为" + couldSize + ",本地记录已上传文件大小为:" + size);
            if (couldSize == size) {
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public long upload_append(UploadBean upload) {
        // Resumes from the bean's added size; the local file length, not the bean's total size,
        // bounds what is sent.
        long skipsize = upload.getAddedSize();
        long length = new File(upload.getLocalPath()).length();
        if (skipsize >= length) {
            return length;
        }
        int size = 0;
        int section_size;
        // Chunks are 1% of files over 20 MiB and 10% of files over 2 MiB; a 50 MiB file and a 5
        // MiB file both give 524,288-byte chunks. Smaller files go in one chunk.
        if (length > 20 * 1024 * 1024) { //20M
            section_size = (int) (length * 1.0 / 100);
        } else if (length > 2 * 1024 * 1024) { // 2M
            section_size = (int) (length * 1.0 / 10);
        } else {
            section_size = (int) length; //小于2M
        }

        // The buffer is allocated once at full chunk size and reused for every read.
        byte[] buff = new byte[section_size];
        InputStream is = null;
        int result;
        try {
            is = new FileInputStream(upload.getLocalPath());
            // Bytes already on the server are skipped, so reads start at the resume offset.
            is.skip(skipsize);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return 0;
        } catch (IOException e) {
            e.printStackTrace();
            return 0;
        }
        System.err.println("file size: " + length);
        long start = System.currentTimeMillis();
        outer:
        while (skipsize < length && FlagUploading) {
            int readcount = 0;
            try {
                // Reads at most the remaining bytes or a full buffer; only readcount bytes are
                // sent, so a short read sends a short chunk.
                readcount = is.read(buff, 0, (length - skipsize) < buff.length ? (int) (length - skipsize) : buff.length);
            } catch (IOException e) {
                e.printStackTrace();
                return 0;
            }
            int count = 0;
            // Each chunk gets exactly one append attempt. A nonzero result is an append error and
            // returns 0; addedSize keeps the offset confirmed so far.
            do {
                result = -1;
                try {
                    // A partly filled buffer is copied into an exact-size array, because
                    // append_file1 sends the whole array it is given.
                    if (readcount < buff.length) {
                        byte[] newbuffer = new byte[readcount];
                        System.arraycopy(buff, 0, newbuffer, 0, readcount);
                        result = client.append_file1(upload.getFileId(), newbuffer);
                    } else {
                        result = client.append_file1(upload.getFileId(), buff);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    return 0;
                }
                count++;

                FLog.d(TAG, "此段文件流上传结果 setResult = " + result);
                if (result == 0) {
                    size += readcount;
                    skipsize += readcount;
                    // addedSize advances only after a successful append, so a later run resumes
                    // past confirmed bytes; onProgress persists it on the manager thread.
                    uploadEntity.setAddedSize(skipsize);
                    uploadEntity.setProgress((int) (uploadEntity.getAddedSize() * 100.0 / uploadEntity.getTotalSize()));
                    onProgress(uploadEntity);
                    System.err.println("upload " + size + " byte cost time " + (System.currentTimeMillis() - start) / 1000.0 + ",upload total " + skipsize);
                    // 本段成功，继续读取下一段
                    continue outer;
                }
            } while (count < 1);
            // Reached when the single append attempt returned nonzero.
            return 0;
        }
        return length;
    }

    public InetSocketAddress getStorageAddr() {
        return StorageAddr;
    }

    public void setStorageAddr(InetSocketAddress storageAddr) {
        StorageAddr = storageAddr;
    }

    public void initClientGlobal(String ip, int port) {

        // Timeouts are in milliseconds: 15 s to connect and 30 s for each network operation.
        ClientGlobal.g_connect_timeout = 15000;
        ClientGlobal.g_anti_steal_token = false;
        ClientGlobal.g_charset = "UTF-8";
        ClientGlobal.g_network_timeout = 30000;
        ClientGlobal.g_secret_key = "<secret_key>";
        ClientGlobal.g_tracker_http_port = FSConsts.FAST_DFS_HTTP_PORT;
        // A tracker group with one tracker at the bean's address, replacing any group this
        // instance built before.
        trackerGroup = new TrackerGroup(new InetSocketAddress[]{
                new InetSocketAddress(ip, port)
        });
    }

    /**
     * Opens a tracker connection, asks it for a storage server to store on, and builds the client
     * from both. When no storage server is offered it returns null and leaves trackerServer open
     * for close to release.
     */
    public StorageClient1 getStorageClient1() throws IOException {
        StorageClient1 client1 = null;
        TrackerClient tc = new TrackerClient(trackerGroup);
        if (tc == null) {
            return null;
        }
        trackerServer = tc.getConnection();
        storageServer = tc.getStoreStorage(trackerServer);
        if (storageServer != null) {
            setStorageAddr(storageServer.getInetSocketAddress());
            client1 = new StorageClient1(trackerServer, storageServer);
            return client1;
        }
        return null;
    }

    /**
     * Flushes each socket's output stream before closing, and closes storage before tracker, the
     * reverse of close's order.
     */
    void closeClient1() {
        try {
            if (storageServer != null) {
                storageServer.getSocket().getOutputStream().flush();
                storageServer.close();
            }
            if (trackerServer != null) {
                trackerServer.getSocket().getOutputStream().flush();
                trackerServer.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
