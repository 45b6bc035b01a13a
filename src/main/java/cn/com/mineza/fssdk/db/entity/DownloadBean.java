/*
 * Row type that StartaiDownloaderManager and FDBManager pass around: the task's source, where it
 * lands, its byte counts and its place in the queue.
 */
package cn.com.mineza.fssdk.db.entity;

import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;

/**
 * One download task, stored one row per local path. protocol is "tcp" or "http"; status: 0
 * paused, 1 running, 2 done, 3 waiting, 4 failed.
 */
@Table(name = "download")
public class DownloadBean {
    /**
     * Generated on first save; FDBManager.addOrUpdateDownloadBean copies the stored row's id in,
     * so a bean for a known path updates that row.
     */
    @Column(name = "id", isId = true, autoGen = true)
    private int id;
    @Column(name = "url")
    private String url;
    /**
     * Read for tcp tasks; when fileName and localPath are both empty the manager names the file
     * after the part of fileId after its last separator.
     */
    @Column(name = "fileId")
    private String fileId;
    /**
     * The task's key: DB lookups, registered listeners and running downloaders are all found by
     * this path.
     */
    @Column(name = "localPath")
    private String localPath;
    @Column(name = "fileName")
    private String fileName;
    @Column(name = "protocol")
    private String protocol;
    @Column(name = "totalSize")
    private long totalSize;
    /**
     * Compared with totalSize by startDownload; with both at 0 a stored row is queued again rather
     * than reported done.
     */
    @Column(name = "addedSize")
    private long addedSize;
    @Column(name = "progress")
    private int progress;
    /**
     * Defaults to 0, paused, for a bean that never had a status set.
     */
    @Column(name = "status")
    private int status;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getFileId() {
        return fileId;
    }

    public void setFileId(String fileId) {
        this.fileId = fileId;
    }

    public String getLocalPath() {
        return localPath;
    }

    public void setLocalPath(String localPath) {
        this.localPath = localPath;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getProtocol() {
        return protocol;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    public long getTotalSize() {
        return totalSize;
    }

    public void setTotalSize(long totalSize) {
        this.totalSize = totalSize;
    }

    public long getAddedSize() {
        return addedSize;
    }

    public void setAddedSize(long addedSize) {
        this.addedSize = addedSize;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
