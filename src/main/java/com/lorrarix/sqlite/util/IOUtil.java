/*
 * Stream helpers: copyLarge pumps every byte from an input stream to an output stream through one
 * reused 8 KB buffer until end of stream, and close shuts a Closeable while swallowing any
 * IOException it throws.
 */
package com.lorrarix.sqlite.util;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class IOUtil {

    private static final int BUFFER_SIZE = 8192;

    /**
     * 将输入流全部复制到输出流，适用于大文件
     */
    public static void copyLarge(InputStream input, OutputStream output) throws IOException {
        byte[] buffer = new byte[BUFFER_SIZE];
        int n;
        // read returns -1 only at end of stream; writing just the first n bytes keeps leftover
        // bytes from an earlier, longer read out of the output.
        while ((n = input.read(buffer)) != -1) {
            output.write(buffer, 0, n);
        }
    }

    /**
     * 关闭流，忽略关闭时的异常
     */
    public static void close(Closeable closeable) {
        try {
            closeable.close();
        } catch (IOException e) {
        }
    }

}
