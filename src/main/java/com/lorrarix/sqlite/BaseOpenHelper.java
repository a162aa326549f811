/*
 * Opens one SQLite file through the platform's SQLiteOpenHelper and keeps one helper per absolute
 * file path in a static map, so repeated lookups share it. Creating and upgrading both hand schema
 * work to the SqliteDao's updateGradeDatabase, starting from getDatabaseOldVersion and ending at
 * the target version. getDatabase calls SqliteHelperUtil.prepare when the file is reported
 * missing, then returns a writable database. close removes the helper from the map, so the next
 * getInstance builds a new one.
 */
package com.lorrarix.sqlite;

import android.content.Context;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.lorrarix.sqlite.util.SqliteHelperUtil;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * 主要的OpenHelper
 */
public class BaseOpenHelper extends SQLiteOpenHelper implements SqliteHelper {

	private String mDatabaseFilePath; // 最终文件地址
	private String mDatabasePath; // 目录地址
	private String mDatabaseName; // 文件名
	private SqliteDao mSqliteDao; // 内部执行SQL Dao
	private boolean mIsAndroidVersion;
	private Resources mResources;

	/**
	 * Keyed by new File(databasePath, databaseName).getAbsolutePath(), the same string that close
	 * removes.
	 */
	private static Map<String, BaseOpenHelper> HELPER_MAP = Collections.synchronizedMap(new HashMap<String, BaseOpenHelper>());

	/**
	 * 获取单例。。。
	 * 
	 * @param context
	 *            传入的 Android 上下文 用于取数据库的默认地址
	 * @param databaseName
	 *            数据库文件名
	 * @param databasePath
	 *            数据库文件地址
	 * @return 单例对象
	 */
	protected static BaseOpenHelper getInstance(Context context, String databaseName, String databasePath, SqliteDao sqliteDao, boolean isAndroidVersion) {
		String dbFile = new File(databasePath, databaseName).getAbsolutePath();
		BaseOpenHelper boh = HELPER_MAP.get(dbFile);
		if (boh == null) {
			boh = new BaseOpenHelper(context, databaseName, databasePath, sqliteDao, isAndroidVersion);
			HELPER_MAP.put(dbFile, boh);
		}
		return boh;
	}

	/**
	 * 私有构造，通过getInstance获取
	 * 
	 * @param context
	 *            传入的 Android 上下文 用于取数据库的默认地址
	 * @param databaseName
	 *            数据库文件名
	 * @param databasePath
	 *            数据库文件地址
	 * @param sqliteDao
	 *            执行的数据库操作
	 */
	private BaseOpenHelper(Context context, String databaseName, String databasePath, SqliteDao sqliteDao, boolean isAndroidVersion) {
		// The absolute file path is passed as the name, and the DAO's last version is the target;
		// SQLiteOpenHelper rejects versions below 1.
		super(context, new File(databasePath, databaseName).getAbsolutePath(), null, sqliteDao.getLastDatabaseVersion());
		this.mDatabasePath = databasePath;
		this.mDatabaseName = databaseName;
		this.mDatabaseFilePath = new File(databasePath, databaseName).getAbsolutePath();
		this.mSqliteDao = sqliteDao;
		this.mResources = context.getResources();
		this.mIsAndroidVersion = isAndroidVersion;
	}

	/**
	 * With isAndroidVersion false every run starts from 0, so updateGradeDatabase always gets the
	 * full range, e.g. 0 to 3 when the last version is 3.
	 */
	int getDatabaseOldVersion(SQLiteDatabase sqliteDatabase) {
		// 非Android版本总是从版本0开始升级
		return mIsAndroidVersion ? sqliteDatabase.getVersion() : 0;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// SQLiteOpenHelper calls onCreate only for a file whose stored version is 0, so in both
		// modes the whole chain runs from 0.
		int oldVersion = getDatabaseOldVersion(db);
		mSqliteDao.debug(getClass().getSimpleName(), "正在执行数据库升级，当前数据库版本为：" + oldVersion + "," + "现在将升级到：" + mSqliteDao.getLastDatabaseVersion());
		mSqliteDao.updateGradeDatabase(db, oldVersion, mSqliteDao.getLastDatabaseVersion());
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// 以数据库实际版本为准纠正oldVersion
		// The version stored in the file wins over the one passed in; with isAndroidVersion false
		// this is always 0.
		oldVersion = getDatabaseOldVersion(db);
		mSqliteDao.debug(getClass().getSimpleName(), "正在执行数据库升级，当前数据库版本为：" + oldVersion + "," + "现在将升级到：" + mSqliteDao.getLastDatabaseVersion());
		mSqliteDao.updateGradeDatabase(db, oldVersion, newVersion);
	}

	@Override
	public SQLiteDatabase getDatabase() {
		// Any open connection is closed before prepare runs. getWritableDatabase then fires
		// onCreate or onUpgrade if the stored version differs.
		if (!SqliteHelperUtil.isExistFile(mDatabasePath, mDatabaseFilePath)) {
			// 关闭已经打开的。
			super.close();
			SqliteHelperUtil.prepare(mDatabasePath, mDatabaseFilePath, mResources, mDatabaseName);
			mSqliteDao.debug(getClass().getSimpleName(), "Open asset database success");
		}
		return getWritableDatabase();
	}

	@Override
	public synchronized void close() {
		super.close();
		// Without this removal, getInstance would keep returning this closed helper for the path.
		HELPER_MAP.remove(mDatabaseFilePath);
	}

}
