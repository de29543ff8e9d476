/*
 * SyncTask that ignores every contact passed to it; one-way modes use it for the side that must
 * stay untouched.
 */
package Contacts;

import Syncronization.Settings.Settings;
import Xml.Index.AddressIndex;

final class NoOpSyncHandler extends SyncTask {

    public NoOpSyncHandler(AddressIndex index, Settings settings) {
        super(index, settings);
    }

    @Override
    public final void process(Contact contact) {
    }

    @Override
    public final void syncDocument(Contact contact) {
    }
}
