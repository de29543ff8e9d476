/*
 * Defines the shared state and the abstract steps of a sync pass: the listener, thread,
 * synchronizer, email index and settings are handed in once through the constructor, and
 * subclasses implement folder listing, folder creation, description reading, file pushing and
 * index updates against them. The cancellation flag lives here so every step can check it.
 */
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
   * accountName is accepted but not stored by this base class.
   */
  public SyncWorker(Synchronizer.SyncStatusListener task, GoogleSyncThread context, Synchronizer synchronizer, EmailsIndex emailsIndex, Settings settings, String accountName) {
    this.task = task;
    this.context = context;
    this.synchronizer = synchronizer;
    
    this.emailsIndex = emailsIndex;
    this.settings = settings;
  }
  
  /**
   * Only this field is final; the others can be reassigned by code in the same package or, for the
   * protected ones, by subclasses.
   */
  final GoogleSyncThread context;
  Synchronizer.SyncStatusListener task;
  Synchronizer synchronizer;
  protected EmailsIndex emailsIndex;
  protected Settings settings;
  
  /**
   * Package-private, so classes in this package can set it; isCancelled only reads it.
   */
  boolean cancelled = false;
  public final boolean isCancelled() {
    return cancelled;
  }
  
  public abstract void pushFile(String filePath) throws Exception;
  
  public abstract String[] listFolders()  throws Exception;
  
  public abstract String[] readDescriptions(EmailIndexEntry[] emailEntries, String headerName) throws Exception;
  public abstract String createFolder(Settings settings, String parentFolder, String folderPath) throws GeneralSecurityException, IOException;
  public abstract void applyFolderChanges() throws Exception;
  public abstract void updateIndex() throws GeneralSecurityException, IOException, SQLException;

  @SuppressWarnings("serial")
  public final class AbortException extends FileNotFoundException {
    public AbortException(String s) {
      super(s);
    }
  } 
}
