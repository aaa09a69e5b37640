/*
 * Keeps only file names that end in ".stacktrace"; the match is case-sensitive.
 */
package com.evsatro.evsatro.tool;

import java.io.File;
import java.io.FilenameFilter;

public final class StacktraceFileFilter implements FilenameFilter {
    public final boolean accept(File dir, String name) {
        return name.endsWith(".stacktrace");
    }
}
