/*
 * Receives downloaded data in chunks together with the current size.
 */
package cn.com.mineza.fssdk.fastdfs;

public interface DownloadCallback {

	public int recv(long currentSize, byte[] data, int bytes);
}
