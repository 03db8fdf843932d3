package com.welritia.app;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Storage form of the project_json column of builder_projects and builder_checkpoints: the JSON
 * text is gzip-compressed and Base64-encoded behind a "gz1:" prefix, so large projects stay small
 * rows. Rows written before the encoding hold plain JSON, which decode returns unchanged.
 */
final class BuilderStorage {
    private static final String PREFIX = "gz1:";

    static String encode(String json) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (OutputStream zip = new GZIPOutputStream(bytes)) {
            zip.write(json.getBytes(StandardCharsets.UTF_8));
        } catch (IOException error) {
            throw new IllegalStateException(error);
        }
        return PREFIX + Base64.getEncoder().encodeToString(bytes.toByteArray());
    }

    /**
     * Plain JSON starts with "{", never with the prefix, so older rows pass through.
     */
    static String decode(String stored) {
        if (!stored.startsWith(PREFIX)) return stored;
        byte[] packed = Base64.getDecoder().decode(stored.substring(PREFIX.length()));
        try (InputStream zip = new GZIPInputStream(new ByteArrayInputStream(packed))) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int count; (count = zip.read(buffer)) != -1; ) out.write(buffer, 0, count);
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException error) {
            throw new IllegalStateException("Stored Fixture Builder project is damaged", error);
        }
    }
}
