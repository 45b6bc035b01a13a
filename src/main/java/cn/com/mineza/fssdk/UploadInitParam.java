/*
 * Thread and retry counts a caller sets for uploads, one and zero by default; init clamps them to
 * 1..3 and 0..2 before use.
 */
package cn.com.mineza.fssdk;

public class UploadInitParam {
    private int maxThread=1;
    private int retryTimes=0;

    public int getMaxThread() {
        return maxThread;
    }

    public void setMaxThread(int maxThread) {
        this.maxThread = maxThread;
    }

    public int getRetryTimes() {
        return retryTimes;
    }

    public void setRetryTimes(int retryTimes) {
        this.retryTimes = retryTimes;
    }
}
