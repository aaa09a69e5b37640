package com.evsatro.evsatro.tool;

import com.evsatro.cloudikelog.LogUnit;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Matches what the logs folder holds for a feedback: the session log files and the ".zip"
 * archives packed from them.
 */
public final class LogFileFilter implements FilenameFilter {
    public final boolean accept(File dir, String name) {
        return name.endsWith(LogUnit.STR_LOG_FILE_EXT) || name.endsWith(".zip");
    }
}
