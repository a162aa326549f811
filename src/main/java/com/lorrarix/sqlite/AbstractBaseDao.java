package com.lorrarix.sqlite;

import android.content.ContentValues;
import android.database.Cursor;

/**
 * 封装了的SQLiteDao
 *
 */
public abstract class AbstractBaseDao {

	protected SqliteManager.SqliteParams mSqliteParams;

	/**
	 * 构造函数
	 */
	public AbstractBaseDao(SqliteManager.SqliteParams params) {
		mSqliteParams = params;
	}

	/**
	 * 提供对SQLiteDatabase的insert的封装
	 * 
	 * @param table
	 * @param nullColumnHack
	 * @param value
	 * @return
	 */
	protected long insert(String table, String nullColumnHack, ContentValues value) {
		return SqliteManager.getInstance(mSqliteParams).insert(table, nullColumnHack, value);
	}

	/**
	 * 删除操作的封装，内部通过SQLiteDatabase的update执行
	 * 
	 * @param table
	 * @param values
	 * @param whereClause
	 * @param whereArgs
	 * @return
	 */
	protected int delete(String table, ContentValues values, String whereClause, String[] whereArgs) {
		// This routes to update, not delete: the call changes the rows matching whereClause to
		// values and returns how many changed, so callers mark rows rather than remove them.
		return SqliteManager.getInstance(mSqliteParams).update(table, values, whereClause, whereArgs);
	}

	/**
	 * 提供对SQLiteDatabase的update的封装
	 * 
	 * @param table
	 * @param values
	 * @param whereClause
	 * @param whereArgs
	 * @return 封装了的update 简单方便而且提供了多线程安全的调用方式
	 */
	protected int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
		return SqliteManager.getInstance(mSqliteParams).update(table, values, whereClause, whereArgs);
	}

	/**
	 * 提供对SQLiteDatabase的rawQuery的封装
	 * 
	 * @param sql
	 * @param selectionArgs
	 * @return
	 */
	protected Cursor rawQuery(String sql, String[] selectionArgs) {
		return SqliteManager.getInstance(mSqliteParams).rawQuery(sql, selectionArgs);
	}

	/**
	 * 对SQLiteDatabase的execSQL 进行了封装 主要提供create ... 等 modify sql语句
	 * 
	 * @param sql
	 *            执行的语句
	 */
	protected void exeSql(String sql) {
		SqliteManager.getInstance(mSqliteParams).exeSql(sql);
	}

	/**
	 * 对SQLiteDatabase的execSQL(sql, args) 进行了封装 主要提供create ... 等 modify
	 * sql带参数的sql语句
	 * 
	 * @param sql
	 *            执行的语句
	 * @param objects
	 *            执行的语句参数
	 */
	protected void exeSql(String sql, Object[] objects) {
		SqliteManager.getInstance(mSqliteParams).exeSql(sql, objects);
	}

	/**
	 * 提供了对SQLiteDatabase rawQuery 的进一步封装，对返回的cursor 通过CursorToObjects
	 * ctoCallBack 方式 进行回调处理
	 * 
	 * @param sql
	 *            执行的sql语句
	 * @param selectionArgs
	 *            执行的sql语句参数
	 * @param ctoCallBack
	 *            对返回的cursor ，自定义处理的CursorToObjects 回调类
	 * @return 返回的结果Object
	 */
	protected Object queryList(String sql, String[] selectionArgs, CursorToObjects ctoCallBack) {
		// Any exception from the query or from the callback is swallowed, so a null result means
		// either the callback returned null or the work failed.
		Cursor cs = null;
		Object result = null;
		try {
			cs = rawQuery(sql, selectionArgs);
			result = ctoCallBack.extractObject(cs);
		} catch (Exception e) {
		} finally {
			// The cursor from rawQuery is a detached in-memory copy; closing it here just clears
			// its stored values, so the callback must not keep the cursor.
			closeCursor(cs);
		}
		return result;
	}

	/**
	 * 关闭cursor
	 * 
	 * @param cursor
	 *            待关闭的
	 */
	protected void closeCursor(Cursor cursor) {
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
	 * 
	 * 对Cursor处理回调函数
	 * 
	 */
	public interface CursorToObjects {
		/**
		 * 对Cursor 进行处理返回对象，此函数不允许为null 可以返回为null
		 * 
		 * @param cs
		 *            通过abstractSqliteDao 获取的cursor
		 * @return 构建 的结果，可以为NULL
		 */
		public Object extractObject(final Cursor cs);
	}
}
