/*
 * Static helpers shared by contact sync. They add and strip a notice marker in text fields and
 * read and write extended properties on Google entries, including a comma-separated
 * "replicaId-uid" list linking one Google contact to documents in several Notes databases. They
 * also build an OAuth-authorized Contacts service, import entries from XML files, and log entry
 * XML. Google and Notes contacts are backed up as XML under the backup folder. The four-argument
 * setExtendedProperty writes the replica list, and getReplicaPropertyMap reads it back. Both
 * backups go through saveEntryAsXml, which picks a file name not yet taken.
 */
package Contacts;

import Syncronization.Settings.Settings;
import Utils.google.oauth.AuthException;
import Utils.google.oauth.OAuthFlow;
import Utils.CommonUtils;
import Utils.NetUtils;
import Utils.errors.SyncException;
import Xml.Index.AddressIndex;

import com.google.api.client.auth.oauth2.Credential;
import com.google.gdata.client.contacts.ContactsService;
import com.google.gdata.data.BaseEntry;
import com.google.gdata.data.ExtensionProfile;
import com.google.gdata.data.ParseSource;
import com.google.gdata.data.contacts.ContactEntry;
import com.google.gdata.data.contacts.ContactGroupEntry;
import com.google.gdata.data.extensions.ExtendedProperty;
import com.google.gdata.util.ServiceException;
import com.google.gdata.util.common.xml.XmlWriter;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringWriter;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lotus.domino.Database;
import lotus.domino.Document;
import lotus.domino.NotesException;
import lotus.domino.View;

import org.apache.log4j.Logger;

public final class ContactHelper {
  private static Logger log = Logger.getLogger("mainlogger");
  
  // Removes the "-=[...]=-" notice block together with the line break that follows it
  public static boolean stripSyncMarker(StringBuffer field) {
    // An empty buffer has no marker, so it reports nothing removed.
    if (field.length() == 0)
      return false;
    int start = field.indexOf("-=[");

    // end stays 0 when no opening tag is found, so the end > 0 test below covers both a missing
    // opening and a missing closing tag.
    int end = 0;
    if (start >= 0) {
      end = field.indexOf("]=-", start);
    }

    if (end > 0) {
      int added = 0;
      // All three endings are tested against the same text, so added ends up as the break's
      // length. "\r\n" matches the first and third entries (2), while a lone "\n" or "\r" matches
      // one (1).
      for (String ch : new String[] { "\r\n", "\n", "\r" }) {
        if (field.substring(end + 3).startsWith(ch)) {
          added++;
        }
      }
      // Deletes from the opening tag through the closing tag and the counted break characters.
      // Only the first marker is removed per call.
      field.replace(start, end + 3 + added, ""); 
      return true;
    }
    return false;
  }

  /**
   * With print true the result is "-=[", the notice, "]=-", a newline and then value. That is
   * exactly what stripSyncMarker removes. With print false value is returned as is.
   */
  public static String wrapWithMarker(String value, boolean print) {
    return String.format("%1$s%2$s", new Object[] { print ? "-=[" + SyncMessages.TRIAL_VERSION_NOTICE + "]=-" + "\n" : "", value });
  }

  /**
   * Returns an empty map when the property is blank. Otherwise each item is matched against
   * "replicaId-" for every given database, mapping that replica ID to the trimmed rest of the
   * item. Items for databases not in the map are dropped, and a later item for the same replica
   * overwrites an earlier one. Example: "R1-abc,R2-def" with databases R1 and R2 gives {R1: abc,
   * R2: def}.
   */
  public static HashMap<String, String> getReplicaPropertyMap(ContactEntry entry, String replicasKey, HashMap<Database, View> databases) throws NotesException {
    HashMap map = new HashMap();
    String replicas = getExtendedPropertyValue(entry, replicasKey);
    if (ContactUtil.isBlank(replicas)) {
      return map;
    }
    String[] items = replicas.split(",");
    for (Map.Entry item : databases.entrySet()) {
      String prefix = ((Database)item.getKey()).getReplicaID() + "-";
      for (String v : items) {
        if (!ContactUtil.isBlank(v)) {
          if (v.startsWith(prefix)) {
            map.put(((Database)item.getKey()).getReplicaID(), v.substring(prefix.length()).trim());
          }
        }
      }
    }
    return map;
  }

  /**
   * Names match case-insensitively and the first match wins. A missing property list or no match
   * yields "".
   */
  private static String getExtendedPropertyValue(ContactEntry entry, String name) {
    if (entry.getExtendedProperties() == null) {
      return "";
    }
    for (ExtendedProperty prop : entry.getExtendedProperties()) {
      if (prop.getName().toLowerCase().compareTo(name.toLowerCase()) == 0) {
        return prop.getValue();
      }
    }
    return "";
  }

  /**
   * Removes every property with exactly this name (case-sensitive, unlike the lookup above), then
   * adds a new one only if value is not blank. A blank value therefore deletes the property and
   * logs a warning with the caller's stack.
   */
  public static void setExtendedProperty(BaseEntry entry, String name, String value)
  {
    ArrayList<ExtendedProperty> existing = new ArrayList<ExtendedProperty>();

    List properties = null;

    if ((entry instanceof ContactEntry)) {
      properties = ((ContactEntry)entry).getExtendedProperties();
    }

    if ((entry instanceof ContactGroupEntry)) {
      properties = ((ContactGroupEntry)entry).getExtendedProperties();
    }

    // Matches are collected first and removed in a second loop, so the property list is not
    // changed while it is being iterated.
    for (Object e : properties) {
      ExtendedProperty instance = e instanceof ExtendedProperty ? (ExtendedProperty)e : null;

      if ((instance != null) && 
        (name.equals(instance.getName()))) {
        existing.add(instance);
      }
    }

    for (ExtendedProperty previous : existing) {
      if ((entry instanceof ContactEntry)) {
        ((ContactEntry)entry).getExtendedProperties().remove(previous);
      }
      if ((entry instanceof ContactGroupEntry)) {
        ((ContactGroupEntry)entry).getExtendedProperties().remove(previous);
      }
    }

    if (!ContactUtil.isBlank(value)) {
      ExtendedProperty property = new ExtendedProperty();
      property.setValue(value);
      property.setName(name);
      if ((entry instanceof ContactEntry)) {
        ((ContactEntry)entry).getExtendedProperties().add(property);
      }
      if ((entry instanceof ContactGroupEntry))
        ((ContactGroupEntry)entry).getExtendedProperties().add(property);
    }
    else {
      log.warn(String.format(SyncMessages.NULL_VALUE_ADD, name, CommonUtils.getStackTraceText(Thread.currentThread())));
    }
  }

  /**
   * First drops every property whose value is blank. It then rewrites the replica list so it holds
   * exactly one item for replicaId, placed last. Example: current "R1-a,R2-b" with replicaId R1
   * and uid c becomes "R2-b,R1-c".
   */
  public static void setExtendedProperty(ContactEntry entry, String replicasKey, String replicaId, String replicaUID)
  {
    ArrayList<ExtendedProperty> nullPropertiesToRemove = new ArrayList<ExtendedProperty>();

    for (ExtendedProperty prop : entry.getExtendedProperties()) {
      if (ContactUtil.isBlank(prop.getValue())) {
        nullPropertiesToRemove.add(prop);
      }

    }

    for (ExtendedProperty prop : nullPropertiesToRemove) {
      entry.getExtendedProperties().remove(prop);
    }

    String current = getExtendedPropertyValue(entry, replicasKey);
    ArrayList replicas = new ArrayList();

    String prefix = replicaId + "-";
    if (!ContactUtil.isBlank(current)) {
      String[] items = current.split(",");
      for (String s : items) {
        if (!ContactUtil.isBlank(s))
        {
          // Items for other replicas are kept in their order, and blank items left by doubled
          // commas are dropped.
          if (!s.startsWith(prefix)) {
            replicas.add(s);
          }
        }
      }
    }
    replicas.add(prefix + replicaUID);

    // The list always holds at least the new item, so the three-argument overload always sets the
    // property rather than deleting it.
    setExtendedProperty(entry, replicasKey, ContactUtil.join(",", (String[])replicas.toArray(new String[0])));
  }

  /**
   * The proxy is configured before the OAuth credential is fetched.
   */
  public static ContactsService createContactsService(Settings settings) throws AuthException, IOException
  {
    NetUtils.configureProxy(settings, "https://www.google.com/");

    Credential credential = OAuthFlow.authorize(settings, false, false, null);
    // The string given to ContactsService is the application name the client sends with its
    // requests.
    ContactsService client = new ContactsService("ContactBridge.Mail");
    client.setOAuth2Credentials(credential);
    return client;
  }

  /**
   * Each file must hold a single Atom contact entry, which is inserted into the account's full
   * contacts feed. The first failure throws and skips the remaining files, while entries already
   * inserted stay. Each reader is closed in the finally block even when parsing or insertion
   * fails.
   */
  public static void importContactsFromFiles(ArrayList<String> filenames, Settings settings)
    throws GeneralSecurityException, IOException, ServiceException, AuthException
  {
    ContactsService contactsService = createContactsService(settings);

    for (String filename : filenames) {
      FileReader reader = new FileReader(filename);
      try {
        ExtensionProfile profile = new ExtensionProfile();

        ContactEntry entry = ContactEntry.readEntry(new ParseSource(reader), ContactEntry.class, profile);

        contactsService.insert(settings.getFormattedUrl("https://www.google.com/m8/feeds/contacts/%s/full"), entry);
      } finally {
        reader.close();
      }
    }
  }

  /**
   * Writes the entry as pretty-printed UTF-8 Atom XML with a header. mkdir creates only the last
   * folder level and is harmless if it already exists. Any write error is rethrown as a
   * RuntimeException.
   */
  private static void saveEntryAsXml(ContactEntry entry, String messageId, String folderName)
    throws SyncException
  {
    FileWriter writer = null;
    File folder = new File(folderName);

    folder.mkdir();

    int attempt = 0;

    String fileName = messageId;
    File logFile = new File(folder, fileName + ".xml");

    // Take the first file name that is not used yet
    while (logFile.isFile()) {
      // Example: with abc.xml and abc_1.xml present, attempt reaches 2 and abc_2.xml is used.
      fileName = messageId + "_" + ++attempt;
      logFile = new File(folder, fileName + ".xml");
    }

    try
    {
      writer = new FileWriter(logFile);
      EnumSet flags = EnumSet.of(XmlWriter.WriterFlags.WRITE_HEADER, XmlWriter.WriterFlags.PRETTY_PRINT);

      XmlWriter xmlWriter = new XmlWriter(writer, flags, "utf-8");
      ExtensionProfile profile = new ExtensionProfile();
      // Declaring the entry's extensions lets generateAtom write its extension elements.
      profile.addDeclarations(entry);
      entry.generateAtom(xmlWriter, profile);
      xmlWriter.close();
      writer.close();
    } catch (Exception e) {
      throw new RuntimeException(e);
    } finally {
      try {
        // Closes the writer again in case the try block failed before its own close; errors from
        // this second close are ignored.
        if (writer != null)
          writer.close();
      }
      catch (Exception e)
      {
      }
    }
  }

  /**
   * Names the backup after the last path segment of the entry ID, ignoring one trailing slash.
   * RuntimeExceptions, including those from saveEntryAsXml, are logged and swallowed so a failed
   * backup does not stop the caller.
   */
  public static void backupContact(ContactEntry entry)
    throws SyncException
  {
    String messageId = "";
    try
    {
      messageId = entry.getId().trim();

      int pos = messageId.lastIndexOf("/");
      // Example: ".../base/abc/" becomes ".../base/abc", and the segment after the last slash,
      // "abc", is the file name.
      if (pos == messageId.length() - 1)
      {
        messageId = messageId.substring(0, messageId.length() - 1).trim();
        pos = messageId.lastIndexOf("/");
      }

      String fileName = pos < 0 ? messageId : messageId.substring(pos + 1);

      if (ContactUtil.isBlank(fileName)) {
        log.warn(String.format(SyncMessages.TODO_MESSAGE_EMPTY_ID, messageId));

        return;
      }

      saveEntryAsXml(entry, fileName, Settings.getBackupDir("Contacts" + Settings.getPathSeparator() + "Google"));
    } catch (RuntimeException e) {
      log.warn(String.format(SyncMessages.TODO_MESSAGE_ERROR, messageId, e.getMessage()), e);
    }
  }

  /**
   * Builds a Google entry from the Notes document through LotusContact and ContactUpdater, then
   * saves it under the Notes backup folder named by the document UNID. Any exception is logged and
   * swallowed.
   */
  public static void backupLotusContact(Document doc, String replicaId, AddressIndex addressIndex, Settings settings, ContactDirectory builder, ContactsEngine context)
  {
    String fileName = "";
    try {
      fileName = doc.getUniversalID();

      LotusContact contact = new LotusContact(doc, replicaId, false, addressIndex, null, settings, builder, context);
      ContactEntry entry = new ContactEntry();
      contact.addFieldsTo(new ContactUpdater(entry, false, null, contact.displayName, null, settings));

      saveEntryAsXml(entry, fileName, Settings.getBackupDir("Contacts" + Settings.getPathSeparator() + "Lotus"));
    }
    catch (Exception ex)
    {
      log.warn("Can't back up IBM Notes contact " + fileName + ": " + ex.getMessage(), ex);
    }
  }

  public static com.google.gdata.client.contacts.ContactsService getContactsService(Settings settings)
    throws IOException, AuthException {
    return createContactsService(settings);
  }

  /**
   * Logs the entry's Atom XML at debug level, preceded by an optional title line. The log
   * parameter shadows the class logger. Rendering errors are only warned about.
   */
  public static void logContactXml(String title, Logger log, ContactEntry entry) {
    try {
      StringWriter writer = new StringWriter();
      EnumSet flags = EnumSet.of(XmlWriter.WriterFlags.WRITE_HEADER, XmlWriter.WriterFlags.PRETTY_PRINT);

      XmlWriter xmlWriter = new XmlWriter(writer, flags, "utf-8");
      ExtensionProfile profile = new ExtensionProfile();

      entry.generateAtom(xmlWriter, profile);

      if (title != null) {
        log.debug("------- " + title);
      }
      // Passing the StringWriter logs its text, which is the generated XML.
      log.debug(writer);
    } catch (Exception ex) {
      log.warn("Can't log XML", ex);
    }
  }

  /**
   * Logs at most countToLog entries, with suffixes counting down. For example, 3 gives "title 2",
   * "title 1" and "title 0", and zero or less logs nothing.
   */
  public static void logContactXmlList(String title, Logger log, ArrayList<ContactEntry> entries, int countToLog) {
    for (ContactEntry entry : entries) {
      if (countToLog <= 0)
        break;
      countToLog--;

      logContactXml(title + " " + countToLog, log, entry);
    }
  }
}
