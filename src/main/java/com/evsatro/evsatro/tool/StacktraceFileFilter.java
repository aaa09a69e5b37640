package com.evsatro.evsatro.tool;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Matches crash report files by their ".stacktrace" suffix only.
 */
public final class StacktraceFileFilter implements FilenameFilter {
    public final boolean accept(File file, String str) {
        return str.endsWith(".stacktrace");
    }
}
