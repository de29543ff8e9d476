package uk.org.galbezo.log4j.appender;

import org.apache.log4j.spi.LoggingEvent;

/**
 * One rule for when the log file is rolled; true when it rolled for this event.
 */
interface FileRollable {

    /**
     * The appender calls this before writing the event, so an event that causes a roll starts the
     * new file.
     */
    boolean roll(LoggingEvent event);
}
