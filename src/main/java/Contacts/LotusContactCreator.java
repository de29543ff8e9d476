/*
 * Creates Notes documents for incoming contacts (process) and handles their removal
 * (syncDocument). It keeps the address index, the caller's name map and the created-ID list in
 * step. The synchronizer is notified after each completed add or base removal.
 */
package Contacts;

import Syncronization.Settings.Settings;
import Syncronization.Synchronizer;
import Utils.errors.SyncException;
import Xml.Index.AddressIndex;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

import lotus.domino.Database;
import lotus.domino.Document;

import org.apache.log4j.Logger;

public final class LotusContactCreator extends SyncTask
{
  private static Logger log = Logger.getLogger("mainlogger");
  private Database database;
  /**
   * Caller-owned map from UNID to upper-case full name, filled for every created document.
   */
  private HashMap<String, String> upperNamesByUnid;
  /**
   * Caller-owned list of UNIDs created during this run.
   */
  private ArrayList<String> createdIds;
  private Synchronizer synchronizer;
  private ContactsEngine engine;

  public LotusContactCreator(AddressIndex regularIndex, Settings settings, Database database, HashMap<String, String> upperNamesByUnid, ArrayList<String> createdIds, Synchronizer synchronizer, ContactsEngine engine)
  {
    super(regularIndex, settings);
    this.database = database;
    this.upperNamesByUnid = upperNamesByUnid;
    this.createdIds = createdIds;
    this.engine = engine;
    this.synchronizer = synchronizer;
  }

  @Override
  public final void process(Contact contact)
  {
    if (contact.empty) {
      // The message shows the first primary email, when there is one, in brackets before the URI.
      log.debug(String.format(SyncMessages.EMPTY_CONTACT_SKIPPED, (contact.emails.primaryEmails.size() > 0 ? "(" + contact.emails.primaryEmails.get(0).getValue() + ") " : "") + contact.uri));

      return;
    }

    if (!BaseSyncer.shouldSync(contact, this.settings))
    {
      log.debug(String.format(SyncMessages.SKIPPED_BY_CATEGORY, contact, contact.uri));

      return;
    }
    try
    {
      Document doc = this.database.createDocument();
      try {
        contact.addFieldsTo(new LotusContactWriter(doc, true, this.engine, this.settings, this.index));
        // Form computation runs before reading FullName, so fullName below is the value after the
        // form's formulas.
        doc.computeWithForm(false, false);
        ContactUtil.storeGoogleContactIds(this.settings, doc, contact.uri, contact.rawName);
        doc.save(true, false, true);

        Vector names = doc.getItemValue("FullName");
        String fullName = names.size() <= 0 ? "" : (String)names.get(0);

        this.index.record(doc.getUniversalID(), 
          doc.getLastModified().toJavaDate(), true, this.engine.lotusContacts.getGroupMembers(fullName, true));

        this.upperNamesByUnid.put(doc.getUniversalID(), fullName.toUpperCase());
        this.createdIds.add(doc.getUniversalID());

        // Dropping the old entry first keeps one Google URI linked to a single UNID.
        if (this.index.unidById.containsKey(contact.uri)) {
          this.index.removeEntry(contact.uri);
        }

        this.index.addEntry(contact.uri, doc.getUniversalID(), contact.rawName, 
          fullName, this.database.getReplicaID(), 
          this.engine.lotusContacts.getGroupMembers(fullName, true));
      } catch (Exception e) {
        throw new RuntimeException(e);
      } finally {
        // The document handle is recycled whether the writes succeed or fail.
        doc.recycle();
      }
    } catch (Exception e) {
      throw new RuntimeException(e);
    }

    this.synchronizer.lotusContactAdded();
  }

  @Override
  public final void syncDocument(Contact contact) throws SyncException
  {
    // Contacts excluded by category are only dropped from the index, by display name; the base
    // removal is skipped and no delete is reported.
    if (!BaseSyncer.shouldSync(contact, this.settings))
    {
      this.index.removeUid(contact.displayName);

      log.debug(String.format(SyncMessages.NOT_REMOVED_BY_CATEGORY, contact, contact.displayName));

      return;
    }
    super.syncDocument(contact);
    this.synchronizer.lotusContactDeleted();
  }
}
