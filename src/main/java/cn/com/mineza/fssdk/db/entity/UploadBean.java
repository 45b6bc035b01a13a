/*
 * Plain row type for one upload that FDBManager reads and writes, one row per local path. Besides
 * the byte counts and status it carries an IP and port, a fileId and an httpDownloadUrl; nothing
 * here checks or derives any field.
 */
package cn.com.mineza.fssdk.db.entity;

import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;

/**
 * One upload task, stored one row per local path. status: 0 paused, 1 running, 2 done, 3
 * waiting, 4 failed.
 */
@Table(name = "upload")
public class UploadBean {
    /**
     * Generated on first save; addOrUpdateUploadBean copies the existing row's id in, so a second
     * bean for the same path updates that row.
     */
    @Column(name = "id", isId = true, autoGen = true)
    private int id;
    /**
     * Lookup and delete key: getUploadBeanByLocalPath and deleteUploadBeanByLocalPath both match
     * on this column.
     */
    @Column(name = "localPath")
    private String localPath;
    @Column(name = "fileName")
    private String fileName;
    @Column(name = "extName")
    private String extName;
    @Column(name = "protocol")
    private String protocol;
    @Column(name = "uploadIP")
    private String uploadIP;
    @Column(name = "uploadPort")
    private int uploadPort;
    /**
     * long, like addedSize, so sizes beyond the int range fit.
     */
    @Column(name = "totalSize")
    private long totalSize;
    @Column(name = "addedSize")
    private long addedSize;
    @Column(name = "progress")
    private int progress;
    /**
     * getAllUncompleteUploadBean skips rows in 1 and 2, getUploadingCount counts rows in 1, and
     * resetUploadDB moves rows in 1 and 3 to 0.
     */
    @Column(name = "status")
    private int status;
    @Column(name = "fileId")
    private String fileId;
    @Column(name = "httpDownloadUrl")
    private String httpDownloadUrl;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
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

    public String getExtName() {
        return extName;
    }

    public void setExtName(String extName) {
        this.extName = extName;
    }

    public String getProtocol() {
        return protocol;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    public String getUploadIP() {
        return uploadIP;
    }

    public void setUploadIP(String uploadIP) {
        this.uploadIP = uploadIP;
    }

    public int getUploadPort() {
        return uploadPort;
    }

    public void setUploadPort(int uploadPort) {
        this.uploadPort = uploadPort;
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

    public String getFileId() {
        return fileId;
    }

    public void setFileId(String fileId) {
        this.fileId = fileId;
    }

    public String getHttpDownloadUrl() {
        return httpDownloadUrl;
    }

    public void setHttpDownloadUrl(String httpDownloadUrl) {
        this.httpDownloadUrl = httpDownloadUrl;
    }

    @Override
    public String toString() {
        // Lists every column; strings are quoted, so a null one prints as 'null' and an empty one
        // as ''.
        return "UploadBean{" +
                "id=" + id +
                ", localPath='" + localPath + '\'' +
                ", fileName='" + fileName + '\'' +
                ", extName='" + extName + '\'' +
                ", protocol='" + protocol + '\'' +
                ", uploadIP='" + uploadIP + '\'' +
                ", uploadPort=" + uploadPort +
                ", totalSize=" + totalSize +
                ", addedSize=" + addedSize +
                ", progress=" + progress +
                ", status=" + status +
                ", fileId='" + fileId + '\'' +
                ", httpDownloadUrl='" + httpDownloadUrl + '\'' +
                '}';
    }
}
