/*
 * Log4j appender that places a log file with a relative name inside the application data directory
 * and leaves absolute paths unchanged.
 */
package Utils;

import Syncronization.Settings.Settings;

import java.io.File;

import org.apache.log4j.Logger;

import uk.org.galbezo.log4j.appender.TimeAndSizeRollingAppender;

public class AweSyncRollingFileAppender extends TimeAndSizeRollingAppender {
  
  private static Logger logger = Logger.getLogger("mainlogger");

  @Override
  public void setFile(String file) {
    try {
      // A relative "app.log" becomes dataDir/app.log; if getDataDir throws, the name is passed on
      // unchanged after a warning.
      super.setFile(new File(file).isAbsolute() ? file : new File(Settings.getDataDir(), file).getAbsolutePath());
    } catch (Exception e) {
      logger.warn(CommonUtils.getErrorMessage(e), e);
      super.setFile(file);
    }
  }

  @Override
  public void setMaxFileSize(String value) {
    super.setMaxFileSize(value);
  }

  public static void main(String[] args) {
  }
}
