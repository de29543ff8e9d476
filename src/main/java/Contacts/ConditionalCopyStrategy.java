/*
 * Copies a Notes contact onto its Google counterpart, syncing Notes groups first. This happens
 * only when the Google side is writable and either older than the Notes side or not modified since
 * its own last sync.
 */
package Contacts;

import Syncronization.Settings.Settings;
import Syncronization.Synchronizer;
import Xml.Index.AddressIndex;

import lotus.domino.NotesException;

final class ConditionalCopyStrategy extends BaseSyncer
{
  public ConditionalCopyStrategy(AddressIndex regularIndex, Settings settings, Synchronizer context, ContactDirectory builder, GroupSyncEngine groupSyncEngine, ContactBatcher executor)
  {
    super(regularIndex, settings, context, builder, groupSyncEngine, executor);
  }

  @Override
  public final void resolve(Contact lotusContact, Contact googleContact) throws NotesException {
    if (googleContact.readOnly) {
      return;
    }

    // Example: Google modified at 10:00 and Notes at 11:00 gives a copy. Google modified at 12:00
    // with lastSync also at 12:00 gives a copy too. Google modified at 12:00 with lastSync at
    // 09:00 and Notes at 11:00 gives none.
    if ((googleContact.lastModified.compareTo(lotusContact.lastModified) < 0) || (ContactUtil.sameTimeAsDateTime(googleContact.lastModified, googleContact.lastSync)))
    {
      groupSyncEngine.syncNoteGroups((LotusContact)lotusContact, (GoogleContact)googleContact);
      super.propagate(lotusContact, googleContact);
    }
  }
}
