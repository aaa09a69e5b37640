package com.evsatro.evsatro.tool;

import com.evsatro.cloudikelog.LogUnit;
import java.io.File;
import java.io.FilenameFilter;

/**
 * Matches the session log files that the logger writes, by their suffix only.
 */
public final class LogFileFilter implements FilenameFilter {
    public final boolean accept(File file, String str) {
        return str.endsWith(LogUnit.STR_LOG_FILE_EXT);
    }
}
