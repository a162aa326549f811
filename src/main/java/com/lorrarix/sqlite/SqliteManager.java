/*
 * Gives each SQLite file, keyed by its absolute path, a single manager. getInstance fills in a
 * default directory and file name, writes the resolved directory back into the params, and caches
 * the manager, whose constructor obtains the shared BaseOpenHelper. Writes hold the manager's
 * write lock and queries hold its read lock while calling the helper's getDatabase. Query rows are
 * copied into an in-memory SqliteCursor and the database cursor is closed before returning. Caught
 * errors are logged with the thread name and become -1, 0 or null.
 */
package com.lorrarix.sqlite;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.AbstractCursor;
import android.database.AbstractWindowedCursor;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * 数据库管理类
 */
public class SqliteManager {
    /**
     * Keyed by the absolute database file, so each database has its own manager and lock.
     */
    private static final Map<String, SqliteManager> MANAGER_MAP = Collections.synchronizedMap(new HashMap<String, SqliteManager>());
    /**
     * There is one lock per manager, and so per database file. Several queries can hold the read
     * lock together, while a write waits for them and then excludes them.
     */
    private final ReentrantReadWriteLock mReadWriteLock = new ReentrantReadWriteLock();
    private final ReentrantReadWriteLock.ReadLock mReadLock;
    private final ReentrantReadWriteLock.WriteLock mWriteLock;
    private String mDatabasePath; // 调用方设置数据库对象地址
    private String mDatabaseName; // 调用方使用的数据库名字
    private SqliteDao mSqliteDao; // 执行的sql命令统一入口
    private boolean mIsAndroidVersion; // 是否为Android版本
    private Context mContext; // 上下文对象
    private BaseOpenHelper mOpenHelper;  // 数据库帮助类

    private SqliteManager(SqliteParams params) {
        mReadLock = mReadWriteLock.readLock();
        mWriteLock = mReadWriteLock.writeLock();
        // A failed setup throws to getInstance, so no manager without a helper is cached.
        try {
            mWriteLock.lock();
            mContext = params.context;
            mDatabaseName = getDatabaseName(params);
            mDatabasePath = params.databasePath;
            mSqliteDao = params.sqliteDao;
            mIsAndroidVersion = params.isAndroidVersion;
            // The name resolved here matches the one in getInstance's map key, so the helper opens
            // the file that the key names.
            setupHelper(mContext, mDatabasePath, mDatabaseName, mSqliteDao, mIsAndroidVersion);
        } finally {
            mWriteLock.unlock();
        }
    }

    /**
     * 获取数据库管理类对象，不存在时创建
     *
     * @param params 数据库参数
     * @return 管理类对象
     */
    public static SqliteManager getInstance(SqliteParams params) {
        return getInstance(params, true);
    }

    /**
     * 获取数据库管理类对象
     *
     * @param params 数据库参数
     * @param createWhenNotExist 不存在时是否创建
     * @return 管理类对象，不存在且不创建时返回null
     */
    public static synchronized SqliteManager getInstance(SqliteParams params, boolean createWhenNotExist) {
        String databasePath = null;
        // The normalised path is written back into params, so the caller's object changes and the
        // constructor sees the same path used in the map key.
        if (TextUtils.isEmpty(params.databasePath)) {
            // An empty path becomes the parent of the app's files directory plus "databases". For
            // example, files at /a/b/files gives /a/b/databases.
            databasePath = new File(getBasePath(params.context), "databases").getAbsolutePath();
        } else {
            databasePath = new File(params.databasePath).getAbsolutePath();
        }
        params.databasePath = databasePath;
        // Synchronized, so concurrent first calls for one database build a single manager.
        String databaseFile = new File(databasePath, getDatabaseName(params)).getAbsolutePath();
        SqliteManager sm = MANAGER_MAP.get(databaseFile);
        // With createWhenNotExist false, a missing manager is not built and null is returned.
        if (sm == null && createWhenNotExist) {
            sm = new SqliteManager(params);
            MANAGER_MAP.put(databaseFile, sm);
        }
        return sm;
    }

    private void setupHelper(Context context, String databasePath, String databaseName, SqliteDao sqliteDao, boolean isAndroidVersion) {
        // 启动数据库处理，对数据库的操作入口
        // 1 如果没有databasePath 获取默认地址，加databases 作为默认数据库地址
        if (TextUtils.isEmpty(databasePath)) {
            // When reached through getInstance, databasePath is already absolute, so this keeps
            // the same value.
            mDatabasePath = new File(getBasePath(context), "databases").getAbsolutePath();
        } else {
            mDatabasePath = new File(databasePath).getAbsolutePath();
        }
        mOpenHelper = BaseOpenHelper.getInstance(context, databaseName, mDatabasePath, sqliteDao, isAndroidVersion);
    }

    private static String getDatabaseName(SqliteParams params) {
        // An empty name falls back to demo.db in demo mode and to default.db otherwise.
        return TextUtils.isEmpty(params.databaseName) ? getDefaultDatabaseName(params) : params.databaseName;
    }

    private static String getDefaultDatabaseName(SqliteParams params) {
        return params.isDemoMode ? getDemoDatabaseName() : getDefaultDatabaseName();
    }

    private static String getDemoDatabaseName() {
        return "demo.db";
    }

    private static String getDefaultDatabaseName() {
        return "default.db";
    }

    private static String getBasePath(Context context) {
        String filePath = context.getFilesDir().getPath();
        if (!TextUtils.isEmpty(filePath)) {
            // Keeps everything up to and including the last separator, giving the parent with a
            // trailing separator, e.g. /a/b/files becomes /a/b/.
            return filePath.substring(0, filePath.lastIndexOf(File.separator) + 1);
        } else {
            StringBuilder sBuilder = new StringBuilder();
            // Used only when the files directory path is empty; builds data/data/<package>/ from
            // the package name.
            sBuilder.append("data/data/").append(context.getPackageName()).append("/");
            return sBuilder.toString();
        }
    }

    private SQLiteDatabase getDatabase() {
        // Goes through BaseOpenHelper.getDatabase, which may call prepare for a missing file
        // before opening it writable.
        return mOpenHelper.getDatabase();
    }

    protected long insert(String table, String nullColumnHack, ContentValues value) {
        // Returns -1 on a caught SQLiteException, as SQLiteDatabase.insert itself does on failure.
        long result = -1;
        try {
            mWriteLock.lock();
            result = getDatabase().insert(table, nullColumnHack, value);
        } catch (SQLiteException sqle) {
            Log.e("SqliteManager", threadInfo() + sqle.toString());
        } finally {
            mWriteLock.unlock();
        }
        return result;
    }

    /**
     * Returns the number of rows removed, or 0 after a logged SQLiteException. Other exception
     * types pass through once the lock is released.
     */
    protected int delete(String table, String whereClause, String[] whereArgs) {
        int result = 0;
        try {
            mWriteLock.lock();
            result = getDatabase().delete(table, whereClause, whereArgs);
        } catch (SQLiteException se) {
            Log.e("SqliteManager", threadInfo() + se.toString());
        } finally {
            mWriteLock.unlock();
        }
        return result;
    }

    protected int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
        // Returns the affected row count, or 0 after a logged SQLiteException.
        int result = 0;
        mWriteLock.lock();
        try {
            result = getDatabase().update(table, values, whereClause, whereArgs);
        } catch (SQLiteException sqle) {
            Log.e("SqliteManager", threadInfo() + sqle.toString());
        } finally {
            mWriteLock.unlock();
        }
        return result;
    }

    protected Cursor rawQuery(String sql, String[] selectionArgs) {
        Cursor result = null;
        Cursor cs = null;
        try {
            mReadLock.lock();
            cs = getDatabase().rawQuery(sql, selectionArgs);
            // Rows are copied while the read lock is held. The source cursor is closed in finally,
            // so only the copy leaves this method, and it is null after a caught SQLiteException.
            result = makeCursor(cs);
        } catch (SQLiteException sqle) {
            Log.e("SqliteManager", threadInfo() + sqle.toString());
        } finally {
            mReadLock.unlock();
            closeCursor(cs);
        }
        return result;
    }

    /**
     * Every Exception is caught and logged, and the method then returns normally, so callers get
     * no sign of failure.
     */
    protected void exeSql(String sql) {
        try {
            mWriteLock.lock();
            getDatabase().execSQL(sql);
        } catch (Exception e) {
            Log.e("SqliteManager", threadInfo() + e.toString());
        } finally {
            mWriteLock.unlock();
        }
    }

    protected void exeSql(String sql, Object[] objects) {
        try {
            mWriteLock.lock();
            getDatabase().execSQL(sql, objects);
        } catch (Exception e) {
            Log.e("SqliteManager", threadInfo() + e.toString());
        } finally {
            mWriteLock.unlock();
        }
    }

    /**
     * Works like rawQuery but catches any Exception, so invalid arguments also yield null after
     * logging.
     */
    protected Cursor query(boolean distinct, String table, String[] columns, String selection,
                           String[] selectionArgs, String groupBy, String having,
                           String orderBy, String limit) {
        Cursor cursor = null;
        Cursor result = null;
        try {
            mReadLock.lock();
            cursor = getDatabase().query(distinct, table, columns, selection, selectionArgs,
                    groupBy, having, orderBy, limit);
            result = makeCursor(cursor);
        } catch (Exception e) {
            Log.e("SqliteManager", threadInfo() + e.toString());
        } finally {
            mReadLock.unlock();
            closeCursor(cursor);
        }
        return result;
    }

    @SuppressLint("NewApi")
    private Cursor makeCursor(Cursor cs) {
        // 赋值结果
        if (cs == null) {
            // A null source cursor yields null, not an empty SqliteCursor.
            return null;
        }
        String[] columnNames = cs.getColumnNames();
        int columnLength = columnNames.length;
        // The source row count sizes the value array up front, so addRow normally does not need to
        // grow it.
        SqliteCursor cursor = new SqliteCursor(columnNames, cs.getCount());
        // Windowed cursors keep SQLite types: INTEGER is read as long and FLOAT as double, so no
        // value loses range or precision.
        if (cs instanceof AbstractWindowedCursor) {
            while (cs.moveToNext()) {
                Object[] os = new Object[columnLength];
                for (int i = 0; i < columnLength; i++) {
                    // A row holding INTEGER 5, FLOAT 1.5 and NULL is stored as {5L, 1.5d, null}.
                    switch (cs.getType(i)) {
                        case Cursor.FIELD_TYPE_NULL:
                            os[i] = null;
                            break;
                        case Cursor.FIELD_TYPE_INTEGER:
                            os[i] = cs.getLong(i);
                            break;
                        case Cursor.FIELD_TYPE_FLOAT:
                            os[i] = cs.getDouble(i);
                            break;
                        case Cursor.FIELD_TYPE_STRING:
                            os[i] = cs.getString(i);
                            break;
                        case Cursor.FIELD_TYPE_BLOB:
                            os[i] = cs.getBlob(i);
                            break;
                    }
                }
                cursor.addRow(os);
            }
        } else {
            // Here no type information is read, so every value is stored as a String and parsed
            // back by SqliteCursor's numeric getters.
            while (cs.moveToNext()) {
                Object[] objects = new Object[columnLength];
                for (int i = 0; i < columnLength; i++) {
                    objects[i] = cs.getString(i);
                }
                cursor.addRow(objects);
            }
        }
        return cursor;
    }

    /**
     * Prefixes log lines with the calling thread's name so that concurrent callers can be told
     * apart.
     */
    private String threadInfo() {
        StringBuilder sBuilder = new StringBuilder();
        sBuilder.append("<Thread info>").append(Thread.currentThread().getName());
        return sBuilder.toString();
    }

    /**
     * Skips null and already closed cursors, so it can run in finally whether or not the query
     * succeeded.
     */
    private void closeCursor(Cursor cursor) {
        if (cursor != null) {
            if (!cursor.isClosed()) {
                cursor.close();
                cursor = null;
            }
        } else {
            cursor = null;
        }
    }

    /**
     * A mutable holder whose databasePath getInstance overwrites with its absolute form.
     * isDemoMode chooses demo.db when no name is set, and isAndroidVersion makes the helper use
     * the file's stored version.
     */
    public static class SqliteParams {
        public Context context;
        public String databaseName;
        public String databasePath;
        public SqliteDao sqliteDao;
        public boolean isDemoMode = false;
        public boolean isAndroidVersion = false;
    }

    /**
     * An in-memory cursor that stores values in one row-major array, with row r and column c at
     * index r * columnCount + c. For example, with 3 columns, row 2 column 1 is index 7.
     * AbstractCursor tracks the position in mPos.
     */
    public static class SqliteCursor extends AbstractCursor {
        String[] columnNames;
        int columnCount;

        int rowCount = 0;

        Object[] objects;

        public SqliteCursor(String[] columnNames, int initialCapacity) {
            this.columnNames = columnNames;
            this.columnCount = columnNames.length;
            // A count of 0 still reserves room for one row, so the array has a length to double
            // from.
            if (initialCapacity < 1) {
                initialCapacity = 1;
            }

            objects = new Object[columnCount * initialCapacity];
        }

        public Object get(int column) {
            if (column < 0 || column >= columnCount) {
                throw new CursorIndexOutOfBoundsException(
                        "column is out of bounds");
            }
            // A cursor not yet moved (mPos -1) or moved past the last added row throws instead of
            // reading unused slots.
            if (mPos < 0) {
                throw new CursorIndexOutOfBoundsException("before first row!");
            }
            if (mPos >= rowCount) {
                throw new CursorIndexOutOfBoundsException("after last row!");
            }

            return objects[mPos * columnCount + column];
        }

        public void addRow(Object[] columnValues) {
            if (columnValues.length != columnCount) {
                throw new IllegalArgumentException("column is not equals");
            }
            // start uses the count before the increment, so with 3 columns the third row starts at
            // index 6.
            int start = rowCount * columnCount;
            rowCount++;

            ensureCapacity(start + columnCount);
            System.arraycopy(columnValues, 0, objects, start,
                    columnValues.length);
        }

        private void ensureCapacity(int size) {
            if (size > objects.length) {
                Object[] old = objects;

                // For example, with 2 rows of 3 columns the length is 6. Adding a third row needs
                // 9, so the array doubles to 12.
                int newSize = objects.length * 2;
                objects = new Object[newSize];

                System.arraycopy(old, 0, objects, 0, old.length);
            }
        }

        @Override
        public int getCount() {
            return rowCount;
        }

        @Override
        public String[] getColumnNames() {
            return columnNames;
        }

        @Override
        public String getString(int column) {
            Object value = get(column);
            // A NULL value reads as an empty string, so only isNull distinguishes NULL from "".
            return value != null ? value.toString() : "";
        }

        @Override
        public short getShort(int column) {
            Object value = get(column);
            if (value == null) {
                return 0;
            }

            if (value instanceof Number) {
                return ((Number) value).shortValue();
            }

            // Text too large for a short is read as a long and narrowed: "70000" fails parseShort
            // and becomes (short) 70000 = 4464. Non-numeric text throws NumberFormatException from
            // getLong.
            try {
                return Short.parseShort(value.toString());
            } catch (NumberFormatException e) {
                return (short) getLong(column);
            }
        }

        @Override
        public int getInt(int column) {
            Object value = get(column);
            if (value == null) {
                return 0;
            }

            if (value instanceof Number) {
                return ((Number) value).intValue();
            }

            // Uses the same fallback as getShort, so "3000000000" becomes (int) 3000000000L =
            // -1294967296.
            try {
                return Integer.parseInt(value.toString());
            } catch (NumberFormatException e) {
                return (int) getLong(column);
            }
        }

        @Override
        public long getLong(int column) {
            Object value = get(column);
            if (value == null) {
                return 0;
            }

            if (value instanceof Number) {
                return ((Number) value).longValue();
            }

            // Non-numeric text throws NumberFormatException, since there is no wider type to fall
            // back on.
            return Long.parseLong(value.toString());
        }

        @Override
        public float getFloat(int column) {
            Object value = get(column);
            if (value == null) {
                return 0;
            }

            if (value instanceof Number) {
                return ((Number) value).floatValue();
            }

            // Text rejected by parseFloat is handed to getDouble, which parses the same text with
            // Double.parseDouble.
            try {
                return Float.parseFloat(value.toString());
            } catch (NumberFormatException e) {
                return (float) getDouble(column);
            }
        }

        @Override
        public double getDouble(int column) {
            Object value = get(column);
            if (value == null) {
                return 0;
            }

            if (value instanceof Number) {
                return ((Number) value).doubleValue();
            }

            return Double.parseDouble(value.toString());
        }

        /**
         * Any stored value that is not a byte array, such as a String copied from a non-windowed
         * cursor, throws ClassCastException.
         */
        @Override
        public byte[] getBlob(int column) {
            // A SQL NULL gives null; values copied from a BLOB column are byte arrays.
            return (byte[]) get(column);
        }

        @Override
        public boolean isNull(int column) {
            return get(column) == null;
        }

        @Override
        public void close() {
            super.close();
            // After close, the value slots are cleared, so the copied rows, blobs included, are no
            // longer referenced by this cursor.
            Arrays.fill(objects, 0, objects.length, null);
        }

    }
}
