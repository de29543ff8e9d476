package uk.org.galbezo.log4j.appender;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.log4j.spi.LoggingEvent;

/**
 * Rolls when an event falls in another period of the date pattern than the previous event.
 */
final class TimeBasedRoller extends AbstractRoller {

    private String period;

    TimeBasedRoller(final TimeAndSizeRollingAppender appender) {
        super(appender);
    }

    @Override
    public boolean roll(final LoggingEvent event) {
        // Formatted in the default time zone, so with "yyyy-MM-dd" the period changes at local
        // midnight.
        final String current = new SimpleDateFormat(getProperties().getDatePattern()).format(new Date(event.getTimeStamp()));
        // The first event seen only records its period and never rolls.
        final boolean rolls = period != null && !period.equals(current);
        period = current;
        if (rolls) {
            roll(event.getTimeStamp());
        }
        return rolls;
    }
}
