/*
 * Drives StartaiDownloaderManager end to end under Robolectric against local tcp tracker and HTTP
 * servers. Each test starts a task with an Events listener, waits for a named entry in its log,
 * then checks the stored status and the bytes on disk. The manager is a singleton that init
 * configures only once, so its thread pool, queue and database carry over from test to test, and
 * the tests keep to separate local paths. Events logs entries such as waiting, start, progress,
 * success, pause and failure:<code>.
 */
package cn.com.mineza.fssdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cn.com.mineza.fssdk.db.FDBManager;
import cn.com.mineza.fssdk.db.entity.DownloadBean;
import cn.com.mineza.fssdk.event.FSEventDispatcher;
import cn.com.mineza.fssdk.test.DownloadFileWriter;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DownloaderManagerTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * Static so the 3 MiB file is generated and stored once; JUnit builds a new test instance for
     * each test.
     */
    private static byte[] bytes;
    private static String fileId;
    private final StartaiDownloaderManager manager = StartaiDownloaderManager.getInstance();
    private String tracker;

    @Before
    public void setUp() throws Exception {
        StandIn.start();
        // Only the first call takes effect; after clamping, a default DownloadInifParam still gets
        // at least one thread.
        manager.init(RuntimeEnvironment.getApplication(), new DownloadInifParam());
        tracker = "tcp://127.0.0.1:" + StandIn.trackerPort;
        if (fileId == null) {
            // 3 * 1024 * 1024 = 3,145,728 bytes, which the tcp test expects to arrive in more than
            // one progress event.
            bytes = StandIn.randomBytes(3 * 1024 * 1024);
            fileId = StandIn.store(bytes);
        }
    }

    /**
     * Protocol and fileName stay empty so startDownload fills them in: protocol becomes tcp, and
     * the name comes from the local path, or from the fileId when the path is null.
     */
    private DownloadBean task(String url, String id, File localPath) {
        DownloadBean bean = new DownloadBean();
        bean.setUrl(url);
        bean.setFileId(id);
        bean.setLocalPath(localPath == null ? null : localPath.getPath());
        return bean;
    }

    /**
     * -1 means no stored row, apart from the status codes 0 to 4.
     */
    private int status(String localPath) {
        DownloadBean bean = FDBManager.getInstance().getDownloadBeanByLocalPath(localPath);
        return bean == null ? -1 : bean.getStatus();
    }

    @Test
    public void tcpDownloadReportsEachStageAndLeavesTheWholeFile() throws Exception {
        // sub/dir does not exist yet, so the run must make the parent folders itself.
        File target = new File(temp.getRoot(), "sub/dir/copy.bin");
        long open = StandIn.connectionsTo(StandIn.trackerPort);
        Events events = new Events();
        manager.startDownload(task(tracker, fileId, target), events);
        events.await("success");
        // The tracker's connection count matches the one taken before, so the run left no
        // connection to it open.
        assertEquals(open, StandIn.connectionsTo(StandIn.trackerPort));

        assertEquals(Arrays.asList("waiting", "start"), events.log.subList(0, 2));
        assertTrue(Collections.frequency(events.log, "progress") > 1);
        assertEquals("success", events.log.get(events.log.size() - 1));
        assertEquals(2, status(target.getPath()));
        assertArrayEquals(bytes, Files.readAllBytes(target.toPath()));
        assertFalse(new File(target.getPath() + ".tmp").exists());
    }

    @Test
    public void tcpFailsOnAnUnknownFileAndAMissingTracker() throws Exception {
        Events unknown = new Events();
        // A file id the test never stored, so the file-info query fails.
        manager.startDownload(task(tracker, "group1/M00/00/00/fwAAAWsjFn4EAAAAAAAAAAAAAAA9999999.bin",
                temp.newFile("unknown.bin")), unknown);
        unknown.await("failure:" + BaseDownloader.ERROR_CODE_GET_FILEINFO_ERROR);

        // Binding port 0 and closing at once gives a port nothing listens on, so the connect is
        // refused.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        Events noTracker = new Events();
        manager.startDownload(task("tcp://127.0.0.1:" + closed.getLocalPort(), fileId, temp.newFile("none.bin")),
                noTracker);
        noTracker.await("failure:" + BaseDownloader.ERROR_CODE_CONN_SERVER_FAILED);
    }

    @Test
    public void refusesAnEmptyUrlAnUnknownProtocolAndAPathThatIsDownloading() throws Exception {
        Events empty = new Events();
        // The url is checked first, so an empty one fails before the protocol or path matter.
        manager.startDownload(task("", fileId, temp.newFile("a.bin")), empty);
        empty.await("failure:" + BaseDownloader.ERROR_CODE_URL_FORMAT_ERROR);

        DownloadBean ftp = task("ftp://127.0.0.1/a.bin", fileId, temp.newFile("b.bin"));
        ftp.setProtocol("ftp");
        Events ftpEvents = new Events();
        manager.startDownload(ftp, ftpEvents);
        ftpEvents.await("failure:" + BaseDownloader.ERROR_CODE_UNKNOW_DOWNLOAD_TYPE);

        File target = new File(temp.getRoot(), "c.bin");
        try (ServerSocket silent = StandIn.silentTracker()) {
            Events running = new Events();
            manager.startDownload(task("tcp://127.0.0.1:" + silent.getLocalPort(), fileId, target), running);
            // Waits until the first run has queried the tracker, so its row is already in status
            // 1.
            Events.until(() -> StandIn.asked.get() == 1);
            Events again = new Events();
            // Refused although the url differs: the check looks only at the stored row for the
            // local path.
            manager.startDownload(task(tracker, fileId, target), again);
            again.await("failure:" + BaseDownloader.ERROR_CODE_FILE_IS_DOWNLOADING);
            manager.stopDownloader(target.getPath());
            running.await("pause");
        }
    }

    @Test
    public void httpDownloadsTheServedFileAndFailsOnNotFound() throws Exception {
        String server = "http://127.0.0.1:" + StandIn.httpPort + "/";
        File target = new File(temp.getRoot(), "web.bin");
        // The url carries the whole path and fileId stays null; protocol http selects
        // StartaiHttpDownloader.
        DownloadBean served = task(server + fileId, null, target);
        served.setProtocol("http");
        Events events = new Events();
        manager.startDownload(served, events);
        events.await("success");
        assertArrayEquals(bytes, Files.readAllBytes(target.toPath()));

        DownloadBean missing = task(server + "group1/none.bin", null, new File(temp.getRoot(), "none.bin"));
        missing.setProtocol("http");
        Events notFound = new Events();
        manager.startDownload(missing, notFound);
        notFound.await("failure:" + BaseDownloader.ERROR_CODE_NETWORK_UNVALIBLE);

        // An empty file: no loading event reaches 100.
        File empty = new File(temp.getRoot(), "empty.bin");
        DownloadBean emptyTask = task(server + StandIn.store(new byte[0]), null, empty);
        emptyTask.setProtocol("http");
        Events emptyEvents = new Events();
        manager.startDownload(emptyTask, emptyEvents);
        emptyEvents.await("success");
        assertEquals(0, Files.size(empty.toPath()));
    }

    @Test
    public void stopPausesAndAPausedTcpTaskResumesFromWhatItsTmpFileHolds() throws Exception {
        CountDownLatch sent = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        HttpServer slow = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Announces the full 3 MiB length but writes only the first half, 1,572,864 bytes, then
        // holds the response open until release or 30 s, so the run is stopped mid-body.
        slow.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, bytes.length);
            OutputStream out = exchange.getResponseBody();
            out.write(bytes, 0, bytes.length / 2);
            out.flush();
            sent.countDown();
            try {
                release.await(30, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // the test ends
            }
            exchange.close();
        });
        slow.start();
        File halfway = new File(temp.getRoot(), "slow.bin");
        DownloadBean http = task("http://127.0.0.1:" + slow.getAddress().getPort() + "/slow.bin", null, halfway);
        http.setProtocol("http");
        Events stopped = new Events();
        manager.startDownload(http, stopped);
        assertTrue(sent.await(30, TimeUnit.SECONDS));
        manager.stopDownloader(halfway.getPath());
        stopped.await("pause");
        // A stopped run stores status 0, paused, for its path.
        assertEquals(0, status(halfway.getPath()));
        release.countDown();
        slow.stop(0);

        // As a stop during a chunk leaves a tcp run: the chunk is on disk but not in the stored row.
        File target = new File(temp.getRoot(), "resumed.bin");
        // 1024 * 1024 + 2048 = 1,050,624 bytes in .tmp against 1,048,576 in the row; the file
        // matches the source only if the run continues from what .tmp holds.
        StandIn.write(new File(target.getPath() + ".tmp"), Arrays.copyOf(bytes, 1024 * 1024 + 2048));
        DownloadBean paused = task(tracker, fileId, target);
        paused.setFileName(target.getName());
        paused.setProtocol("tcp");
        paused.setAddedSize(1024 * 1024);
        paused.setTotalSize(bytes.length);
        // status is left at 0, paused, so startDownload does not refuse the path, and addedSize
        // differs from totalSize, so the row is queued again instead of reported done.
        FDBManager.getInstance().addOrUpdateDownloadBean(paused);

        Events resumed = new Events();
        // A fresh bean with no sizes; the manager queues the stored row for this path in its
        // place.
        manager.startDownload(task(tracker, fileId, target), resumed);
        resumed.await("success");
        assertArrayEquals(bytes, Files.readAllBytes(target.toPath()));
    }

    @Test
    public void withOneThreadASecondDownloadWaitsForTheFirst() throws Exception {
        // Synchronized because the two listeners are called from the manager's thread and from
        // pool threads.
        List<String> log = Collections.synchronizedList(new ArrayList<String>());
        Events first = new Events(log, "first:");
        Events second = new Events(log, "second:");
        manager.startDownload(task(tracker, fileId, new File(temp.getRoot(), "first.bin")), first);
        manager.startDownload(task(tracker, fileId, new File(temp.getRoot(), "second.bin")), second);
        second.await("success");
        // The second task is reported waiting before the first finishes and starts only after it;
        // this order holds when init left one download thread.
        assertTrue(log.indexOf("second:waiting") < log.indexOf("first:success"));
        assertTrue(log.indexOf("first:success") < log.indexOf("second:start"));
    }

    @Test
    public void withoutListenerOrPathTheDispatcherHearsADownloadIntoTheDefaultFolder() throws Exception {
        Events global = new Events();
        FSEventDispatcher.getInstance().registerDownloadCallback(global);
        // No listener and no path: events go to the dispatcher and the file lands in
        // DownloadParam.defaultDir.
        manager.startDownload(task(tracker, fileId, null), null);
        // Mirrors how startDownload names the file: the part of the fileId after its last
        // separator.
        String name = fileId.substring(fileId.lastIndexOf('/') + 1);
        String localPath = DownloadParam.defaultDir + "/" + name;
        global.await("success");
        // Unregistered so the null-listener events of later tests do not reach this log.
        FSEventDispatcher.getInstance().unregisterDownloadCallback(global);

        assertEquals(2, status(localPath));
        assertEquals(Arrays.asList("waiting", "start"), global.log.subList(0, 2));
        assertTrue(global.log.contains("progress"));
        assertEquals("success", global.log.get(global.log.size() - 1));
        assertArrayEquals(bytes, Files.readAllBytes(new File(localPath).toPath()));
    }

    @Test
    public void messagesNameDownloadCodesOnly() {
        assertEquals("获取文件服务器文件信息失败", BaseDownloader.getDownloadMsgByCode(BaseDownloader.ERROR_CODE_GET_FILEINFO_ERROR));
        // Upload codes and 0 have no download message, so both give an empty string.
        assertEquals("", BaseDownloader.getDownloadMsgByCode(BaseUploader.ERROR_CODE_LOCAL_PATH_NOT_EXIT));
        assertEquals("", BaseDownloader.getDownloadMsgByCode(0));
    }

    @Test
    public void downloadFileWriterWritesTheStoredFileWhole() throws Exception {
        File target = new File(temp.getRoot(), "writer.bin");
        // download_file1 returns 0 on success; the writer receives the stored bytes and writes
        // them to the target path.
        assertEquals(0, StandIn.client().download_file1(fileId, new DownloadFileWriter(target.getPath())));
        assertArrayEquals(bytes, Files.readAllBytes(target.toPath()));
    }
}
