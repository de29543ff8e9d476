/*
 * Combines the startup, time-based and size-based roll checks behind one FileRollable and asks
 * each of them in turn on every logging event.
 */
package uk.org.galbezo.log4j.appender;

import org.apache.log4j.spi.LoggingEvent;

final class CompositeRoller implements FileRollable {


    private final FileRollable[] fileRollables;
    
    private final TimeAndSizeRollingAppender appender;

    CompositeRoller(final TimeAndSizeRollingAppender appender) {

        this.appender = appender;
        
        // Order matters here: startup is asked first, then time, then size.
        this.fileRollables = new FileRollable[] {
            new StartupRoller(appender),
            new TimeBasedRoller(appender),
            new SizeBasedRoller(appender)
        };
    }

    @Override
	public final boolean roll(final LoggingEvent event) {
        // Returns true as soon as one check reports a roll, so the later checks are not asked for
        // that event; false only if none rolled.
        for (int i = 0; i < fileRollables.length; i++) {
            if (fileRollables[i].roll(event)) {
                return true;
            }
        }
        return false;
    }

	public final TimeAndSizeRollingAppender getAppender() {		
		
		return appender;
	}
}
