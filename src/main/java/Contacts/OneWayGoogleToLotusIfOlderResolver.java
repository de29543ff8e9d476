/*
 * One-way rule that copies a Google contact onto its Lotus counterpart when the Lotus copy is
 * older, or when its lastModified matches its lastSync. Read-only Lotus contacts are never
 * touched. Otherwise, a newer Lotus edit is kept.
 */
package Contacts;

import Syncronization.Settings.Settings;
import Syncronization.Synchronizer;
import Xml.Index.AddressIndex;

final class OneWayGoogleToLotusIfOlderResolver extends BaseSyncer {

    public OneWayGoogleToLotusIfOlderResolver(AddressIndex par_index, Settings par_settings, Synchronizer par_synch, ContactDirectory par_ctx,
        GroupSyncEngine groupSyncEngine, ContactBatcher par_syncer) {
        super(par_index, par_settings, par_synch, par_ctx, groupSyncEngine, par_syncer);
    }

    @Override
    public final void resolve(Contact lotusContact, Contact googleContact) {
        if (lotusContact.readOnly)
            return;

        if (lotusContact.lastModified.compareTo(googleContact.lastModified) < 0) {
            super.propagate(googleContact, lotusContact);
        } else if (ContactUtil.sameTimeAsDateTime(lotusContact.lastModified, lotusContact.lastSync))
            super.propagate(googleContact, lotusContact);
    }
}
