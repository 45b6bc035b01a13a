/*
 * Writes upload data to the given stream and returns an int.
 */
package cn.com.mineza.fssdk.fastdfs;

import java.io.IOException;
import java.io.OutputStream;

public interface UploadCallback
{
	public int send(OutputStream out) throws IOException;
}
