/*
 * Google-side SyncTask: creates Google contacts from Lotus contacts and removes them through the
 * base task. New entries are built locally, tagged with the Lotus id and queued as batch inserts
 * on the shared ContactBatcher, so nothing is sent until the batch runs.
 */
package Contacts;

import Syncronization.Settings.Settings;
import Syncronization.Synchronizer;
import Utils.errors.SyncException;
import Xml.Index.AddressIndex;

import com.google.gdata.data.batch.BatchOperationType;
import com.google.gdata.data.contacts.ContactEntry;

import lotus.domino.Database;
import lotus.domino.NotesException;

import org.apache.log4j.Logger;

final class GoogleContactWriter extends SyncTask {
    private static Logger logger = Logger.getLogger("mainlogger");

    private ContactBatcher state;
    private GroupSyncEngine groupSyncEngine;
    private Synchronizer synchronizer;
    private Database database;

    public GoogleContactWriter(AddressIndex index, Settings settings, ContactBatcher par_state, GroupSyncEngine groupSyncEngine, Synchronizer par_synch,
        Database par_db, ContactDirectory syncContext) {
        super(index, settings);
        this.state = par_state;
        this.groupSyncEngine = groupSyncEngine;
        this.synchronizer = par_synch;
        this.database = par_db;
    }

    @Override
    public final void process(Contact contact) throws SyncException {
        // An empty contact is logged with its first primary email, when present, and its display
        // name, then skipped.
        if (contact.empty) {
            logger.debug(String.format(SyncMessages.EMPTY_CONTACT_SKIPPED, 
                (contact.emails.primaryEmails.size() > 0 ? contact.emails.primaryEmails.get(0).getValue() + " " : "") + "(" + contact.displayName + ")"
            ));
            return;
        }

        LotusContact lotusContact = contact instanceof LotusContact ? (LotusContact)contact : null;

        // Only Lotus contacts can be written to Google; any other contact type raises a
        // SyncException.
        if (lotusContact == null)
            throw new SyncException("parLotusContact is not LotusContact");

        // Contacts filtered out by the category settings are skipped and not counted.
        if (!BaseSyncer.shouldSync(lotusContact, settings)) {
            logger.debug(String.format(SyncMessages.SKIPPED_BY_CATEGORY, lotusContact, lotusContact.displayName));
            return;
        }

        ContactEntry res = new ContactEntry();
        // A fresh ContactEntry is filled from the Lotus contact's sections through ContactUpdater.
        // This call passes true, where GoogleContact.commit passes false.
        ContactUpdater update = new ContactUpdater(res, true, this.state, lotusContact.displayName, this.groupSyncEngine, this.settings);
        lotusContact.addFieldsTo(update);

        try {
            ContactHelper.setExtendedProperty(res, "LotusContactUnid", database.getReplicaID(), lotusContact.displayName);
        } catch (NotesException e) {
            throw new RuntimeException(e);
        }

        // The Lotus contact is passed along with the insert. The created count rises as soon as
        // the insert is queued, before the batch has run.
        state.enqueue(lotusContact, res, BatchOperationType.INSERT, lotusContact.displayName);
        synchronizer.incrementCreated();
    }

    @Override
    public final void syncDocument(Contact contact) throws SyncException {
        // A filtered contact is dropped from the index but not deleted, and is not counted.
        if (!BaseSyncer.shouldSync(contact, settings)) {
            index.removeEntry(contact.uri);
            logger.debug(String.format(SyncMessages.NOT_REMOVED_BY_CATEGORY, contact, contact.uri));
            return;
        }

        // A removal is counted only after the base removal returns without throwing.
        super.syncDocument(contact);
        synchronizer.incrementRemoved();
    }
}
