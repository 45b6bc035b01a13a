/*
 * Keeps upload and download tasks as xUtils rows and answers the queue's questions about them.
 * Writes go through addOrUpdate, which finds the row already held for the bean's local path and
 * copies its id into the bean, so saveOrUpdate overwrites that row instead of adding a second one.
 * The download queue counts rows in status 1 to decide whether another run may start. It takes the
 * next task as the lowest-id row in status 3, so waiting tasks start first in, first out.
 * resetUploadDB and resetDownloadDB turn leftover running and waiting rows into paused ones.
 */
package cn.com.mineza.fssdk.db;

import cn.com.mineza.fssdk.db.entity.DownloadBean;
import cn.com.mineza.fssdk.db.entity.UploadBean;
import cn.com.mineza.fssdk.utils.FLog;

import java.util.ArrayList;
import java.util.List;

import org.xutils.DbManager;
import org.xutils.common.util.KeyValue;
import org.xutils.db.sqlite.WhereBuilder;
import org.xutils.ex.DbException;
import org.xutils.x;

/**
 * Singleton over one xUtils database of the Application that init handed to x.Ext. Upload and
 * download tasks each keep one row per local path. A DbException is logged and gives null, an
 * empty list or 0.
 */
public class FDBManager {

    private static final String TAG = "FDBManager";

    /**
     * volatile so the double-checked lock in getInstance publishes a fully built instance.
     */
    private static volatile FDBManager singleton;
    private DbManager db;

    private FDBManager() {
        try {
            db = x.getDb(new DbManager.DaoConfig().setDbName("fssdk.db").setDbVersion(1));
        } catch (DbException e) {
            FLog.e(TAG, "open db failed " + e.getMessage());
        }
    }

    public static FDBManager getInstance() {
        if (singleton == null) {
            synchronized (FDBManager.class) {
                if (singleton == null) {
                    singleton = new FDBManager();
                }
            }
        }
        return singleton;
    }

    /**
     * Synchronized so the lookup and the save act as one step: two calls for the same path cannot
     * both find no row and both insert. Example: a row with id 7 holds /a/b.bin, so a new bean for
     * /a/b.bin gets id 7 and replaces that row.
     */
    public synchronized void addOrUpdateUploadBean(UploadBean bean) {
        UploadBean old = getUploadBeanByLocalPath(bean.getLocalPath());
        if (old != null) {
            bean.setId(old.getId());
        }
        saveOrUpdate(bean);
    }

    public UploadBean getUploadBeanByLocalPath(String localPath) {
        return findFirst(UploadBean.class, "localPath", localPath);
    }

    /**
     * The oldest row with that status.
     */
    public UploadBean getUploadBeanByStatus(int status) {
        return findFirst(UploadBean.class, "status", status);
    }

    public long getUploadingCount() {
        return count(UploadBean.class, 1);
    }

    /**
     * Gives paused (0), waiting (3) and failed (4) rows in id order; an error leaves the list
     * empty, never null.
     */
    public ArrayList<UploadBean> getAllUncompleteUploadBean() {
        ArrayList<UploadBean> beans = new ArrayList<UploadBean>();
        try {
            List<UploadBean> all = db.selector(UploadBean.class).where("status", "!=", 2).and("status", "!=", 1).orderBy("id").findAll();
            if (all != null) {
                beans.addAll(all);
            }
        } catch (DbException e) {
            FLog.e(TAG, e.getMessage());
        }
        return beans;
    }

    /**
     * Rows left running (1) or waiting (3) become paused (0): no task runs for them any more.
     */
    public void resetUploadDB() {
        reset(UploadBean.class);
    }

    public void deleteUploadBeanByLocalPath(String localPath) {
        try {
            db.delete(UploadBean.class, WhereBuilder.b("localPath", "=", localPath));
        } catch (DbException e) {
            FLog.e(TAG, e.getMessage());
        }
    }

    public void deleteAllUpload() {
        try {
            db.delete(UploadBean.class);
        } catch (DbException e) {
            FLog.e(TAG, e.getMessage());
        }
    }

    /**
     * Same rule as addOrUpdateUploadBean, and it takes the same object lock, so upload and
     * download writes through these two methods also run one at a time.
     */
    public synchronized void addOrUpdateDownloadBean(DownloadBean bean) {
        DownloadBean old = getDownloadBeanByLocalPath(bean.getLocalPath());
        if (old != null) {
            bean.setId(old.getId());
        }
        saveOrUpdate(bean);
    }

    public DownloadBean getDownloadBeanByLocalPath(String localPath) {
        return findFirst(DownloadBean.class, "localPath", localPath);
    }

    public DownloadBean getDownloadBeanByStatus(int status) {
        return findFirst(DownloadBean.class, "status", status);
    }

    /**
     * Number of running rows; the download queue compares it with DownloadParam.maxThread.
     */
    public long getDownloadingCount() {
        return count(DownloadBean.class, 1);
    }

    public void resetDownloadDB() {
        reset(DownloadBean.class);
    }

    private void saveOrUpdate(Object bean) {
        try {
            db.saveOrUpdate(bean);
        } catch (DbException e) {
            FLog.e(TAG, e.getMessage());
        }
    }

    /**
     * Ids are generated on insert, so ordering by id makes the earliest stored match win; null
     * when no row matches or the query throws.
     */
    private <T> T findFirst(Class<T> type, String column, Object value) {
        try {
            return db.selector(type).where(column, "=", value).orderBy("id").findFirst();
        } catch (DbException e) {
            FLog.e(TAG, e.getMessage());
            return null;
        }
    }

    /**
     * A failed query counts as 0 rows.
     */
    private long count(Class<?> type, int status) {
        try {
            return db.selector(type).where("status", "=", status).count();
        } catch (DbException e) {
            FLog.e(TAG, e.getMessage());
            return 0;
        }
    }

    /**
     * One update sets status 0 on every row in 1 or 3; done (2), failed (4) and paused rows keep
     * their status.
     */
    private void reset(Class<?> type) {
        try {
            db.update(type, WhereBuilder.b("status", "=", 1).or("status", "=", 3), new KeyValue("status", 0));
        } catch (DbException e) {
            FLog.e(TAG, e.getMessage());
        }
    }
}
