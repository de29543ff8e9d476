/*
 * Wraps one Google ContactEntry as a Contact so the sync rules can compare and copy it against
 * Lotus contacts. The constructor normalizes user-defined field keys and reads the Lotus id and
 * last sync time from the address index. It then builds each contact section from the entry.
 * Writes never go straight to Google: commit and update only queue batch operations on the shared
 * ContactBatcher.
 */
package Contacts;

import Contacts.ContactTypes.DocType;
import Syncronization.MailHeaders;
import Syncronization.Settings.Settings;
import Utils.errors.SyncException;
import Xml.Index.AddressIndex;

import com.google.gdata.data.batch.BatchOperationType;
import com.google.gdata.data.contacts.ContactEntry;
import com.google.gdata.data.contacts.UserDefinedField;

import java.util.ArrayList;
import java.util.HashMap;

import lotus.domino.Database;
import lotus.domino.NotesException;

import org.apache.log4j.Logger;

public final class GoogleContact extends Contact {
    private static Logger logger = Logger.getLogger("mainlogger");

    public ContactEntry entry;
    private AddressIndex index;
    private ContactBatcher state;
    private GroupSyncEngine groupSyncEngine;
    private Database database;
    private Settings settings;

    public GoogleContact(ContactEntry entry, AddressIndex index, ContactBatcher state, GroupSyncEngine groupSyncEngine, Database database, Settings settings) {
        this.entry = entry;
        this.index = index;
        this.state = state;
        this.groupSyncEngine = groupSyncEngine;
        docType = DocType.Google;
        this.database = database;
        this.settings = settings;
        if (entry != null && entry.getUserDefinedFields() != null) {
            HashMap<String, UserDefinedField> newHash = new HashMap<String, UserDefinedField>();
            ArrayList<UserDefinedField> noKey = new ArrayList<UserDefinedField>();

            for (UserDefinedField udf : entry.getUserDefinedFields()) {

                if (udf == null)
                    continue;

                // Blank or repeated keys are set aside for renaming, and the first field seen with
                // a given key keeps it. newHash only tracks which keys are already taken.
                if (ContactUtil.isBlank(udf.getKey()) || newHash.containsKey(udf.getKey()))
                    noKey.add(udf);
                else
                    newHash.put(udf.getKey(), udf);
            }

            long counter = 0;

            // fields without a unique key get the next free "UserField_<n>" key
            for (UserDefinedField udf : noKey) {
                String s;
                // Example: for keys a, blank, a and UserField_1, the fields a and UserField_1 keep
                // their keys. The blank field skips the taken UserField_1 and gets UserField_2,
                // and the second a gets UserField_3.
                do {
                    counter++;
                    s = "UserField_" + counter;
                } while (newHash.containsKey(s));

                udf.setKey(s);
                newHash.put(udf.getKey(), udf);
            }
        }

        this.uri = entry.getId();

        // displayName receives the Lotus unid mapped to this Google id, when the index has one.
        if (this.index.unidById.containsKey(this.uri))
            this.displayName = this.index.unidById.get(this.uri);

        this.rawName = entry.getSelfLink().getHref();

        // The entry's update time can only raise lastModified, never lower it.
        if (entry.getUpdated().compareTo(this.lastModified) > 0)
            this.lastModified = entry.getUpdated();

        if (this.index.updatedById.containsKey(this.uri))
            this.lastSync = this.index.updatedById.get(this.uri);

        // The sections are built after lastModified is settled, since ContactDetails receives that
        // value. markEmpty runs last so that it sees every section.
        this.name = new NameContact(entry, this);
        this.emails = new EmailContact(entry, this);
        this.addresses = new PostalAddressContact(entry, this);
        this.phones = new PhoneContact(entry, this);
        this.dates = new BirthdayEventsReader(entry, this);
        this.relations = new RelationContact(entry, this);
        this.extras = new ContactDetails(entry, this.state, this.groupSyncEngine, this.lastModified, this);
        this.markEmpty(this.settings);
    }

    @Override
    protected final void addFieldsTo(MailHeaders headers) {
        // Resets the headers before the base class adds this contact's fields.
        headers.reset();
        super.addFieldsTo(headers);
    }

    @Override
    public final boolean update() throws SyncException {
        // Backs up the entry, then queues it for deletion on Google; the method always returns
        // true.
        ContactHelper.backupContact(this.entry);
        state.enqueue(null, entry, BatchOperationType.DELETE, this.displayName);
        return true;
    }

    @Override
    public final void commit() {
        try {
            // Tags the entry with the Notes replica id and the Lotus unid before filling and
            // queuing it. A NotesException is rethrown as an unchecked exception.
            ContactHelper.setExtendedProperty(entry, "LotusContactUnid", database.getReplicaID(), this.displayName);
        } catch (NotesException e) {
            throw new RuntimeException(e);
        }

        ContactUpdater update = new ContactUpdater(entry, false, this.state, this.displayName, this.groupSyncEngine, this.settings);
        this.addFieldsTo(update);
        state.enqueue(null, entry, BatchOperationType.UPDATE, this.displayName);
    }
}
