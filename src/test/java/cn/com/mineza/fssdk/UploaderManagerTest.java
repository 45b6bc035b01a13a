package cn.com.mineza.fssdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cn.com.mineza.fssdk.db.FDBManager;
import cn.com.mineza.fssdk.db.entity.UploadBean;
import cn.com.mineza.fssdk.event.FSEventDispatcher;

import java.io.File;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UploaderManagerTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * The manager is a singleton, so its state carries over from test to test; setUp clears it.
     */
    private final StartaiUploaderManager manager = StartaiUploaderManager.getInstance();
    private FDBManager db;

    @Before
    public void setUp() throws Exception {
        StandIn.start();
        manager.init(RuntimeEnvironment.getApplication(), new UploadInitParam());
        db = FDBManager.getInstance();
        // Removes the tasks and database records left by earlier tests.
        manager.clearAllUploader();
    }

    private UploadBean task(File file, int port) {
        UploadBean bean = new UploadBean();
        bean.setLocalPath(file.getPath());
        bean.setUploadIP("127.0.0.1");
        bean.setUploadPort(port);
        return bean;
    }

    private File file(String name, byte[] bytes) throws Exception {
        return StandIn.write(new File(temp.getRoot(), name), bytes);
    }

    /**
     * -1 means the database has no record for the file.
     */
    private int status(File file) {
        UploadBean bean = db.getUploadBeanByLocalPath(file.getPath());
        return bean == null ? -1 : bean.getStatus();
    }

    /** Waits until the manager's thread has run all that was posted before. */
    private void drain() throws InterruptedException {
        // This relies on the manager's thread running posted work in order; the await has no
        // timeout.
        CountDownLatch done = new CountDownLatch(1);
        manager.runInTHread(done::countDown);
        done.await();
    }

    @Test
    public void uploadsInChunksThenReportsAStoredFileAtOnce() throws Exception {
        byte[] bytes = StandIn.randomBytes(3 * 1024 * 1024);
        File file = file("photo.jpg", bytes);
        // Counting before and after success shows that the upload closed every tracker connection
        // it opened; where /proc/net is absent, both counts are 0.
        long open = StandIn.connectionsTo(StandIn.trackerPort);
        Events events = new Events();
        manager.startUpload(task(file, StandIn.trackerPort), events);
        events.await("success");
        assertEquals(open, StandIn.connectionsTo(StandIn.trackerPort));

        UploadBean bean = (UploadBean) events.bean;
        // The first two events are waiting then start, and more than one progress event shows that
        // the 3 MiB file went in several chunks.
        assertEquals(Arrays.asList("waiting", "start"), events.log.subList(0, 2));
        assertTrue(Collections.frequency(events.log, "progress") > 1);
        assertEquals("success", events.log.get(events.log.size() - 1));
        assertEquals(2, bean.getStatus());
        assertEquals(bytes.length, bean.getTotalSize());
        assertEquals(bytes.length, bean.getAddedSize());
        assertEquals(100, bean.getProgress());
        assertEquals("jpg", bean.getExtName());
        assertEquals("photo.jpg", bean.getFileName());
        assertEquals("http://127.0.0.1:3108/" + bean.getFileId(), bean.getHttpDownloadUrl());
        assertArrayEquals(bytes, StandIn.stored(bean.getFileId()));

        Events again = new Events();
        // Uploading the same path again reports only success, with the stored file id and no
        // waiting, start or progress events.
        manager.startUpload(task(file, StandIn.trackerPort), again);
        again.await("success");
        assertEquals(Arrays.asList("success"), again.log);
        assertEquals(bean.getFileId(), ((UploadBean) again.bean).getFileId());
    }

    @Test
    public void refusesMissingFilesAndOtherProtocolsAndKeepsHttpWaiting() throws Exception {
        Events missing = new Events();
        manager.startUpload(task(new File(temp.getRoot(), "none.bin"), StandIn.trackerPort), missing);
        // A missing file and a bean with no path at all both fail with the same code.
        missing.await("failure:" + BaseUploader.ERROR_CODE_LOCAL_PATH_NOT_EXIT);
        Events empty = new Events();
        manager.startUpload(new UploadBean(), empty);
        empty.await("failure:" + BaseUploader.ERROR_CODE_LOCAL_PATH_NOT_EXIT);

        UploadBean ftp = task(file("a.bin", new byte[10]), StandIn.trackerPort);
        ftp.setProtocol("ftp");
        Events ftpEvents = new Events();
        manager.startUpload(ftp, ftpEvents);
        ftpEvents.await("failure:" + BaseUploader.ERROR_CODE_UPLOAD_TYPE);

        UploadBean http = task(file("b.bin", new byte[10]), StandIn.trackerPort);
        http.setProtocol("http");
        Events httpEvents = new Events();
        manager.startUpload(http, httpEvents);
        // An http task stays waiting: once the thread drains, only waiting has been reported and
        // the record holds status 3.
        drain();
        assertEquals(Arrays.asList("waiting"), httpEvents.log);
        assertEquals(3, db.getUploadBeanByLocalPath(http.getLocalPath()).getStatus());
    }

    @Test
    public void stopPausesAndAPausedTaskResumesFromTheStoredSize() throws Exception {
        byte[] bytes = StandIn.randomBytes(3 * 1024 * 1024);
        File file = file("movie.bin", bytes);
        // Closing the silent tracker after the pause ends its accept loop.
        try (ServerSocket silent = StandIn.silentTracker()) {
            Events stopped = new Events();
            manager.startUpload(task(file, silent.getLocalPort()), stopped);
            // Once the silent tracker has read one request, the task is blocked on the answer;
            // drain lets the manager's thread finish what it posted before the stop.
            Events.until(() -> StandIn.asked.get() == 1);
            drain();
            manager.stopUploader(file.getPath());
            stopped.await("pause");
        }
        UploadBean paused = db.getUploadBeanByLocalPath(file.getPath());
        assertEquals(0, paused.getStatus());

        // As a run that was cut off after its first megabyte leaves it.
        String fileId = StandIn.client().upload_appender_file1(Arrays.copyOf(bytes, 1024 * 1024), "bin", null);
        paused.setFileId(fileId);
        paused.setUploadPort(StandIn.trackerPort);
        db.addOrUpdateUploadBean(paused);

        Events resumed = new Events();
        // A new bean for the same path picks up the stored record: success keeps the stored id,
        // and the stored file ends up whole.
        manager.startUpload(task(file, StandIn.trackerPort), resumed);
        resumed.await("success");
        assertEquals(fileId, ((UploadBean) resumed.bean).getFileId());
        assertArrayEquals(bytes, StandIn.stored(fileId));

        // A stored id of a 1 MiB file that is no appender file: the server refuses the append.
        ByteBuffer fields = ByteBuffer.allocate(20).put(new byte[]{127, 0, 0, 1}).putInt(0).putLong(1024 * 1024);
        paused.setFileId("group1/M00/00/00/" + Base64.getUrlEncoder().withoutPadding().encodeToString(fields.array()) + "abc.bin");
        db.addOrUpdateUploadBean(paused);
        Events refused = new Events();
        manager.startUpload(task(file, StandIn.trackerPort), refused);
        refused.await("failure:-2005");
    }

    @Test
    public void stopAllRefusesWorkUntilStartAllUploadsWhatIsLeft() throws Exception {
        File hanging = file("a.bin", new byte[10]);
        byte[] bytes = StandIn.randomBytes(100000);
        File left = file("b.bin", bytes);
        try (ServerSocket silent = StandIn.silentTracker()) {
            Events running = new Events();
            manager.startUpload(task(hanging, silent.getLocalPort()), running);
            Events.until(() -> StandIn.asked.get() == 1);
            drain();
            // The hanging task is counted while it waits on the silent tracker.
            assertEquals(1, manager.getUploadTaskSize());
            manager.stopAllUploader();
            running.await("pause");
        }
        // Stopping all tasks leaves none running.
        assertEquals(0, manager.getUploadTaskSize());

        UploadBean waiting = task(left, StandIn.trackerPort);
        waiting.setProtocol("tcp");
        waiting.setTotalSize(bytes.length);
        // A record written directly with status 3, as a waiting task, for the start of all tasks
        // to find.
        waiting.setStatus(3);
        db.addOrUpdateUploadBean(waiting);
        // After a stop of all tasks, toUpload starts nothing, so maps stays empty.
        manager.toUpload();
        assertTrue(manager.maps.isEmpty());

        // Clearing the paused task removes its record, so startAllUploader uploads only the
        // waiting file.
        manager.clearUploader(hanging.getPath());
        assertNull(db.getUploadBeanByLocalPath(hanging.getPath()));
        manager.startAllUploader();
        // Polls the database, because this task has no listener to await.
        Events.until(() -> status(left) == 2);
        assertArrayEquals(bytes, StandIn.stored(db.getUploadBeanByLocalPath(left.getPath()).getFileId()));

        // Clearing all tasks also removes finished records.
        manager.clearAllUploader();
        assertNull(db.getUploadBeanByLocalPath(left.getPath()));
    }

    @Test
    public void withOneThreadASecondFileWaitsForTheFirst() throws Exception {
        // One list shared by both recorders, each with its own prefix, keeps both tasks' events in
        // a single order.
        List<String> log = Collections.synchronizedList(new ArrayList<String>());
        Events first = new Events(log, "first:");
        Events second = new Events(log, "second:");
        manager.startUpload(task(file("a.bin", StandIn.randomBytes(1000)), StandIn.trackerPort), first);
        manager.startUpload(task(file("b.bin", StandIn.randomBytes(2000)), StandIn.trackerPort), second);
        second.await("success");
        // The second task reports waiting before the first succeeds and starts only after it.
        assertTrue(log.indexOf("second:waiting") < log.indexOf("first:success"));
        assertTrue(log.indexOf("first:success") < log.indexOf("second:start"));
    }

    @Test
    public void withoutListenerTheDispatcherHearsEachFileStartOnce() throws Exception {
        Events global = new Events();
        FSEventDispatcher.getInstance().registerUploadCallback(global);
        File first = file("a.bin", StandIn.randomBytes(1000));
        File second = file("b.bin", StandIn.randomBytes(2000));
        // With a null listener, events reach only the callbacks registered with the dispatcher.
        manager.startUpload(task(first, StandIn.trackerPort), null);
        manager.startUpload(task(second, StandIn.trackerPort), null);
        // Counts under the list's lock, as iterating a synchronized list requires, because
        // callbacks may add to it meanwhile.
        Events.until(() -> { synchronized (global.log) { return Collections.frequency(global.log, "success") == 2; } });
        FSEventDispatcher.getInstance().unregisterUploadCallback(global);

        // Each of the two files reported waiting and start exactly once.
        assertEquals(2, Collections.frequency(global.log, "waiting"));
        assertEquals(2, Collections.frequency(global.log, "start"));
        assertTrue(global.log.contains("progress"));
        assertEquals(2, Collections.frequency(global.log, "success"));
        assertEquals(2, db.getUploadBeanByLocalPath(first.getPath()).getStatus());
        assertEquals(2, status(second));
    }

    @Test
    public void aRefusedTaskStartedAgainIsRefusedAndTheQueueGoesOn() throws Exception {
        File late = new File(temp.getRoot(), "late.bin");
        Events missing = new Events();
        manager.startUpload(task(late, StandIn.trackerPort), missing);
        // late.bin does not exist yet, so this first run fails on the missing path.
        missing.await("failure:" + BaseUploader.ERROR_CODE_LOCAL_PATH_NOT_EXIT);
        UploadBean ftp = task(file("a.bin", new byte[10]), StandIn.trackerPort);
        ftp.setProtocol("ftp");
        // An ftp task is refused for its protocol and stays in the records.
        manager.startUpload(ftp, new Events());
        drain();

        byte[] bytes = StandIn.randomBytes(1000);
        file("late.bin", bytes);
        Events retried = new Events();
        // Even though the file now exists, starting the path again fails with the protocol code
        // rather than the missing-path code.
        manager.startUpload(task(late, StandIn.trackerPort), retried);
        retried.await("failure:" + BaseUploader.ERROR_CODE_UPLOAD_TYPE);
        Events global = new Events();
        FSEventDispatcher.getInstance().registerUploadCallback(global);
        manager.startAllUploader();
        // The recorder is unregistered as soon as startAllUploader returns, so its single failure
        // event must have been delivered during that call.
        FSEventDispatcher.getInstance().unregisterUploadCallback(global);
        assertEquals(Arrays.asList("failure:" + BaseUploader.ERROR_CODE_UPLOAD_TYPE), global.log);
        assertEquals(4, status(late));
        assertEquals(0, manager.getUploadTaskSize());

        // Clearing the record lets the same path upload afresh.
        manager.clearUploader(late.getPath());
        Events events = new Events();
        manager.startUpload(task(late, StandIn.trackerPort), events);
        events.await("success");
        assertArrayEquals(bytes, StandIn.stored(((UploadBean) events.bean).getFileId()));
    }

    @Test
    public void startAllLeavesARunningTaskAlone() throws Exception {
        File held = file("a.bin", new byte[10]);
        try (ServerSocket silent = StandIn.silentTracker()) {
            Events running = new Events();
            manager.startUpload(task(held, silent.getLocalPort()), running);
            Events.until(() -> StandIn.asked.get() == 1);
            drain();
            // Starting all tasks while one runs must not start that one again; the drain lets any
            // such start show up before the count.
            manager.startAllUploader();
            drain();
            assertEquals(1, Collections.frequency(running.log, "start"));
            manager.stopUploader(held.getPath());
            running.await("pause");
        }
        byte[] bytes = StandIn.randomBytes(1000);
        Events next = new Events();
        manager.startUpload(task(file("b.bin", bytes), StandIn.trackerPort), next);
        next.await("success");
        assertArrayEquals(bytes, StandIn.stored(((UploadBean) next.bean).getFileId()));
    }
}
