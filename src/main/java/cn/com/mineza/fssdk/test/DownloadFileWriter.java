/*
 * Writes downloaded data to a local file as a FastDFS download callback. recv opens the file
 * lazily on the first chunk and appends each chunk. Once the running byte count equals the
 * reported file size, it closes the stream and resets its state, so the same instance can take
 * another download. recv returns -1 on a write error and 0 otherwise; finalize closes a stream
 * left open.
 */
package cn.com.mineza.fssdk.test;

import org.csource.fastdfs.DownloadCallback;

import java.io.FileOutputStream;
import java.io.IOException;

public class DownloadFileWriter implements DownloadCallback
{
        private String filename;
        private FileOutputStream out = null;
        private long current_bytes = 0;
        
        public DownloadFileWriter(String filename)
        {
            this.filename = filename;
        }
        
        @Override
        public int recv(long file_size, byte[] data, int bytes)
        {
            try
            {
                if (out == null)
                {
                    out = new FileOutputStream(this.filename);
                }
                out.write(data, 0, bytes);
                current_bytes += bytes;
                // Completion is detected by exact equality, so the byte count must land exactly on
                // file_size before the stream is closed and reset.
                if (current_bytes == file_size)
                {
                    out.close();
                    out = null;
                    current_bytes = 0;
                }
                return 0;
            }
            catch (IOException ex)
            {
                ex.printStackTrace();
                return -1;
            }
        }
        
        @Override
        protected void finalize() throws Throwable
        {
            if (this.out != null)
            {
                this.out.close();
                this.out = null;
            }
        }
}
