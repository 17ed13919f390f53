/*
 * Drains an InputStream into memory in 8 KB reads and decodes all of its bytes as UTF-8 text.
 */
package com.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class ConvertToString {

    /** Reads the whole stream as UTF-8 text and closes it. */
    public static String convertDate(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        try {
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
        } finally {
            // Closing in finally means the stream is closed even when a read throws, so the caller
            // must not use it afterwards.
            in.close();
        }
        return out.toString("UTF-8");
    }
}
