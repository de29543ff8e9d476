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
    public final void resolve(Contact n1, Contact n2) throws NotesException, SyncException {
        // At least one side must be writable or no direction is possible.
        if (n1.readOnly && n2.readOnly)
            throw new SyncException("Both IBM Notes and google docs are readonly");

        // A missing sync time counts as the epoch, so every modification looks newer than it.
        Date lotusSyncTime = settings.syncDates.containsKey(DocType.Lotus) ? settings.syncDates.get(DocType.Lotus).getValue() : new Date(0);
        Date googleSyncTime = settings.syncDates.containsKey(DocType.Google) ? settings.syncDates.get(DocType.Google).getValue() : new Date(0);
        Date docLastMod = new Date(0);
        Date otherLastMod;

        if (n1.docType == DocType.Lotus) {
            docLastMod = lotusSyncTime;
            otherLastMod = googleSyncTime;
        } else {
            docLastMod = googleSyncTime;
            otherLastMod = lotusSyncTime;
        }

        // n2 is the source when n1 is read-only-safe to overwrite and either n1 has not changed
        // since its side's sync or n2 changed since the other side's sync; a read-only n2 always
        // wins.
        boolean makeN2Source = n2.readOnly || (!n1.readOnly && (n1.lastModified.compareTo(docLastMod) <= 0 || n2.lastModified.compareTo(otherLastMod) >= 0));
        Contact useN2 = makeN2Source ? n2 : n1;
        Contact nn = makeN2Source ? n1 : n2;

        LotusContact lotusContact = useN2 instanceof LotusContact ? (LotusContact)useN2 : null;
        GoogleContact googleContact = nn instanceof GoogleContact ? (GoogleContact)nn : null;

        // Groups are synced only when copying from Lotus into Google.
        if (lotusContact != null && googleContact != null)
            groupSyncEngine.syncNoteGroups(lotusContact, googleContact);

        super.propagate(useN2, nn);
    }
}
