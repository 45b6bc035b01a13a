/*
 * Holds the result of an upload: an id, a fid, a file name and a storage host and port, with
 * getters, setters and a readable toString.
 */
package cn.com.mineza.fssdk.entity;

public class UploadFileResponse {
    private String id;
    private String fid;
    private String fileName;
    private String storageIP;
    private int storagePort;

    public String getFid() {
        return fid;
    }

    public void setFid(String fid) {
        this.fid = fid;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getStorageIP() {
        return storageIP;
    }

    public void setStorageIP(String storageIP) {
        this.storageIP = storageIP;
    }

    public int getStoragePort() {
        return storagePort;
    }

    public void setStoragePort(int storagePort) {
        this.storagePort = storagePort;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * Fills every field at once, in the same order toString prints them.
     */
    public UploadFileResponse(String id, String fid, String fileName, String storageIP, int
            storagePort) {
        this.id = id;
        this.fid = fid;
        this.fileName = fileName;
        this.storageIP = storageIP;
        this.storagePort = storagePort;
    }

    /**
     * Leaves the strings null and storagePort 0 until the setters are called.
     */
    public UploadFileResponse() {
    }

    @Override
    public String toString() {
        return "UploadFileResponse{" +
                "id='" + id + '\'' +
                ", fid='" + fid + '\'' +
                ", fileName='" + fileName + '\'' +
                ", storageIP='" + storageIP + '\'' +
                ", storagePort=" + storagePort +
                '}';
    }
}
