/*
 * Reads a whole stream into a UTF-8 string and fails with IOException as soon as the total would
 * pass limitBytes.
 */
package com.welritia.app;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

final class BoundedJson {
    /**
     * The check runs before each write, so exactly limitBytes passes; the message shows the limit
     * in whole KB, 65536 giving "64 KB".
     */
    static String read(InputStream input, int limitBytes) throws IOException {
        if (input == null) throw new IOException("File unavailable");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int read;
        while ((read = input.read(buffer)) != -1) {
            if (bytes.size() + read > limitBytes) {
                throw new IOException("File exceeds " + limitBytes / 1024 + " KB");
            }
            bytes.write(buffer, 0, read);
        }
        return bytes.toString(StandardCharsets.UTF_8.name());
    }
}
