package com.evsatro.evsatro.tool;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * File helpers for Java and Kotlin callers.
 */
public final class FileUtils {
    private FileUtils() {
    }

    /** The whole content of the file, or null when it cannot be read. */
    public static byte[] readBytes(File file) {
        try {
            return Files.readAllBytes(file.toPath());
        } catch (IOException e) {
            return null;
        }
    }
}
