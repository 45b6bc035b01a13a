/*
 * Records each callback of an upload or download task as a string in a log, so that tests can wait
 * for an event and check the order of events. Each callback keeps its bean and appends the prefix
 * plus the event name. The await and until methods poll the log while idling the Robolectric main
 * looper, so that work posted there gets to run. When two recorders share one list under different
 * prefixes, a test can compare the order of two tasks' events.
 */
package cn.com.mineza.fssdk;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import cn.com.mineza.fssdk.db.entity.DownloadBean;
import cn.com.mineza.fssdk.db.entity.UploadBean;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Records the events that a task reports, as "name" or "failure:code", in a log that several
 * recorders may share under their own prefixes.
 */
final class Events implements FSUploadCallback, FSDownloadCallback {
    /**
     * Shared with other recorders when it is passed in; the default constructor makes a
     * synchronized list, because the test reads it while callbacks add to it.
     */
    final List<String> log;
    private final String prefix;
    /**
     * The bean of the latest event, of either task type; it is volatile so that the polling test
     * thread sees the callback's write.
     */
    volatile Object bean;

    Events() {
        this(Collections.synchronizedList(new ArrayList<String>()), "");
    }

    Events(List<String> log, String prefix) {
        this.log = log;
        this.prefix = prefix;
    }

    /**
     * The bean is set before the name is logged, so a test that sees the name also finds the bean
     * of that event or of a later one.
     */
    private void add(Object bean, String name) {
        this.bean = bean;
        log.add(prefix + name);
    }

    /** Waits for the event, running the main looper, on which xUtils reports HTTP results. */
    void await(String name) {
        until(() -> log.contains(prefix + name));
    }

    /**
     * Polls every 20 ms for at most 30 s, idling the main looper between polls so that results
     * posted there are delivered, and fails the test on timeout. A condition that is already true
     * returns without idling.
     */
    static void until(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    public void onStart(UploadBean bean) { add(bean, "start"); }
    public void onSuccess(UploadBean bean) { add(bean, "success"); }
    /**
     * The code is part of the name, so awaiting "failure:" plus a code matches only that code.
     */
    public void onFailure(UploadBean bean, int errorCode) { add(bean, "failure:" + errorCode); }
    public void onProgress(UploadBean bean) { add(bean, "progress"); }
    public void onWaiting(UploadBean bean) { add(bean, "waiting"); }
    public void onPause(UploadBean bean) { add(bean, "pause"); }
    public void onStart(DownloadBean bean) { add(bean, "start"); }
    public void onSuccess(DownloadBean bean) { add(bean, "success"); }
    public void onFailure(DownloadBean bean, int errorCode) { add(bean, "failure:" + errorCode); }
    public void onProgress(DownloadBean bean) { add(bean, "progress"); }
    public void onWaiting(DownloadBean bean) { add(bean, "waiting"); }
    public void onPause(DownloadBean bean) { add(bean, "pause"); }
}
