package Syncronization.Sync;

import Syncronization.GoogleSyncThread;
import Syncronization.Settings.Settings;
import Syncronization.Synchronizer;

import Xml.Index.EmailIndexEntry;
import Xml.Index.EmailsIndex;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.sql.SQLException;

/**
 * Base class for one sync pass. Subclasses implement the list, sync, folder and index steps, and
 * check isCancelled to stop early.
 */
public abstract class SyncWorker {
  
  /**
   * googleCalendarName is accepted but not stored by this base class.
   */
  public SyncWorker(Synchronizer.SyncStatusListener callback, GoogleSyncThread context, Synchronizer synchronizer, EmailsIndex emailsIndex, Settings settings, String googleCalendarName) {
    this.callback = callback;
    this.context = context;
    this.synchronizer = synchronizer;
    
    this.emailsIndex = emailsIndex;
    this.settings = settings;
  }
  
  final GoogleSyncThread context;
  Synchronizer.SyncStatusListener callback;
  Synchronizer synchronizer;
  protected EmailsIndex emailsIndex;
  protected Settings settings;
  
  /**
   * Package-private so classes in this package can set it. Subclasses outside the package only
   * read it through isCancelled.
   */
  boolean cancelled = false;
  public final boolean isCancelled() {
    return cancelled;
  }
  
  public abstract void init(String p) throws Exception;
  
  public abstract String[] listFolders()  throws Exception;
  
  public abstract String[] readDescriptions(EmailIndexEntry[] emailEntries, String startFromUnread) throws Exception;
  public abstract String createFolder(Settings _settings, String unid, String content) throws GeneralSecurityException, IOException;
  public abstract void finish() throws Exception;
  public abstract void updateIndex() throws GeneralSecurityException, IOException, SQLException;

  @SuppressWarnings("serial")
  public final class AbortException extends FileNotFoundException {
    public AbortException(String s) {
      super(s);
    }
  } 
}
