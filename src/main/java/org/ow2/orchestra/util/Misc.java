package org.ow2.orchestra.util;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Id generation and file helpers.
 */
public final class Misc {

    private static final AtomicLong COUNTER = new AtomicLong();

    private Misc() {
    }

    /**
     * Returns an id that no other call returns; it is an XML NCName when the prefix starts one.
     */
    public static String getUniqueId(String prefix) {
        return prefix + UUID.randomUUID();
    }

    /**
     * Returns a short name unique in this JVM, such as "ns12".
     */
    public static String getHumanReadableId(String prefix) {
        return prefix + COUNTER.incrementAndGet();
    }

    /**
     * Writes the text to the file in UTF-8, replacing its content.
     */
    public static void write(String text, File file) throws IOException {
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }
}
