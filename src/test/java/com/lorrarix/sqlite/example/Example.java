/*
 * A runnable demo under Robolectric: it opens default.db with no path or name set, adds two notes,
 * renames one, soft-deletes the other and prints every row.
 */
package com.lorrarix.sqlite.example;

import com.lorrarix.sqlite.SqliteManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * 示例应用：在 Robolectric 中运行，打开默认数据库 default.db（从 assets 复制），
 * 写入两条笔记，修改一条，标记删除一条，再打印读回的全部行
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void run() {
        SqliteManager.SqliteParams params = new SqliteManager.SqliteParams();
        params.context = RuntimeEnvironment.getApplication();
        NoteDao dao = new NoteDao(params);
        // The dao must be registered before its first call, because the manager is created from
        // these params.
        params.sqliteDao = dao;

        // Each returned id is fed straight into rename and remove.
        long milk = dao.add("Buy milk");
        long call = dao.add("Call Alice");
        dao.rename(milk, "Buy oat milk");
        dao.remove(call);
        for (String row : dao.rows()) {
            System.out.println(row);
        }
    }
}
