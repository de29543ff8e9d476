/*
 * Two-way rule that decides which contact of a matched pair overwrites the other. It compares each
 * side's lastModified with the sync date recorded for that side. When the chosen source is Lotus
 * and the target is Google, groups are synced before the fields are copied.
 */
package Contacts;

import Contacts.ContactTypes.DocType;
import Syncronization.Settings.Settings;
import Syncronization.Synchronizer;
import Utils.errors.SyncException;
import Xml.Index.AddressIndex;

import java.util.Date;

import lotus.domino.NotesException;

final class TwoWayConflictResolver extends BaseSyncer {

    public TwoWayConflictResolver(AddressIndex par_index, Settings par_settings, Synchronizer par_synch, ContactDirectory par_ctx,
        GroupSyncEngine groupSyncEngine, ContactBatcher par_syncer) {
        super(par_index, par_settings, par_synch, par_ctx, groupSyncEngine, par_syncer);
    }

    @Override
    public final void resolve(Contact docA, Contact docB) throws NotesException, SyncException {
        // When both sides are read-only, neither can be written, so a SyncException is raised
        // instead of choosing a side.
        if (docA.readOnly && docB.readOnly)
            throw new SyncException("Both IBM Notes and google docs are readonly");

        // A side with no recorded sync date uses the epoch, so any modification on that side
        // counts as newer.
        Date lotusSyncTime = settings.syncDates.containsKey(DocType.Lotus) ? settings.syncDates.get(DocType.Lotus).getValue() : new Date(0);
        Date googleSyncTime = settings.syncDates.containsKey(DocType.Google) ? settings.syncDates.get(DocType.Google).getValue() : new Date(0);
        Date syncTimeA = new Date(0);
        Date syncTimeB;

        // Each document is compared with its own side's sync date. For example, if docA is a Lotus
        // contact last modified before the Lotus sync date, docB becomes the source even if docB
        // is unchanged.
        if (docA.docType == DocType.Lotus) {
            syncTimeA = lotusSyncTime;
            syncTimeB = googleSyncTime;
        } else {
            syncTimeA = googleSyncTime;
            syncTimeB = lotusSyncTime;
        }

        // docB is the source when docA is read-only-safe to overwrite and either docA has not changed
        // since its side's sync or docB changed since the other side's sync; a read-only docB always
        // wins.
        boolean docBIsSource = docB.readOnly || (!docA.readOnly && (docA.lastModified.compareTo(syncTimeA) <= 0 || docB.lastModified.compareTo(syncTimeB) >= 0));
        Contact source = docBIsSource ? docB : docA;
        Contact target = docBIsSource ? docA : docB;

        LotusContact lotusContact = source instanceof LotusContact ? (LotusContact)source : null;
        GoogleContact googleContact = target instanceof GoogleContact ? (GoogleContact)target : null;

        if (lotusContact != null && googleContact != null)
            groupSyncEngine.syncNoteGroups(lotusContact, googleContact);

        super.propagate(source, target);
    }
}
