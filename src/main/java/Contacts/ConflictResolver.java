/*
 * Decides which side of a Notes/Google contact pair wins a conflict, then copies the winner onto
 * the other side through the inherited propagate. Read-only flags are checked first. After that,
 * each side's last-modified time is compared with the other side's and with its own last-sync
 * time, using the five-second tolerance of sameTimeAsDateTime. When Notes wins, its groups are
 * synced to the Google contact before the fields are copied.
 */
package Contacts;

import Syncronization.Settings.Settings;
import Syncronization.Synchronizer;

import Utils.errors.SyncException;

import Xml.Index.AddressIndex;

import lotus.domino.NotesException;

import org.apache.log4j.Logger;

final class ConflictResolver extends BaseSyncer {

  @SuppressWarnings("unused")
  private static Logger LOG = Logger.getLogger("mainlogger");

  public ConflictResolver(AddressIndex index, Settings settings, Synchronizer parent, ContactDirectory myContacts,
                          GroupSyncEngine groupSyncEngine, ContactBatcher batcher) {
    super(index, settings, parent, myContacts, groupSyncEngine, batcher);
  }

  @Override
  public final void resolve(Contact notesContact, Contact googleContact) throws SyncException, NotesException {
    // Example: neither side is read-only, Notes was modified at 20 s after a sync at 0 s, and
    // Google was modified at 10 s. Notes is newer and has changed since its sync, so Notes wins.
    boolean notesWins;
    if (notesContact.readOnly && googleContact.readOnly) {
      throw new SyncException("Both Notes and Google docs are readonly");
    } else if (notesContact.readOnly) {
      notesWins = true;
    } else if (googleContact.readOnly) {
      notesWins = false;
    } else if (ContactUtil.sameTimeAsDateTime(notesContact.lastModified,
            notesContact.lastSync) && ContactUtil.sameTimeAsDateTime(
            googleContact.lastModified, googleContact.lastSync)) {
      notesWins = (googleContact.lastModified.compareTo(notesContact.lastModified) > 0);
    } else if (notesContact.lastModified.compareTo(googleContact.lastModified) > 0
            && !ContactUtil.sameTimeAsDateTime(notesContact.lastModified, notesContact.lastSync)) {
      notesWins = true;
    } else if (notesContact.lastModified.compareTo(googleContact.lastModified) < 0
            && ContactUtil.sameTimeAsDateTime(googleContact.lastModified, googleContact.lastSync)
            && !ContactUtil.sameTimeAsDateTime(notesContact.lastModified, notesContact.lastSync)) {
      notesWins = true;
    } else {
      notesWins = false;
    }
    if (notesWins) {
      // The casts require the Notes side to be a LotusContact and the Google side a GoogleContact;
      // any other type throws ClassCastException.
      this.groupSyncEngine.syncNoteGroups((LotusContact) notesContact, (GoogleContact) googleContact);
      super.propagate(notesContact, googleContact);
    } else {
      super.propagate(googleContact, notesContact);
    }
  }
}
