package com.lorrarix.sqlite;

import android.database.sqlite.SQLiteDatabase;

/**
 * 数据库帮助类接口
 */
public interface SqliteHelper {
    /**
     * 获取单例对象 此操作内部自动管理
     * @return 数据库对象
     */
    SQLiteDatabase getDatabase();

    /**
     * 关闭单例对象
     */
    void close();
}
