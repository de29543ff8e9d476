/*
 * The size rule, checked on each event against the file's length on disk.
 */
package uk.org.galbezo.log4j.appender;

import java.io.File;

import org.apache.log4j.spi.LoggingEvent;

/**
 * Rolls when the log file has reached the maximum size.
 */
final class SizeBasedRoller extends AbstractRoller {

    SizeBasedRoller(final TimeAndSizeRollingAppender appender) {
        super(appender);
    }

    @Override
    public boolean roll(final LoggingEvent event) {
        final String fileName = getAppender().getFile();
        // File.length gives 0 for a missing file. With the default limit of 10 MiB, a file of
        // 10485760 bytes or more rolls.
        if (new File(fileName).length() < getProperties().getMaxFileSize()) {
            return false;
        }
        roll(event.getTimeStamp());
        return true;
    }
}
