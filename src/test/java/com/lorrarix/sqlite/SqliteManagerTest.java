/*
 * Tests the database library the way an app uses it, through the example NoteDao under
 * Robolectric. Each test builds SqliteParams with params(), then wraps them in a RecordingDao,
 * which registers itself as params.sqliteDao and appends upgrade steps and debug messages to one
 * list in call order. Assertions on that list check the order of open and upgrade events. Other
 * tests cover manager caching per file, default path and name, re-copying a deleted bundled file,
 * version-based upgrades, write return values, soft delete and how the cursor converts values.
 */
package com.lorrarix.sqlite;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.database.sqlite.SQLiteDatabase;

import com.lorrarix.sqlite.example.NoteDao;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 通过示例应用的DAO，按应用的接入方式测试数据库库的各项功能
 */
@RunWith(RobolectricTestRunner.class)
public class SqliteManagerTest {

    /**
     * The debug message expected each time the bundled database is laid down; it comes before the
     * upgrade message in the recorded list.
     */
    private static final String OPENED = "Open asset database success";

    /**
     * Gives each test fresh directories, so databases from one test never show up in another.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * 示例DAO，可设置版本号，并记下升级步骤与debug日志
     */
    static class RecordingDao extends NoteDao {
        /**
         * Holds upgrade steps as "from->to" and debug messages together, in the order they
         * happened.
         */
        final List<String> lines = new ArrayList<String>();
        /**
         * Returned as the target version so a test can ask for an upgrade beyond NoteDao's fixed
         * 1.
         */
        final int version;

        RecordingDao(SqliteManager.SqliteParams params, int version) {
            super(params);
            this.version = version;
            // Registering the dao on params is what lets a manager be created; before this,
            // getInstance(params) throws NullPointerException, as the first test checks.
            params.sqliteDao = this;
        }

        @Override
        public void updateGradeDatabase(SQLiteDatabase db, int nowVersion, int last) {
            // Recorded before delegating, so the step lands right after the manager's "upgrading"
            // message, e.g. "0->1".
            lines.add(nowVersion + "->" + last);
            super.updateGradeDatabase(db, nowVersion, last);
        }

        @Override
        public int getLastDatabaseVersion() {
            return version;
        }

        @Override
        public void debug(String type, String msg) {
            lines.add(msg);
        }
    }

    /**
     * Path and name may be null or empty so tests can check the defaults.
     */
    private static SqliteManager.SqliteParams params(String path, String name) {
        SqliteManager.SqliteParams params = new SqliteManager.SqliteParams();
        params.context = RuntimeEnvironment.getApplication();
        params.databasePath = path;
        params.databaseName = name;
        return params;
    }

    private RecordingDao open() throws Exception {
        return new RecordingDao(params(folder.newFolder().getPath(), "default.db"), 1);
    }

    /**
     * Rebuilds the exact text the manager logs before an upgrade, which the assertions match
     * character for character.
     */
    private static String upgrading(int from, int to) {
        return "正在执行数据库升级，当前数据库版本为：" + from + ",现在将升级到：" + to;
    }

    @Test
    public void getInstanceKeepsOneManagerPerDatabaseFile() throws Exception {
        String path = folder.newFolder().getPath();
        SqliteManager.SqliteParams params = params(path, "default.db");
        // With false, getInstance only looks up and does not create, so nothing exists yet and it
        // returns null.
        assertNull(SqliteManager.getInstance(params, false));
        assertThrows(NullPointerException.class, () -> SqliteManager.getInstance(params));
        // The failed creation above left no manager cached behind it.
        assertNull(SqliteManager.getInstance(params, false));
        NoteDao dao = new RecordingDao(params, 1);
        // Now that a dao is registered, creation succeeds and the later lookup returns this same
        // object.
        SqliteManager manager = SqliteManager.getInstance(params);
        assertSame(manager, SqliteManager.getInstance(params, false));
        assertEquals("[1 Welcome]", dao.rows().toString());
        // Another file name in the same folder gets its own database and its own bundled content:
        // Demo instead of Welcome.
        assertEquals("[1 Demo]", new RecordingDao(params(path, "demo.db"), 1).rows().toString());
    }

    @Test
    public void noPathOpensInDatabasesFolderOfAppData() {
        Context context = RuntimeEnvironment.getApplication();
        SqliteManager.SqliteParams params = params(null, "default.db");
        NoteDao dao = new RecordingDao(params, 1);
        assertEquals("[1 Welcome]", dao.rows().toString());
        // The default location is the "databases" folder next to filesDir, and the resolved path
        // is written back into params.databasePath.
        File databases = new File(context.getFilesDir().getParentFile(), "databases");
        assertEquals(databases.getAbsolutePath(), params.databasePath);
        assertTrue(new File(databases, "default.db").exists());
    }

    @Test
    public void noNameOpensDefaultOrDemoDatabase() throws Exception {
        File dir = folder.newFolder();
        // A null name falls back to default.db.
        assertEquals("[1 Welcome]", new RecordingDao(params(dir.getPath(), null), 1).rows().toString());
        assertTrue(new File(dir, "default.db").exists());

        // An empty name also falls back to a default; with isDemoMode set, that default is
        // demo.db.
        SqliteManager.SqliteParams params = params(dir.getPath(), "");
        params.isDemoMode = true;
        assertEquals("[1 Demo]", new RecordingDao(params, 1).rows().toString());
        assertTrue(new File(dir, "demo.db").exists());
    }

    @Test
    public void bundledDatabaseIsLaidDownAgainWhenItsFileGoesMissing() throws Exception {
        RecordingDao dao = open();
        dao.add("Buy milk");
        assertEquals("[1 Welcome, 2 Buy milk]", dao.rows().toString());
        // Removes the file while the dao still points at it.
        assertTrue(new File(dao.mSqliteParams.databasePath, "default.db").delete());
        assertEquals("[1 Welcome]", dao.rows().toString());
        // Open and the 0->1 upgrade are each logged twice: once at first use and once after the
        // file was laid down again, which is also why "2 Buy milk" is gone.
        assertEquals(Arrays.asList(OPENED, upgrading(0, 1), "0->1", OPENED, upgrading(0, 1), "0->1"), dao.lines);
    }

    @Test
    public void upgradeStartsFromStoredVersionOnlyForAndroidVersion() throws Exception {
        // Runs the same scenario once with isAndroidVersion off and once with it on.
        for (boolean isAndroidVersion : new boolean[]{false, true}) {
            SqliteManager.SqliteParams first = params(folder.newFolder().getPath(), "default.db");
            first.isAndroidVersion = isAndroidVersion;
            RecordingDao created = new RecordingDao(first, 1);
            created.add("Buy milk");
            // A new file starts at version 0, so the first open upgrades 0->1.
            assertEquals(Arrays.asList(OPENED, upgrading(0, 1), "0->1"), created.lines);

            File existing = folder.newFolder();
            // Copies the written file to a new folder so the second dao opens an existing
            // database; no OPENED message is expected, and the earlier row survives.
            Files.copy(new File(first.databasePath, "default.db").toPath(), new File(existing, "default.db").toPath());
            SqliteManager.SqliteParams second = params(existing.getPath(), "default.db");
            second.isAndroidVersion = isAndroidVersion;
            RecordingDao upgraded = new RecordingDao(second, 2);
            assertEquals("[1 Welcome, 2 Buy milk]", upgraded.rows().toString());
            // Only with isAndroidVersion does the upgrade start from the stored version 1;
            // otherwise it starts again from 0 on the existing file, e.g. "0->2".
            int from = isAndroidVersion ? 1 : 0;
            assertEquals(Arrays.asList(upgrading(from, 2), from + "->2"), upgraded.lines);
        }
    }

    @Test
    public void writesGiveRowIdsAndCountsAndDeleteOnlyMarks() throws Exception {
        RecordingDao dao = open();
        // insert returns the new row id; the bundled Welcome row has id 1, so the first add gets
        // 2.
        assertEquals(2, dao.add("Buy milk"));
        assertEquals(3, dao.add("Call Alice"));
        assertEquals(1, dao.rename(2, "Buy oat milk"));
        // No row has id 9, so zero rows change.
        assertEquals(0, dao.rename(9, "Nothing"));
        // remove only sets deleted = 1; row 3 stays and is listed as "(deleted)".
        assertEquals(1, dao.remove(3));
        // A raw insert takes id 4, after the marked row 3, since nothing was removed.
        dao.exeSql("insert into note (title) values ('Walk')");
        assertEquals("[1 Welcome, 2 Buy oat milk, 3 Call Alice (deleted), 4 Walk]", dao.rows().toString());
    }

    @Test
    public void missingBundledDatabaseGivesMinusOneAndNull() throws Exception {
        // With no bundled file for this name, insert returns -1 and rawQuery returns null instead
        // of throwing.
        NoteDao dao = new RecordingDao(params(folder.newFolder().getPath(), "missing.db"), 1);
        assertEquals(-1, dao.add("Buy milk"));
        assertNull(dao.rawQuery("select 1", null));
    }

    @Test
    public void rawQueryKeepsTypedValues() throws Exception {
        // 3000000000 exceeds int range and comes back intact through getLong.
        Cursor cs = open().rawQuery("select 3000000000, 0.1, 'text', null", null);
        assertTrue(cs.moveToFirst());
        assertEquals(3000000000L, cs.getLong(0));
        assertEquals(0.1, cs.getDouble(1), 0);
        assertEquals("text", cs.getString(2));
        assertTrue(cs.isNull(3));
        // SQL NULL reads as "" from getString and 0 from getInt, while isNull still reports it.
        assertEquals("", cs.getString(3));
        assertEquals(0, cs.getInt(3));
    }

    @Test
    public void blobIsReadBack() throws Exception {
        RecordingDao dao = open();
        // A byte[] bound as a parameter is stored and read back as a blob.
        dao.exeSql("update note set title = ? where _id = ?", new Object[]{new byte[]{1, 2, 3}, 1});
        Cursor cs = dao.rawQuery("select title from note where _id = 1", null);
        assertTrue(cs.moveToFirst());
        assertArrayEquals(new byte[]{1, 2, 3}, cs.getBlob(0));
    }

    @Test
    public void queryListGivesNullWhenQueryOrCallbackFails() throws Exception {
        RecordingDao dao = open();
        // queryList returns null both when the SQL fails and when the callback throws.
        AbstractBaseDao.CursorToObjects count = cs -> cs.getCount();
        assertNull(dao.queryList("select * from no_such_table", null, count));
        assertNull(dao.queryList("select 1", null, cs -> {
            throw new IllegalStateException();
        }));
    }

    @Test
    public void cursorParsesTextBackAndRefusesOutOfBounds() throws Exception {
        Cursor cs = open().rawQuery("select '12', '2.5', '3000000000', 'abc'", null);
        // A new cursor is positioned before the first row, so reading throws until moveToFirst.
        assertThrows(CursorIndexOutOfBoundsException.class, () -> cs.getString(0));
        assertTrue(cs.moveToFirst());
        // Text values are parsed into numbers when a numeric getter is called.
        assertEquals(12, cs.getShort(0));
        assertEquals(12, cs.getInt(0));
        assertEquals(2.5f, cs.getFloat(1), 0);
        assertEquals(2.5, cs.getDouble(1), 0);
        // getInt on '3000000000' equals the int cast of the long: 3000000000 - 4294967296 =
        // -1294967296.
        assertEquals((int) 3000000000L, cs.getInt(2));
        // getLong does not truncate '2.5'; the parse fails with NumberFormatException.
        assertThrows(NumberFormatException.class, () -> cs.getLong(1));
        assertThrows(NumberFormatException.class, () -> cs.getDouble(3));
        // The query has four columns, indices 0 to 3, so index 4 is out of bounds.
        assertThrows(CursorIndexOutOfBoundsException.class, () -> cs.getString(4));
        assertFalse(cs.moveToNext());
        assertThrows(CursorIndexOutOfBoundsException.class, () -> cs.getString(0));
        assertTrue(cs.moveToFirst());
        // After close, isNull(0) returns true even though the cursor was on a row.
        cs.close();
        assertTrue(cs.isNull(0));
    }
}
