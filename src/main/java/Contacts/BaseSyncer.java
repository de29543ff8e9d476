/*
 * Copies one contact's fields onto its counterpart, and decides from the category settings whether
 * a contact takes part in synchronization. propagate skips empty contacts, and it skips pairs
 * where neither side passes shouldSync. Otherwise it hands the source's parts to a
 * ContactDataUpdater built on the target, commits the target and reports the update to the parent
 * Synchronizer by document type. shouldSync can add newly seen category keys to the shared
 * Settings lists, so calling it changes settings. resolve is meant to be overridden; here it
 * always throws.
 */
package Contacts;

import Syncronization.Settings.Settings;
import Syncronization.Synchronizer;

import Utils.errors.SyncException;

import Xml.Index.AddressIndex;

import java.util.ArrayList;
import java.util.Map;

import lotus.domino.NotesException;

import org.apache.log4j.Logger;

class BaseSyncer {

  private static Logger LOG = Logger.getLogger("mainlogger");
  protected Settings settings;
  private Synchronizer synchronizer;
  protected GroupSyncEngine groupSyncEngine;

  public BaseSyncer(AddressIndex index, Settings settings, Synchronizer parent, ContactDirectory myContacts,
                    GroupSyncEngine groupSyncEngine, ContactBatcher batcher) {
    this.settings = settings;
    this.synchronizer = parent;
    this.groupSyncEngine = groupSyncEngine;
  }

  public void resolve(Contact notesContact, Contact googleContact) throws SyncException, NotesException {
    throw new RuntimeException("Not available");
  }

  /**
   * Because this method is final, subclasses can't get around the empty and category checks or the
   * update notifications.
   */
  public final void propagate(Contact from, Contact to) {
    // Empty contacts (see markEmpty) are logged with their first primary email, or "-no email-",
    // and are never copied.
    if (from.empty) {
      LOG.debug(String.format(SyncMessages.EMPTY_CONTACT_SKIPPED_DETAIL, from.emails.primaryEmails.size() > 0 ? from.emails.primaryEmails.get(0).getValue() : "-no email-", from.rawName, from.uri));
      return;
    }
    // A pair is still copied when only the target side passes the category filter.
    if (!shouldSync(from, settings) && !shouldSync(to, settings)) {
      LOG.debug(String.format(SyncMessages.SKIPPED_BY_CATEGORY,
              from, from.rawName != null ? from.rawName : from.uri));
      return;
    }

    // commit is called only after every part of the source has been handed to the updater.
    ContactDataUpdater fieldSetter = new ContactDataUpdater(to);
    from.addFieldsTo(fieldSetter);
    to.commit();
    // A NotSet document type only logs a warning, and the target has already been committed by
    // then.
    if (to.docType == ContactTypes.DocType.Google) {
      this.synchronizer.googleContactUpdated();
    } else if (to.docType == ContactTypes.DocType.Lotus) {
      this.synchronizer.lotusContactUpdated();
    } else {
      LOG.warn(String.format(SyncMessages.UNDEFINED_DOC_TYPE, from.rawName));
    }
  }

  /**
   * Returns true at once when all categories are synced. A contact with no groups follows the
   * sync-empty setting; otherwise one matching group is enough. Example: groups {"Friends" -> ""}
   * with selected ["friends"] gives true through the case-insensitive key match.
   */
  public static boolean shouldSync(Contact contact, Settings settings) {
    if (settings.isContCategsSyncAll()) {
      return true;
    }

    boolean shouldSync = false;

    if (contact.extras.groups.size() <= 0) {
      shouldSync = settings.isContCategsSyncEmpty();
    } else {
      // Lower-cased copies let keys match regardless of case. They are extended along with the
      // settings, so a key that differs only in case is not registered twice in one call.
      ArrayList<String> categsMapped = new ArrayList<>();
      for (String item : settings.getContCategs()) {
        categsMapped.add(item.toLowerCase());
      }
      ArrayList<String> categsSelMapped = new ArrayList<>();
      for (String item : settings.getContCategsSelected()) {
        categsSelMapped.add(item.toLowerCase());
      }
      for (Map.Entry<String, String> field : contact.extras.groups.entrySet()) {
        // Values with a resolvable category name are matched by that name against the selected
        // system categories; other entries are matched by key, case-insensitively.
        if (!ContactUtil.isBlank(field.getValue()) && !ContactUtil.isBlank(Settings.getCategoryName(field.getValue()))) {
          for (String cat : settings.getContCategsSystSelected()) {
            // Unlike the key match, system category names are compared case-sensitively.
            if (Settings.getCategoryName(field.getValue()).equals(cat)) {
              shouldSync = true;
            }
          }
        } else {
          // unknown categories are registered in the settings
          if (!categsMapped.contains(field.getKey().toLowerCase())) {
            ArrayList<String> array = settings.getContCategs();
            array.add(field.getKey());
            settings.setContCategs(array);
            categsMapped.add(field.getKey().toLowerCase());
            // With sync-new on, a new key is also selected, so the check below already passes for
            // it in this call.
            if (settings.isContCategsSyncNew()) {
              ArrayList<String> array2 = settings.getContCategsSelected();
              array2.add(field.getKey());
              settings.setContCategsSelected(array2);
              categsSelMapped.add(field.getKey().toLowerCase());
            }
          }
          if (categsSelMapped.contains(field.getKey().toLowerCase())) {
            shouldSync = true;
          }
        }
      }
    }

    // Notes contacts still sync when moving to My Contacts is on and My Contacts ("/base/6") is
    // a selected system category.
    if (!shouldSync && contact.docType == ContactTypes.DocType.Lotus
            && settings.isContMoveToMyContacts()) {
      for (String cat : settings.getContCategsSystSelected()) {
        if (cat.equals(Settings.getCategoryName("/base/6"))) {
          shouldSync = true;
        }
      }
    }
    return shouldSync;
  }
}
