package cn.com.mineza.fssdk.fastdfs;

public abstract interface DownloadCallback {

	/**
	 * Called as data arrives. currentSize, data and a byte count describe each piece received.
	 */
	public abstract int recv(long currentSize, byte[] data, int bytes);
}
