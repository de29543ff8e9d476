/*
 * Static helpers for the IBM Notes API, built around one shared Session plus caches for a DXL
 * exporter, open databases by server and path, and message reference IDs, all held in static
 * fields shared by every caller. openSessionWithRetry initializes the Notes thread, creates the
 * session and records the user's names in the settings; closeSession recycles the exporter and
 * session. Most other helpers take a Session, Database or Document and read dates, text items,
 * names or mail settings from it, returning empty or null values in place of some errors. DXL
 * helpers export a document to the backup directory or import a file into the configured database.
 */
package Utils;

import Syncronization.Settings.Settings;

import Utils.activation.ActivationManager;

import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

import javax.swing.JOptionPane;

import lotus.domino.Database;
import lotus.domino.DateTime;
import lotus.domino.Document;
import lotus.domino.DocumentCollection;
import lotus.domino.DxlExporter;
import lotus.domino.DxlImporter;
import lotus.domino.Item;
import lotus.domino.Name;
import lotus.domino.NotesException;
import lotus.domino.NotesFactory;
import lotus.domino.NotesThread;
import lotus.domino.Session;
import lotus.domino.Stream;

import org.apache.log4j.Logger;

public final class LotusHelper {

  private static Logger log = Logger.getLogger("mainlogger");

  /**
   * Replaced by openSessionWithRetry and cleared by closeSession; getVersion reads it.
   */
  private static Session session = null;

  public static enum LotusNameType {
    Common, Abbreviated, Canonical
  };

  private static DxlExporter dxlExporter = null;

  /**
   * Built once from whichever session is passed on the first call; later calls return the cached
   * exporter whatever session they pass, until recycleExporter clears it.
   */
  public static DxlExporter getDxlExporter(Session session) throws NotesException, InterruptedException {
    if (dxlExporter == null) {
      dxlExporter = session.createDxlExporter();
      dxlExporter.setConvertNotesBitmapsToGIF(true);
      dxlExporter.setForceNoteFormat(false);
      dxlExporter.setOutputDOCTYPE(false);
    }
    return dxlExporter;
  }
  
  /** 
   * Recycles the cached DXL exporter.
   */
  public static void cleanup() {
    recycleExporter();
  }

  private static void recycleExporter() {
    try {
      if (dxlExporter != null)
        dxlExporter.recycle();
    } catch (Exception e) {
      // nothing could do here
    } finally {
      // Cleared in finally so the next getDxlExporter builds a new exporter even if recycle threw.
      dxlExporter = null;
    }
  }

  public static Session openSession(String password, Settings settings) throws NotesException {
    return openSessionWithRetry(password, settings, true);
  }

  /**
   * When both settings and password are missing, a fresh Settings supplies the password. The
   * session is created with full access and replaces the shared one, then the user's abbreviated
   * and canonical names are compared with and written into settings.
   */
  public static Session openSessionWithRetry(String password, Settings settings, boolean autoRetryIfLocked) throws NotesException {

    long SLEEP_MILLIS = 1000 * 1;
    int MAX_RETRIES = 3;

    if (session != null)
      session.isValid();

    int retryCount = 1;
    
    if (settings == null && CommonUtils.isNullOrEmpty(password))
    {
      try
      {
        settings = new Settings();
        password = settings.getLotusPassword();
      } catch (Exception e)
      {
        // A failure here is only logged and the method goes on with the values it has.
        log.error(e);
      }
    }
    
    // thread init is retried only for error 41728, other errors are thrown
    while (true) {
      try {
        NotesThread.sinitThread();
      } catch (Exception e) {
        log.error(CommonUtils.getErrorMessage(e), e);
        
        // After the third failed attempt the process exits. Before that, only messages containing
        // "41728" wait one second and retry, and any other error is rethrown as code 5000.
        if (retryCount++ >= MAX_RETRIES) {
          // can't open session!
          // warn user
          JOptionPane.showMessageDialog(null, "Can't open IBM Notes session, please click OK and restart this application.", "Warning", JOptionPane.WARNING_MESSAGE, null);
          System.exit(0);

          // only restart may help to resolve it.
        } else if (CommonUtils.getErrorMessage(e).indexOf("41728") >= 0)
          ;
        else
          throw new NotesException(5000, CommonUtils.getErrorMessage(e));

        try {
          // An interrupt during the wait is swallowed and the loop retries.
          Thread.sleep(SLEEP_MILLIS);
        } catch (InterruptedException ee) {
        }
        continue;
      }

      // An empty password is passed as null.
      session = NotesFactory.createSessionWithFullAccess(CommonUtils.isNullOrEmpty(password) ? null : password);

      break;
    }
    
    Name name = null;
    try {
      name = session.createName(session.getUserName());
      // When either stored name differs from the session user's, activation is reverified and
      // settings saved; a save failure is only logged.
      if ((name.getAbbreviated().compareTo(settings.getLotusUserAbbr()) != 0) || (name.getCanonical().compareTo(settings.getLotusUserCanon()) != 0))
      {        
        ActivationManager.verifyQuietly(settings);

        try
        {
          settings.save();
        } catch (IOException e)
        {
          log.warn(CommonUtils.getErrorMessage(e), e);
        }
      }

      // Written on every call, whether or not the names changed.
      settings.setLotusUserAbbr(name.getAbbreviated());
      settings.setLotusUserCanon(name.getCanonical());

    } finally {
      // The Name is recycled even if a lookup or comparison above threw.
      if (name != null)
        name.recycle();
    }

    return session;

  }

  /**
   * Recycles the exporter in every case; the Notes thread is terminated only when a session was
   * open and the caller asks for it.
   */
  public static void closeSession(boolean terminateNotesThread) {
    recycleExporter();

    if (session != null) {
      try {
        session.recycle();
      } catch (NotesException e) {
      }
      session = null;

      if (terminateNotesThread)
        NotesThread.stermThread();
    }
  }

  /**
   * Keyed by server + "!!" + path, so a local "mail.nsf" with an empty server is stored under
   * "!!mail.nsf".
   */
  private static HashMap<String, Database> databaseCache = new HashMap<String, Database>();

  public static Database getDatabase(Session session, String server, String path) throws NotesException, InterruptedException {
    String key = server + "!!" + path;
    Database database;

    try {
      // getTitle acts as a liveness probe; any exception evicts the entry so the database is
      // reopened below.
      if (databaseCache.containsKey(key) && (databaseCache.get(key) != null))
        databaseCache.get(key).getTitle();
    } catch (Exception e) {
      if (databaseCache != null && databaseCache.containsKey(key))
        databaseCache.remove(key);
    }

    if (!databaseCache.containsKey(key) || (databaseCache.get(key) == null)) {
      try {
        database = session.getDatabase(server, path);

        if (database.isOpen() == false)
          database.open();
        if (!database.isOpen())
          throw new NotesException(5000, "Can't open IBM Notes Database: " + key);

      } catch (NotesException e) {
        String completePath = path + (CommonUtils.isNullOrEmpty(server) ? "" : " at " + server);

        String text = e.text;
        // A message "File %1 not found" for "mail.nsf" on "srv" becomes "File mail.nsf at srv not
        // found"; without "%1" the text gets " Path: mail.nsf at srv" appended. Nothing is cached
        // on failure.
        text = text.contains("%1") ? text.replace("%1", completePath) : (text + " Path: " + completePath);

        log.warn(text);

        throw new NotesException(5001, text);
      }

      databaseCache.put(key, database);
    }

    return databaseCache.get(key);
  }

  /**
   * Tries PostedDate, then DeliveredDate, then the document's creation time, taking only the first
   * value of a multi-value item.
   */
  public static Date getMessageDate(Document doc) throws NotesException
  {

    Date date = null;

    Date[] dates = getDateItems(doc, "PostedDate");
    if (dates != null)
      date = dates[0];

    if (date == null) {
      dates = getDateItems(doc, "DeliveredDate");
      if (dates != null)
        date = dates[0];
    }

    if (date == null)
      date = doc.getCreated().toJavaDate();

    return date;
  } // getMessageDate

  /**
   * Returns null when the item is missing or is not a date-time item, which lets getMessageDate
   * fall through to the next source.
   */
  public static Date[] getDateItems(Document doc, String itemName) throws NotesException {
    Item item;
    if (((item = doc.getFirstItem(itemName)) != null) && (item.getType() == Item.DATETIMES)) {
      Vector itemDates = item.getValueDateTimeArray();
      Date[] result = new Date[itemDates.size()];
      for (int i = 0; i < itemDates.size(); i++)
        result[i] = ((DateTime) itemDates.get(i)).toJavaDate();
      return result;
    } else
      return null;
  } // getDateItems

  /**
   * Each value is cast to String, so the item is expected to hold text; a missing item gives an
   * empty list.
   */
  public static List<String> getItemStrings(Document doc, String name) throws NotesException {
    List<String> result = new ArrayList<String>();

    Vector data;
    if ((data = doc.getItemValue(name)) != null)
      for (int i = 0; i < data.size(); i++)
        result.add((String) data.get(i));

    return result;
  } // getItemStrings

  public static String formatDate(Document doc) throws NotesException {

    // Locale.US keeps day and month names in English whatever the default locale is; the zone is
    // written as a numeric offset.
    return new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss Z", Locale.US).format(getMessageDate(doc));
  }

  /**
   * -1 means not yet read; after the first successful read the cached value is returned without
   * touching the session.
   */
  private static int lotusVersion = -1;

  public static int getVersion() throws NotesException {
    if (lotusVersion > 0)
      return lotusVersion;
    // An invalid session is dropped so the check below reports it as not opened.
    if (session != null && !session.isValid())
      session = null;
    
    if (session == null)
      throw new NotesException(5000, "Notes Session is not opened yet.");

    Vector data;
    if ((data = session.evaluate("@Version;")).size() > 0)
      return lotusVersion = Integer.parseInt((String) data.get(0));
    else
      throw new NotesException(5000, "Can't evaluate @Version formula.");
  }

  public static int getRequiredVersion() {
    return 368;
  }

  public static boolean isReadMarksSupported(int timoutInMiliseconds) {

    try {
      int version = LotusHelper.getVersion();
      // Versions below 359 return false, as does any NotesException, including when no session is
      // open.
      if (version < 359)
        // old version of Lotus
        return false;
      return true;
    } catch (NotesException e) {
      log.warn("Error in isGetLotusReadMarksSupported: " + CommonUtils.getErrorMessage(e));
      return false;
    }
  } // isReadMarksSupported

  public static Document getDocumentByUnid(Database database, String unid, boolean ignoreError) throws NotesException {
    try {
      return database.getDocumentByUNID(unid);
    } catch (NotesException e) {
      // the error is rethrown only for an empty database
      if (database.getSize() <= 0)
        throw e;
    }

    // Reached when the lookup threw on a database whose size is above zero.
    return null;
  }

  /**
   * Uses its own exporter with default options rather than the cached one, and recycles it
   * afterwards. The file name is the backup path followed directly by the UNID and ".dxl", so the
   * path must end with a separator. An OutOfMemoryError during export skips the write, and other
   * errors are only logged.
   */
  public static void exportDxlToFile(Session session, Document doc) {
    DxlExporter dxlExporter = null;
    try {
      dxlExporter = session.createDxlExporter();
      byte[] dxl = null;
      try {
        dxl = dxlExporter.exportDxl(doc).getBytes();
      } catch (OutOfMemoryError e) {
        // ignore
      }
      if (dxl != null) {
        String path = Settings.getBackupDir("Lotus");

        FileOutputStream outb = new FileOutputStream(path + doc.getUniversalID() + ".dxl");
        try {
          outb.write(dxl);
        } finally {
          outb.close();
        }
      }

    } catch (Exception e) {
      log.warn(CommonUtils.getErrorMessage(e), e);
    } finally {
      try {
        if (dxlExporter != null)
          dxlExporter.recycle();
      } catch (NotesException e) {
        log.warn(CommonUtils.getErrorMessage(e), e);
      }
    }
  }

  public static Document getPrevDocument(DocumentCollection collection) throws NotesException {
    return collection.getPrevDocument();
  }


  public static boolean isDocumentValid(Document doc) {
    try {
      // False for null, invalid or deleted documents, and when the check itself throws.
      return !((doc == null) || !doc.isValid() || doc.isDeleted());
    } catch (NotesException e) {
      return false;
    }
  }



  public static void importDxlFromFile(String fileName, Settings settings) {
    try {
      Session session;
      // Opens a new shared session, replacing any existing one, and leaves it open afterwards.
      session = LotusHelper.openSessionWithRetry(settings.getLotusPassword(), settings, true);

      Stream nStream = null;
      DxlImporter importer = null;
      try {
        nStream = session.createStream();
        nStream.open(fileName);
        
        // An empty server name selects a local database.
        Database db = getDatabase(session, settings.isLotusLocalDb() ? "" : settings.getLotusServer(), settings.getLotusFilePath());

        importer = session.createDxlImporter();  
        
        importer.importDxl(nStream, db);
      } finally {
        if (nStream != null) {
          nStream.close();
          nStream.recycle();
        }
        if (importer != null)
          importer.recycle();
      }
    } catch (Exception e) {
      log.error(CommonUtils.getErrorMessage(e), e);
    }
  }
  
  /**
   * Shifts the date by the difference between the local and the session time zone.
   */
  public static Date toSessionTimeZone(Session session, Date date) throws NotesException {
    Calendar cal = new GregorianCalendar();
    // Raw offset in whole hours, ignoring daylight saving; +5:30 becomes 5 by integer division.
    int timezone = cal.getTimeZone().getRawOffset() / 1000 / 60 / 60;

    Calendar dateCalendar = new GregorianCalendar();
    dateCalendar.setTime(date);

    DateTime dateTime = session.createDateTime(dateCalendar);
    int sessionTimeZone = dateTime.getTimeZone();
    // The comparison negates the local hours, so a local offset of +1 matches a session zone of -1
    // and the date is returned as is; with a session zone of -3 the date moves by -(-3 + 1) = +2
    // hours.
    if (sessionTimeZone == -timezone)
      return date;

    cal.setTime(date);
    // add carries into the day, so shifting 23:00 by +2 gives 01:00 on the next date.
    cal.add(Calendar.HOUR_OF_DAY, -(sessionTimeZone + timezone));
    return cal.getTime();
  }  

  public static String[] getReferenceIds(Database database, Document doc) throws NotesException {
    // Starts the walk at depth 0 with an empty list of visited UNIDs.
    return collectReferenceIds(database, doc, new ArrayList<String>(), 0);
  }

  /** {unid:List<refId>} */
  private static HashMap<String, String[]> threadCache = new HashMap<String, String[]>(); 

  /**
   * Stops on a UNID already visited or past 4000 levels, returning an empty array. Otherwise it
   * collects the bracketed IDs from In_Reply_To and References with duplicates and empty strings
   * dropped and "$" and "=" removed, then appends the IDs of the document named by $REF, found
   * recursively.
   */
  private static String[] collectReferenceIds(Database db, Document doc, ArrayList<String> traversed, int level) throws NotesException {

    String unid = doc.getUniversalID();
    if (traversed.contains(unid))
      return new String[] {};

    int MAXLEVEL = 4000;
    if (level > MAXLEVEL)
      // exceeding referencing levels, I guess its junk
      return new String[] {};

    traversed.add(unid);

    String[] refIds;
    if (threadCache.containsKey(unid))
      refIds = threadCache.get(unid);
    else
    {
      ArrayList<String> ids = new ArrayList<String>();

      String[] itemsToCheck = new String[] { "In_Reply_To", "References" };
      for (String itemName : itemsToCheck) {
        List<String> list = getItemStrings(doc, itemName);
        // extract "<...>" only
        for (String reference : extractBracketed(list)) {
          reference = reference.trim();
          if (CommonUtils.isNullOrEmpty(reference) || ids.contains(reference))
            continue;

          reference = reference.replace("$", "").replace("=", "");
          ids.add(reference);
        }
      }

      refIds = ids.toArray(new String[ids
          .size()]);

      // Cached with the document's own IDs before following $REF, and stored again below with the
      // merged list.
      threadCache.put(unid, refIds);
      //--------------------
      Document refDoc;
      if (doc.hasItem("$REF")) {
        // getDocumentByUnid gives null for a lookup that fails on a non-empty database, in which
        // case no parent IDs are added.
        String refUnid = getItemText(doc, "$REF");
        if ((refDoc = getDocumentByUnid(db, refUnid, false)) != null) {

          String[] referenceIds = collectReferenceIds(db, refDoc, traversed, level + 1);
          // The parent document is recycled once its IDs have been read.
          refDoc.recycle();

          for (String reference : referenceIds) {
            if (CommonUtils.isNullOrEmpty(reference))
              continue;
            if (ids.contains(reference))
              continue;
            reference = reference.replace("$", "").replace("=", "");
            ids.add(reference);
          }
        }
      }
      refIds = ids.toArray(new String[ids.size()]);

      threadCache.put(unid, refIds);

    }

    return refIds;
  }

  /**
   * State 0 is outside brackets and state 1 inside; brackets are kept and an unclosed tail is
   * dropped, so "x <a@b> y <c" gives only "<a@b>". A second '<' inside a bracket is kept as text.
   */
  private static Collection<? extends String> extractBracketed(List<String> list) {
    ArrayList<String> resultList = new ArrayList<String>();
    for (String line : list) {
      int state = 0;
      StringBuilder sb = new StringBuilder();
      for (int i = 0; i < line.length(); i++) {
        char ch = line.charAt(i);
        switch (state) {
        case 0:
          if (ch == '<') {
            state = 1;
            sb.append(ch);
          }
          break;
        case 1:
          sb.append(ch);
          if (ch == '>') {
            state = 0;
            resultList.add(sb.toString().trim());
            sb = new StringBuilder();
          }
          break;
        }
      }
    }
    return resultList;
  }

  public static String getNotesName(Session session, String name, LotusNameType type) {
    if (name == null || name.length() <= 0)
      return "";
    String newName = name;
    int index = name.indexOf("@");
    // Cuts at the first '@' when it is not at position 0, so "user/Org@Domain" becomes "user/Org".
    if (index > 0)
      newName = newName.substring(0, index);
    Name notesName = null;
    try {
      notesName = session.createName(newName);

      if (type == LotusNameType.Abbreviated)
        return notesName.getAbbreviated();
      else if (type == LotusNameType.Canonical)
        return notesName.getCanonical();
      else if (type == LotusNameType.Common)
        return notesName.getCommon();
      else
        throw new NotesException(5000, "Unexpected name type: " + type);
    } catch (NotesException e) {
      log.warn("Can't get IBM Notes object (" + name + "): " + CommonUtils.getErrorMessage(e));
    } finally {
      try {
        // clean up NotesName object
        if (notesName != null)  notesName.recycle();
      } catch (NotesException e) {
        log.warn("Can't recycle NotesName: " + CommonUtils.getErrorMessage(e));
      }
    }
    // Reached for empty input and after any NotesException, including an unknown type.
    return "";
  }

  public static final class MailDbInfo {

    /**
     * The three environment values are read in order; if one read throws, that field and the ones
     * after it keep their defaults. The mail server is stored in abbreviated form and the file
     * name trimmed.
     */
    public MailDbInfo(Session session) {
      String mailType;
      try {
        mailType = session.getEnvironmentString("MailType", true);
        // True only for "0"; a missing value gives false.
        this.mailTypeZero = (mailType != null && mailType.equalsIgnoreCase("0"));

        String mailServer;
        if (!CommonUtils.isNullOrEmpty(mailServer = session.getEnvironmentString("MailServer", true)))
          this.mailServer = getNotesName(session, mailServer, LotusNameType.Abbreviated);

        String mailFile;
        if (!CommonUtils.isNullOrEmpty(mailFile = session.getEnvironmentString("MailFile", true)))
          this.mailFile = mailFile.trim();

      } catch (NotesException e) {
        log.warn("Can't get default Lotus mail database path: " + CommonUtils.getErrorMessage(e), e);
      }

    }

    private boolean mailTypeZero = false;

    public final boolean isMailTypeZero() {
      return mailTypeZero;
    }

    private String mailServer = "";

    public final String getMailServer() {
      return mailServer;
    }

    private String mailFile = "";

    public final String getMailFile() {
      return mailFile;
    }
  }

  public static MailDbInfo getMailInfo(Session session) {
    return new MailDbInfo(session);
  }

  /**
   * Uses toString on each value, so unlike getItemStrings it accepts non-text items.
   */
  public static ArrayList<String> getItemValues(Document doc, String name) throws NotesException {
    ArrayList<String> result = new ArrayList<String>();

    Vector data;
    if ((data = (doc.getItemValue(name))) == null)
      return result;

    for (Object obj : data)
      result.add(obj.toString());

    return result;
  }

  public static String getItemText(Document doc, String name) throws NotesException {
    ArrayList<String> list = getItemValues(doc, name);
    // Values ["a", "b"] give "a, b"; a missing or empty item gives "".
    if (list != null && list.size() > 0)
      return CommonUtils.join(list, ", ");
    else
      return "";
  }


}
