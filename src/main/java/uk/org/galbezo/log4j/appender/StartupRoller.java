package uk.org.galbezo.log4j.appender;

import java.io.File;

import org.apache.log4j.spi.LoggingEvent;

/**
 * Rolls once at start-up, on the first event, so each run of the program begins a new file.
 */
final class StartupRoller extends AbstractRoller {

    private boolean started;

    StartupRoller(final TimeAndSizeRollingAppender appender) {
        super(appender);
    }

    @Override
    public boolean roll(final LoggingEvent event) {
        if (started) {
            return false;
        }
        // Set before the size check, so this roller never acts after the first event, even when
        // that event found the file empty.
        started = true;
        final String fileName = getAppender().getFile();
        // A missing file also has length 0, and then there is nothing to keep.
        if (new File(fileName).length() == 0) {
            return false;
        }
        roll(event.getTimeStamp());
        return true;
    }
}
