/*
 * Base for the individual roll checks: it reads the appender's properties and file roller once, at
 * construction. Subclasses then start a roll for a given timestamp through that shared file
 * roller, and still implement the event check themselves.
 */
package uk.org.galbezo.log4j.appender;

abstract class AbstractRoller implements FileRollable {

    private final TimeAndSizeRollingAppender appender;

    private final AppenderRollingProperties properties;

    private final FileRoller fileRoller;

    AbstractRoller(final TimeAndSizeRollingAppender appender) {

        this.appender = appender;
        // Requires a fully configured appender, since both values are read here and never
        // refreshed.
        this.properties = appender.getProperties();
        this.fileRoller = appender.getFileRoller();
    }

    final TimeAndSizeRollingAppender getAppender() {
    	
        return appender;
    }

    final AppenderRollingProperties getProperties() {
        return properties;
    }

    final void roll(final long timeStamp) {
    	
        fileRoller.roll(timeStamp);
    }
}
