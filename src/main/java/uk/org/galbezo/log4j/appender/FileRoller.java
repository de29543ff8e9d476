/*
 * Performs a roll: the current file is moved aside under a time-stamped name and the appender
 * reopens the original name.
 */
package uk.org.galbezo.log4j.appender;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.log4j.helpers.LogLog;

/**
 * Closes the current log file, renames it after the time of the roll, and opens a new one.
 */
final class FileRoller {

    private final TimeAndSizeRollingAppender appender;

    FileRoller(final TimeAndSizeRollingAppender appender) {
        this.appender = appender;
    }

    void roll(final long timeStamp) {
        final String fileName = appender.getFile();
        // Closed first so that the file being moved is complete and no longer written to.
        appender.closeFile();
        final File file = new File(fileName);
        final String suffix = new SimpleDateFormat("yyyy-MM-dd-HHmmss").format(new Date(timeStamp));
        File backup = new File(fileName + "." + suffix);
        // A taken name, for example from two rolls in the same second, gets -1, -2 and so on until
        // a free name is found.
        for (int i = 1; backup.exists(); i++) {
            backup = new File(fileName + "." + suffix + "-" + i);
        }
        if (file.exists() && !file.renameTo(backup)) {
            LogLog.warn("Can't rename " + file + " to " + backup);
        }
        appender.reopen(fileName);
    }
}
