/*
 * Copies a database file bundled in the app assets into a target folder, and reports whether that
 * copy is already present. prepare turns a folder that can't be made, or a failed copy, into an
 * SQLiteException.
 */
package com.lorrarix.sqlite.util;

import android.content.res.Resources;
import android.database.sqlite.SQLiteException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class SqliteHelperUtil {

    public static boolean isExistFile(String databaseFolderPath,
                                      String databaseFilePathAndName) {
        File dir = new File(databaseFolderPath);
        // The folder is checked first, so a missing folder returns false without looking at the
        // file path.
        if (!dir.exists()) {
            return false;
        } else {
            File file = new File(databaseFilePathAndName);
            return file.exists();
        }
    }

    /**
     * 操作数据库准备
     */
    public static void prepare(String databaseFolderPath,
                               String databaseFilePathAndName, Resources resources,
                               String databaseFileNameInAssetsDir) throws SQLiteException {
        File dir = new File(databaseFolderPath);
        int tryCount = 0;
        // mkdirs is tried at most three times and stops once the folder exists; success on the
        // second try leaves tryCount at 2.
        while (!dir.exists() && tryCount < 3) {
            dir.mkdirs();
            tryCount++;
        }
        if (!dir.exists()) {
            throw new SQLiteException("创建数据库目录失败，请重试！");
        }
        InputStream inputStream = null;
        FileOutputStream fileOutputStream = null;
        try {
            inputStream = resources.getAssets().open(
                    databaseFileNameInAssetsDir);
            // Opening this stream empties any file already at the path, so calling prepare again
            // overwrites the earlier copy.
            fileOutputStream = new FileOutputStream(databaseFilePathAndName);
            IOUtil.copyLarge(inputStream, fileOutputStream);
        } catch (IOException e) {
            // A partly written file would pass isExistFile later, so it is removed.
            if (fileOutputStream != null) {
                new File(databaseFilePathAndName).delete();
            }
            throw new SQLiteException("系统异常，请退出后重试！");
        } finally {
            // Either stream may still be null if the failure came before it was opened.
            if (inputStream != null) {
                IOUtil.close(inputStream);
            }
            if (fileOutputStream != null) {
                IOUtil.close(fileOutputStream);
            }
        }

    }

}
