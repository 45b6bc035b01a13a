/*
 * Holds the thread count and retry count a caller sets for downloads, defaulting to one thread and
 * no retries, with plain getters and setters.
 */
package cn.com.mineza.fssdk;

public class DownloadInifParam {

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
