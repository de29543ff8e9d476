/*
 * One-way rule that always copies the Google contact onto its Lotus counterpart, whatever the
 * timestamps, unless the Lotus contact is read-only, in which case nothing happens.
 */
package Contacts;

import Syncronization.Settings.Settings;
import Syncronization.Synchronizer;
import Xml.Index.AddressIndex;

final class OneWayGoogleToLotusResolver extends BaseSyncer {
    public OneWayGoogleToLotusResolver(AddressIndex par_index, Settings par_settings, Synchronizer par_synch, ContactDirectory par_ctx,
        GroupSyncEngine groupSyncEngine, ContactBatcher par_syncer) {
        super(par_index, par_settings, par_synch, par_ctx, groupSyncEngine, par_syncer);
    }

    @Override
    public final void resolve(Contact lotusContact, Contact googleContact) {
        if (lotusContact.readOnly)
            return;

        super.propagate(googleContact, lotusContact);
    }
}
