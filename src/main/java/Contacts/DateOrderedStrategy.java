/*
 * Resolves a contact pair by choosing which side to copy from. By default docA is copied onto
 * docB. The direction reverses when docB is read-only, or when only docB changed since its side's
 * last sync. Last sync times come from settings per side. Notes groups are synced only when the
 * source is Notes and the target is Google.
 */
package Contacts;

import Syncronization.Settings.Settings;
import Syncronization.Synchronizer;
import Utils.errors.SyncException;
import Xml.Index.AddressIndex;

import java.util.Date;

import lotus.domino.NotesException;

final class DateOrderedStrategy extends BaseSyncer
{
  public DateOrderedStrategy(AddressIndex regularIndex, Settings settings, Synchronizer context, ContactDirectory builder, GroupSyncEngine groupSyncEngine, ContactBatcher executor)
  {
    super(regularIndex, settings, context, builder, groupSyncEngine, executor);
  }

  @Override
  public final void resolve(Contact docA, Contact docB) throws SyncException, NotesException {
    // With neither side writable no copy can be made, so the pair is rejected.
    if (docA.readOnly && docB.readOnly) {
      throw new SyncException("Both IBM Notes and google docs are readonly");
    }

    // A side with no recorded sync date uses the epoch, so any modification counts as newer than
    // the last sync.
    Date lotusSyncTime = this.settings.syncDates.containsKey(ContactTypes.DocType.Lotus) ? this.settings.syncDates.get(ContactTypes.DocType.Lotus).getValue() : new Date(0L);

    Date googleSyncTime = this.settings.syncDates.containsKey(ContactTypes.DocType.Google) ? this.settings.syncDates.get(ContactTypes.DocType.Google).getValue() : new Date(0L);

    Date dateA;
    Date dateB;
    // dateA is always the last sync time of docA's own side, and dateB that of docB's side.
    if (docA.docType == ContactTypes.DocType.Lotus) {
      dateA = lotusSyncTime;
      dateB = googleSyncTime;
    } else {
      dateA = googleSyncTime;
      dateB = lotusSyncTime;
    }

    // Copy from B to A when A can't be changed or only B changed since the last sync
    boolean reversed = false;
    if (docB.readOnly) {
      reversed = true;
    }
    else if ((!docA.readOnly) && (docB.lastModified.compareTo(dateB) > 0) && (docA.lastModified.compareTo(dateA) < 0))
    {
      // Example: both sides last synced at 09:00. docB modified at 10:00 and docA at 08:00
      // reverses the copy to B onto A. If docA was modified at 09:30 instead, A still overwrites
      // B.
      reversed = true;
    }

    Contact source;
    Contact target;
    if (reversed) {
      source = docB;
      target = docA;
    } else {
      source = docA;
      target = docB;
    }

    if ((source instanceof LotusContact) && (target instanceof GoogleContact)) {
      groupSyncEngine.syncNoteGroups((LotusContact)source, (GoogleContact)target);
    }
    super.propagate(source, target);
  }
}
