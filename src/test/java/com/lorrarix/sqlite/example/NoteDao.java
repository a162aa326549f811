/*
 * Serves both as the app's data access object for the note table and as the schema callback the
 * manager calls on upgrade. add, rename and remove build ContentValues and pass them to the base
 * insert, update and delete; delete receives values, so a note is marked rather than removed. rows
 * reads the table back through queryList with an inline cursor callback. The upgrade only creates
 * the table if it is missing, so it produces the same schema whatever version range it is given.
 */
package com.lorrarix.sqlite.example;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.lorrarix.sqlite.AbstractBaseDao;
import com.lorrarix.sqlite.SqliteDao;
import com.lorrarix.sqlite.SqliteManager;

import java.util.ArrayList;
import java.util.List;

/**
 * 示例应用的DAO：读写 note 表，并负责它的建表与升级
 */
public class NoteDao extends AbstractBaseDao implements SqliteDao {

    public NoteDao(SqliteManager.SqliteParams params) {
        super(params);
    }

    /**
     * 新增一条笔记
     *
     * @return 行号
     */
    public long add(String title) {
        ContentValues values = new ContentValues();
        values.put("title", title);
        // Returns the new row id, or -1 when the database could not be opened.
        return insert("note", null, values);
    }

    /**
     * 修改笔记标题
     *
     * @return 修改的行数
     */
    public int rename(long id, String title) {
        ContentValues values = new ContentValues();
        values.put("title", title);
        return update("note", values, "_id = ?", new String[]{String.valueOf(id)});
    }

    /**
     * 将笔记标记为删除
     *
     * @return 标记的行数
     */
    public int remove(long id) {
        ContentValues values = new ContentValues();
        values.put("deleted", 1);
        // The values mark the row as deleted; the return value is how many rows were marked.
        return delete("note", values, "_id = ?", new String[]{String.valueOf(id)});
    }

    /**
     * 读取全部笔记，每行为 "编号 标题"，已删除的带 "(deleted)"
     */
    @SuppressWarnings("unchecked")
    public List<String> rows() {
        // queryList returns null when the query or callback fails, so the result can be null
        // rather than an empty list.
        return (List<String>) queryList("select _id, title, deleted from note order by _id", null, new CursorToObjects() {
            @Override
            public Object extractObject(Cursor cs) {
                List<String> rows = new ArrayList<String>();
                // The cursor starts before the first row, so moveToNext also reads the first row.
                while (cs.moveToNext()) {
                    // deleted is stored as an integer, and only 1 adds the "(deleted)" suffix.
                    rows.add(cs.getLong(0) + " " + cs.getString(1) + (cs.getInt(2) == 1 ? " (deleted)" : ""));
                }
                return rows;
            }
        });
    }

    @Override
    public void updateGradeDatabase(SQLiteDatabase db, int nowVersion, int last) {
        // "if not exists" lets this run again on a file that already has the table, as happens
        // when an upgrade restarts from version 0.
        db.execSQL("create table if not exists note (_id integer primary key, title text, deleted integer not null default 0)");
    }

    @Override
    public int getLastDatabaseVersion() {
        return 1;
    }

    @Override
    public void debug(String type, String msg) {
        Log.d(type, msg);
    }
}
