/*
 * Checks that init clamps the thread count and the retry times into the ranges that the parameter
 * classes allow. It also checks that a second init with fresh parameters leaves the values from
 * the first in place.
 */
package cn.com.mineza.fssdk;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InitTest {

    @Test
    public void initClampsOnceForEachQueue() {
        UploadInitParam upload = new UploadInitParam();
        // The upload maximum of 5 comes out as 3, and -1 retries come out as 0.
        upload.setMaxThread(5);
        upload.setRetryTimes(-1);
        StartaiUploaderManager.getInstance().init(RuntimeEnvironment.getApplication(), upload);
        assertEquals(3, UploadParam.maxThread);
        assertEquals(0, UploadParam.retryTimes);

        DownloadInifParam download = new DownloadInifParam();
        // For downloads, a maximum of 0 becomes 1 and 4 retries become 2.
        download.setMaxThread(0);
        download.setRetryTimes(4);
        StartaiDownloaderManager.getInstance().init(RuntimeEnvironment.getApplication(), download);
        assertEquals(1, DownloadParam.maxThread);
        assertEquals(2, DownloadParam.retryTimes);

        // A second init with fresh parameters leaves the clamped values of the first unchanged.
        StartaiUploaderManager.getInstance().init(RuntimeEnvironment.getApplication(), new UploadInitParam());
        StartaiDownloaderManager.getInstance().init(RuntimeEnvironment.getApplication(), new DownloadInifParam());
        assertEquals(3, UploadParam.maxThread);
        assertEquals(0, UploadParam.retryTimes);
        assertEquals(1, DownloadParam.maxThread);
        assertEquals(2, DownloadParam.retryTimes);
    }
}
