/*
 * Resolves a Notes/Google contact pair by always copying the Notes contact onto the Google one,
 * syncing Notes groups first. A read-only Google contact is left untouched.
 */
package Contacts;

import Syncronization.Settings.Settings;
import Syncronization.Synchronizer;
import Xml.Index.AddressIndex;

import lotus.domino.NotesException;

final class AlwaysCopyStrategy extends BaseSyncer
{
  public AlwaysCopyStrategy(AddressIndex regularIndex, Settings settings, Synchronizer context, ContactDirectory builder, GroupSyncEngine groupSyncEngine, ContactBatcher executor)
  {
    super(regularIndex, settings, context, builder, groupSyncEngine, executor);
  }

  @Override
  public final void resolve(Contact lotusContact, Contact googleContact) throws NotesException {
    // Any other pair types fail the casts below with a ClassCastException.
    if (googleContact.readOnly) {
      return;
    }
    groupSyncEngine.syncNoteGroups((LotusContact)lotusContact, (GoogleContact)googleContact);
    super.propagate(lotusContact, googleContact);
  }
}
