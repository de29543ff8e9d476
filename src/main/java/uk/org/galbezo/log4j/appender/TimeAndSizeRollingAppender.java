package uk.org.galbezo.log4j.appender;

import java.io.IOException;

import org.apache.log4j.FileAppender;
import org.apache.log4j.helpers.LogLog;
import org.apache.log4j.helpers.OptionConverter;
import org.apache.log4j.spi.LoggingEvent;

/**
 * A file appender that starts a new file at start-up, when the period of its date pattern changes,
 * and when the file reaches its maximum size. Rolled files keep the name with a time suffix.
 */
public class TimeAndSizeRollingAppender extends FileAppender {

    private final AppenderRollingProperties properties = new AppenderRollingProperties();

    private final FileRoller fileRoller = new FileRoller(this);

    private FileRollable roller;

    public void setMaxFileSize(final String value) {
        properties.setMaxFileSize(OptionConverter.toFileSize(value, properties.getMaxFileSize() + 1));
    }

    public void setDatePattern(final String value) {
        properties.setDatePattern(value);
    }

    AppenderRollingProperties getProperties() {
        return properties;
    }

    FileRoller getFileRoller() {
        return fileRoller;
    }

    @Override
    public void activateOptions() {
        super.activateOptions();
        // Built after super.activateOptions has opened the file. subAppend needs it to be set.
        roller = new CompositeRoller(this);
    }

    @Override
    protected void subAppend(final LoggingEvent event) {
        // Rolling comes before writing, so the event goes into the new file.
        roller.roll(event);
        super.subAppend(event);
    }

    @Override
    protected void closeFile() {
        // FileRoller, in this package, can call closeFile only through this override. The
        // protected method of FileAppender is otherwise reachable only from subclasses.
        super.closeFile();
    }

    /**
     * Opens a new, empty file under the same name after a roll.
     */
    void reopen(final String fileName) {
        try {
            // Append off starts the file empty. The configured buffering is kept.
            setFile(fileName, false, bufferedIO, bufferSize);
        } catch (IOException e) {
            // Only logged, so the logging call that rolled does not fail.
            LogLog.error("Can't open log file " + fileName, e);
        }
    }
}
