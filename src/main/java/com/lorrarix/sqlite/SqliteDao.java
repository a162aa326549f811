package com.lorrarix.sqlite;

import android.database.sqlite.SQLiteDatabase;

/**
 * 这里定义了数据库的操作行为 通过 SQLiteDatabase 来执行操作 SQL语句，可以通过此方法来实现基本的在线数据库的升级能力
 */
public interface SqliteDao {
    /**
     * 此方法控制了在线数据库的升级的需要做的
     *
     * @param db         当前的数据库
     * @param nowVersion 数据库当前版本
     * @param last       数据库最终升级版本
     */
    void updateGradeDatabase(SQLiteDatabase db, int nowVersion, int last);

    /**
     * 通过此方法来告知SqliteOpenHelper 数据库的最新版本号
     *
     * @return 最新的版本号
     */
    int getLastDatabaseVersion();

    /**
     * debug 调试
     *
     * @param type 类型 此处一般为 类名称
     * @param msg  内容 字符串，打印log
     */
    void debug(String type, String msg);
}
