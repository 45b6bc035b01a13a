package cn.com.mineza.fssdk;

import cn.com.mineza.fssdk.db.entity.DownloadBean;
import cn.com.mineza.fssdk.db.entity.UploadBean;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's part, as one run: upload a file to the FastDFS stand-in, then download it back over
 * tcp and over HTTP. Left out of `mvn test`; run it with `mvn -q test -Dtest=Example`.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    /** Prints each event of one task. */
    static class Printer implements FSUploadCallback, FSDownloadCallback {
        private final String task;
        /**
         * Null until the task ends; then it holds the bean on success or the Integer error code on
         * failure, so a non-null value tells the poll that the task finished either way.
         */
        volatile Object result;

        Printer(String task) {
            this.task = task;
        }

        /**
         * One line per event: the task, the event, then the added and total bytes as the bean
         * reports them.
         */
        private void print(String event, long added, long total) {
            System.out.println(task + ": " + event + " " + added + "/" + total);
        }

        public void onStart(UploadBean bean) { print("start", bean.getAddedSize(), bean.getTotalSize()); }
        public void onWaiting(UploadBean bean) { print("waiting", bean.getAddedSize(), bean.getTotalSize()); }
        public void onProgress(UploadBean bean) { print("progress " + bean.getProgress() + "%", bean.getAddedSize(), bean.getTotalSize()); }
        public void onPause(UploadBean bean) { print("pause", bean.getAddedSize(), bean.getTotalSize()); }
        public void onSuccess(UploadBean bean) { print("success " + bean.getFileId(), bean.getAddedSize(), bean.getTotalSize()); result = bean; }
        public void onFailure(UploadBean bean, int errorCode) { print("failure " + errorCode, bean.getAddedSize(), bean.getTotalSize()); result = errorCode; }
        public void onStart(DownloadBean bean) { print("start", bean.getAddedSize(), bean.getTotalSize()); }
        public void onWaiting(DownloadBean bean) { print("waiting", bean.getAddedSize(), bean.getTotalSize()); }
        public void onProgress(DownloadBean bean) { print("progress " + bean.getProgress() + "%", bean.getAddedSize(), bean.getTotalSize()); }
        public void onPause(DownloadBean bean) { print("pause", bean.getAddedSize(), bean.getTotalSize()); }
        public void onSuccess(DownloadBean bean) { print("success", bean.getAddedSize(), bean.getTotalSize()); result = bean; }
        /**
         * Adds the downloader's text for the code to the printed line.
         */
        public void onFailure(DownloadBean bean, int errorCode) { print("failure " + errorCode + " " + BaseDownloader.getDownloadMsgByCode(errorCode), bean.getAddedSize(), bean.getTotalSize()); result = errorCode; }
    }

    @Test
    public void uploadThenDownloadOverTcpAndHttp() throws Exception {
        // Both managers are initialised with default parameters before any task is started.
        StartaiUploaderManager.getInstance().init(RuntimeEnvironment.getApplication(), new UploadInitParam());
        StartaiDownloaderManager.getInstance().init(RuntimeEnvironment.getApplication(), new DownloadInifParam());
        StandIn.start();
        System.out.println("FastDFS stand-in: tracker port " + StandIn.trackerPort + ", http port " + StandIn.httpPort);

        File folder = Files.createTempDirectory("example").toFile();
        // The random generator is seeded with the size, so every run uploads the same content.
        byte[] bytes = StandIn.randomBytes(5 * 1024 * 1024);
        File local = StandIn.write(new File(folder, "video.mp4"), bytes);
        UploadBean upload = new UploadBean();
        upload.setLocalPath(local.getPath());
        upload.setUploadIP("127.0.0.1");
        upload.setUploadPort(StandIn.trackerPort);
        Printer uploading = new Printer("upload");
        StartaiUploaderManager.getInstance().startUpload(upload, uploading);
        // Waits for success or failure; the cast below expects success.
        Events.until(() -> uploading.result != null);
        String fileId = ((UploadBean) uploading.result).getFileId();

        DownloadBean tcp = new DownloadBean();
        tcp.setProtocol("tcp");
        tcp.setUrl("tcp://127.0.0.1:" + StandIn.trackerPort);
        tcp.setFileId(fileId);
        tcp.setLocalPath(new File(folder, "tcp/video.mp4").getPath());
        DownloadBean http = new DownloadBean();
        http.setProtocol("http");
        http.setUrl("http://127.0.0.1:" + StandIn.httpPort + "/" + fileId);
        http.setLocalPath(new File(folder, "http/video.mp4").getPath());
        // The downloads run one after another, and each waits for its end before the next starts.
        for (DownloadBean download : Arrays.asList(tcp, http)) {
            Printer downloading = new Printer("download " + download.getProtocol());
            StartaiDownloaderManager.getInstance().startDownload(download, downloading);
            Events.until(() -> downloading.result != null);
            File saved = new File(download.getLocalPath());
            // Existence is checked first so that reading a file that was never written does not
            // throw.
            System.out.println(saved + ": " + saved.length() + " bytes, same as uploaded: "
                    + (saved.exists() && Arrays.equals(bytes, Files.readAllBytes(saved.toPath()))));
        }
    }
}
