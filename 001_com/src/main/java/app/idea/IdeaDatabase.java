/*
 * Process-wide holder of the idea.db SQLite database. getInstance creates the one object lazily,
 * init and open create the helper and writable database on first use, and close shuts the database
 * and drops the singleton so the next getInstance starts fresh. initDatabase picks the file
 * location from SD card availability and deletes any copy at the other location, so only one file
 * is kept.
 */
package app.idea;

import com.torbedor.iReader.DB.BaseDBAdapter;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.tools.StorageUtil;

import java.io.File;

public class IdeaDatabase extends BaseDBAdapter {
    private static IdeaDatabase instance;
    private IdeaOpenHelper helper;

    /**
     * Double-checked locking: the unlocked test skips the lock once an instance exists, and the
     * locked test stops two threads from both creating one.
     */
    public static IdeaDatabase getInstance() {
        if (instance == null) {
            synchronized (IdeaDatabase.class) {
                if (instance == null) {
                    instance = new IdeaDatabase();
                }
            }
        }
        return instance;
    }

    private IdeaDatabase() {
    }

    @Override
    public void init() {
        // Only the first init builds the helper; later calls do nothing while helper is set.
        if (helper == null) {
            initDatabase(true);
        }
    }

    @Override
    public void open() {
        if (!isOpen()) {
            init();
            helper.getWritableDatabase();
        }
    }

    @Override
    public void close() {
        if (mDB != null) {
            mDB.close();
            // Clearing the singleton makes the next getInstance build a new object with no helper,
            // so init will run initDatabase again.
            instance = null;
        }
    }

    public void initDatabase(boolean createNew) {
        File newLocationFile = null;
        String path = "";
        File oldLocationFile = null;

        // With an SD card the file goes under the idea directory and the app's internal copy is
        // deleted. Without one, the internal database path is used, the SD copy is deleted, and
        // path stays empty.
        if (StorageUtil.isSdcardAvailable(false)) {
            path = PATH.getIdeaDir();
            newLocationFile = new File(path + "idea.db");
            try {
                oldLocationFile = IreaderApplication.getInstance().getDatabasePath("idea.db");
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            newLocationFile = IreaderApplication.getInstance().getDatabasePath("idea.db");
            oldLocationFile = new File(PATH.getIdeaDir() + "idea.db");
        }

        if (oldLocationFile != null && oldLocationFile.exists()) {
            oldLocationFile.delete();
        }

        synchronized (this) {
            if (newLocationFile.exists() && !createNew) {// 如果已经存在数据库，并且不用重建，直接返回
                return;
            }

            try {
                // An empty path here makes IdeaOpenHelper use the bare name idea.db.
                helper = new IdeaOpenHelper(path);
                mDB = helper.getWritableDatabase();
            } catch (Throwable e) {
                if (e != null) {
                    e.printStackTrace();
                }
            }
        }
    }

}
