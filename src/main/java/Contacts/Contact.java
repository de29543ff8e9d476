package Contacts;

import Syncronization.MailHeaders;
import Syncronization.Settings.Settings;

import Utils.errors.SyncException;

import com.google.gdata.data.DateTime;

/**
 * One side of a synced contact; lastModified and lastSync start at epoch zero until loaded.
 */
abstract class Contact extends ContactPart {

  public String uri;
  public String rawName;
  public String displayName;
  public ContactTypes.DocType docType = ContactTypes.DocType.NotSet;
  boolean empty = false;
  boolean readOnly = false;
  ContactInfo name;
  EmailInfo emails;
  AddressInfo addresses;
  PhoneInfo phones;
  DateInfo dates;
  RelationInfo relations;
  NameInfo extras;
  DateTime lastModified = new DateTime(0l);
  java.util.Date lastSync = new java.util.Date(0l);

  public abstract boolean update() throws SyncException;

  public abstract void commit();

  /**
   * Each part is passed to the headers handler in a fixed order: name, emails, addresses, phones,
   * dates, relations, extras.
   */
  protected void addFieldsTo(MailHeaders headers) {
    headers.handle(this.name);
    headers.handle(this.emails);
    headers.handle(this.addresses);
    headers.handle(this.phones);
    headers.handle(this.dates);
    headers.handle(this.relations);
    headers.handle(this.extras);
  }

  /**
   * Marks a contact empty only when skipping is enabled and it has no name of any form (company
   * name included), phones or addresses; emails do not count.
   */
  protected final void markEmpty(Settings settings) {
    if (settings.isContSkipEmpty()
            && ContactUtil.isBlank(this.name.fullName)
            && ContactUtil.isBlank(this.name.givenName)
            && ContactUtil.isBlank(this.name.familyName)
            && ContactUtil.isBlank(this.extras.orgName)
            && this.phones.numbers.isEmpty()
            && this.addresses.entries.isEmpty()) {
      this.empty = true;
    }
  }

  /**
   * Gives "Given Family (email)", falls back to full name, or the first primary email alone when
   * no name exists.
   */
  @Override
  public String toString() {
    String result = "";
    if (!ContactUtil.isBlank(this.name.givenName)
            || !ContactUtil.isBlank(this.name.familyName)) {
      result = (this.name.givenName + " " + this.name.familyName).trim();
    } else if (!ContactUtil.isBlank(this.name.fullName)) {
      result = this.name.fullName;
    }
    if (this.emails.primaryEmails.size() > 0) {
      result = ContactUtil.isBlank(result)
              ? this.emails.primaryEmails.get(0).getValue()
              : result + " (" + this.emails.primaryEmails.get(0).getValue() + ")";
    }
    return result;
  }
}
