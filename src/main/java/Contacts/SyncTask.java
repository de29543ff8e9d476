package Contacts;

import Syncronization.Settings.Settings;

import Utils.errors.SyncException;

import Xml.Index.AddressIndex;

import org.apache.log4j.Logger;

/**
 * Base for per-contact work steps that record processed contacts in the address index.
 */
abstract class SyncTask {

  protected AddressIndex index;
  protected Settings settings;

  @SuppressWarnings("unused")
  private static Logger LOG = Logger.getLogger("mainlogger");

  protected SyncTask(AddressIndex index, Settings settings) {
    this.index = index;
    this.settings = settings;
  }

  public abstract void process(Contact contact) throws SyncException;

  /**
   * Deletes this side, then drops the pair from the index by URI (the Google id), or by raw name
   * (the self link) when no URI exists; nothing is dropped when both are blank.
   */
  public void syncDocument(Contact contact) throws SyncException {
    contact.update();
    if (!ContactUtil.isBlank(contact.uri)) {
      this.index.removeEntry(contact.uri);
    } else if (!ContactUtil.isBlank(contact.rawName)) {
      this.index.removeBySelfUri(contact.rawName);
    }
  }
}
