package com.evsatro.evsatro.tool;

import com.evsatro.cloudikelog.LogUnit;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Matches what the logs folder holds for a feedback: the session log files and the ".zip"
 * archives packed from them.
 */
public final class LogFileFilter implements FilenameFilter {
    public final boolean accept(File file, String str) {
        return str.endsWith(LogUnit.STR_LOG_FILE_EXT) || str.endsWith(".zip");
    }
}
