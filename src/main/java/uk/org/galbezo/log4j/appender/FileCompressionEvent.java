/*
 * Logging event that carries a backup file alongside a fixed message, so a file reference can move
 * wherever log4j events go.
 */
package uk.org.galbezo.log4j.appender;

import java.io.File;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;

public final class FileCompressionEvent extends LoggingEvent
{
	private static final long serialVersionUID = 470783057303942640L;
	private final File backupFile;	

	FileCompressionEvent(final File backupFile)    	
    {
        // Uses the root logger, the current time, Level.ALL and a fixed message ending in the
        // platform line separator, with no throwable attached.
        super(
        	Logger.class.getName(),
        	Logger.getRootLogger(),
        	System.currentTimeMillis(),
        	Level.ALL,
        	new StringBuilder("Log4J file compression event")
        	.append(System.getProperty("line.separator"))
        	.toString(),
        	null
        );     
        
        this.backupFile = backupFile; 
    }

	public final File getBackupFile() {		
		
		return backupFile;
	}
}
