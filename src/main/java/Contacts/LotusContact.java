/*
 * Wraps a Notes contact document as a Contact. The constructor reads the UNID, the linked Google
 * IDs from the address index, the full name, the effective modification time and the field
 * readers, then marks emptiness. commit writes the fields back into the document, stores Google
 * IDs, saves and records the new state in the index. update updates group members and, on a local
 * replica, backs the document up and removes it.
 */
package Contacts;

import Syncronization.MailHeaders;
import Syncronization.Settings.Settings;
import Xml.Index.AddressIndex;

import com.google.gdata.data.DateTime;

import java.util.HashMap;
import java.util.Vector;

import lotus.domino.Document;
import lotus.domino.NotesException;

import org.apache.log4j.Logger;

public final class LotusContact extends Contact
{
  private static Logger log = Logger.getLogger("mainlogger");
  /**
   * May be null; the constructor then leaves the Google IDs and lastSync unset.
   */
  private final AddressIndex index;
  private final GroupSyncEngine groupRef;
  private final Settings settings;
  public final String fullName;
  public final Document document;
  public final String replicaId;
  private final ContactDirectory entryMapper;
  private final ContactsEngine syncContext;
  /**
   * Whether Google group memberships may be written into this contact's Notes groups; false for a
   * read-only contact from another address book.
   */
  public final boolean hasGroupUpdate;

  public LotusContact(Document doc, String replicaId, boolean readOnly, AddressIndex index, GroupSyncEngine groupSyncEngine, Settings settings, ContactDirectory builder, ContactsEngine context)
    throws NotesException
  {
    this.document = doc;
    this.replicaId = replicaId;
    this.readOnly = readOnly;
    this.hasGroupUpdate = !readOnly;

    this.index = index;
    this.groupRef = groupSyncEngine;

    this.settings = settings;
    this.entryMapper = builder;
    this.docType = ContactTypes.DocType.Lotus;

    this.syncContext = context;

    // displayName holds the document UNID, which is the key used for all index lookups below.
    this.displayName = doc.getUniversalID();

    // The Google ID and self URI are filled only when the index already links this UNID.
    if ((this.index != null) && (this.index.unidById.containsValue(this.displayName))) {
      this.uri = this.index.getGoogleIdByUnid(this.displayName);
      this.rawName = this.index.getSelfUri(this.uri);
    }

    Vector names = doc.getItemValue("FullName");
    // Takes the first FullName value, or "" when the item has no values.
    this.fullName = (names.size() <= 0 ? "" : (String)names.get(0));

    // Uses the later of the group modification time and the document's own time. Example: group
    // changed at 12:00 and document at 10:00 gives 12:00.
    this.lastModified = new DateTime(this.entryMapper.getGroupModifiedTime(this.fullName, this.uri, this.displayName));

    if (this.lastModified.compareTo(doc.getLastModified().toJavaDate()) < 0) {
      this.lastModified = new DateTime(doc.getLastModified().toJavaDate());
    }

    if ((this.index != null) && (this.index.syncDatesByUnid.containsKey(this.displayName))) {
      this.lastSync = this.index.syncDatesByUnid.get(this.displayName);
    }

    this.name = new LotusNameData(doc, this);
    this.emails = new LotusEmailData(doc, this);
    this.addresses = new LotusAddressData(doc, this);
    this.phones = new LotusPhoneData(doc, this);
    this.dates = new DocumentDatesReader(doc, this);
    this.relations = new LotusRelationData(doc, this);

    this.extras = new LotusContactDetails(doc, this.settings, this.entryMapper, this);

    // Runs last, after every field reader is built.
    markEmpty(this.settings);
  }

  @Override
  protected final void addFieldsTo(MailHeaders headers)
  {
    // The target is reset before the base class adds this contact's fields.
    headers.reset();

    super.addFieldsTo(headers);
  }

  @Override
  public final boolean update()
  {
    // stage is a readable name for error messages: the given name, or else the family name plus
    // the prefix.
    String stage = "";
    try {
      stage = this.name.givenName;

      if (ContactUtil.isBlank(stage)) {
        stage = this.name.familyName + " " + this.name.namePrefix;
      }

      boolean localReplica = this.entryMapper.isLocalReplica(this.replicaId);

      HashMap groupChanges = new HashMap();
      this.entryMapper.updateGroupMembers(this.fullName, "", new HashMap(), groupChanges, false);

      // On a non-local replica only the group update runs and the document is kept.
      if (localReplica) {
        ContactHelper.backupLotusContact(this.document, this.replicaId, this.index, this.settings, this.entryMapper, this.syncContext);

        // remove(true) forces deletion; the guard skips documents that are invalid or already
        // deleted.
        if ((this.document != null) && (this.document.isValid()) && (!this.document.isDeleted()))
          this.document.remove(true);
      }
    }
    catch (Exception e)
    {
      // Any failure is logged and rethrown as a RuntimeException, so the method either returns
      // true or throws.
      log.error(String.format(SyncMessages.CANT_REMOVE_CONTACT, this.displayName, stage));

      throw new RuntimeException(e);
    }

    return true;
  }

  @Override
  public final void commit()
  {
    String stage = "";
    try
    {
      stage = this.name.givenName;

      if (ContactUtil.isBlank(stage)) {
        stage = this.name.familyName + " " + this.name.namePrefix;
      }

      addFieldsTo(new LotusContactWriter(this.document, false, this.syncContext, this.settings, this.index));
      ContactUtil.storeGoogleContactIds(this.settings, this.document, this.uri, this.rawName);
      try
      {
        // Save, then the index record, so the stored time is the saved document's new
        // last-modified time.
        this.document.save(true, false, true);
      }
      catch (NotesException ex)
      {
        // A missing Author right is only logged and commit goes on to the index record. Any other
        // Notes error is rethrown.
        if (ex.text.contains("since you are not listed as an allowable Author")) {
          log.error(String.format(SyncMessages.CANT_SAVE_CONTACT, stage, ex.getMessage(), this.replicaId));
        }
        else
        {
          throw ex;
        }
      }

      this.index.record(this.displayName, this.document.getLastModified().toJavaDate(), true, 
        this.entryMapper.getGroupMembers(this.fullName, true));
    } catch (NotesException e) {
      // Notes errors are wrapped without the warning logged for other exceptions.
      throw new RuntimeException(e);
    } catch (Exception e) {
      log.warn(String.format(SyncMessages.CANT_UPDATE_CONTACT, this.displayName, stage));

      throw new RuntimeException(e);
    }
  }
}
