/*
 * Message templates and fixed texts used in logs, errors and written fields. Templates are filled
 * with String.format, where each %s takes the next argument in order. Too few arguments throws
 * MissingFormatArgumentException, and extra ones are ignored.
 */
package Contacts;

public final class SyncMessages
{
  /**
   * Takes one argument: the optional bracketed primary email joined with the contact URI.
   */
  public static String EMPTY_CONTACT_SKIPPED = "Empty contact skipped: %s";
  /**
   * Takes the contact and its URI.
   */
  public static String SKIPPED_BY_CATEGORY = "Contact is skipped by category: %s (%s)";
  /**
   * Takes the contact and its display name.
   */
  public static String NOT_REMOVED_BY_CATEGORY = "Contact is not removed by category: %s (%s)";
  public static String EMPTY_CONTACT_SKIPPED_DETAIL = "Empty contact skipped (%s): %s/%s";
  public static String UNDEFINED_DOC_TYPE = "Undefined DocType property of the document: %s.";
  public static String UNID_NOT_DEFINED = "UNID is not defined %s";
  public static String CANT_RETRIEVE_CONTACT_URI = "Can't retrieve one contact: %s, Uri: %s";
  public static String BATCH_RUN_ERROR = "Error while contacts batch run: %s";
  public static String INTERRUPT_REASON = "Interrupt reason:";
  public static String STATUS_REASON = "Status reason:";
  public static String NO_ID_OR_BATCH_ID = "Processed contact doesn't have neither ID nor BatchID %s";
  public static String NO_ID_BATCH_ID_PRESENT = "Processed contact doesn't have ID. BatchId: %s %s";
  public static String NO_BATCH_ID = "Processed contact doesn't have BatchId. ID: %s %s";
  public static String BATCH_ABSENT = "Contact's batch is absent. Id: %s, BatchId: %s";
  public static String BATCH_STATUS_NULL = "Contact's batch status is null: %s %s";
  public static String BATCH_STATUS_UNEXPECTED = "Unexpected contact's batch status code: %s %s";
  public static String REPROCESS_NOT_FOUND = "Can't reprocess contact because it's not found in the store. BatchId: %s";
  public static String SELF_URI_MISSING = "Can't find self URI for event: %s";
  public static String CANT_RETRIEVE_ONE_CONTACT = "Can't retrieve one contact (%s): %s %s";
  public static String CANT_RETRIEVE_CONTACT = "Can't retrieve the contact: %s";
  public static String LOTUS_NO_GOOGLE_ID = "IBM Notes contacts being retrieved do not require Google ID: %s";
  public static String UNEXPECTED_OPERATION_TYPE = "Unexpected operation type: %s";
  public static String CANT_CONNECT_GOOGLE_ATTEMPT = "Can't connect to Google (attempt: %s): %s";
  public static String CANT_RETRIEVE_UNPROCESSED = "Can't retrieve unprocessed contacts: %s";
  public static String INITIAL_SYNC_REMOVING_GOOGLE = "Initial contacts sync: removing %s Google contacts...";
  public static String INITIAL_SYNC_REMOVED_GOOGLE = "Initial contacts sync: removed %s Google contacts...";
  public static String INITIAL_SYNC_REMOVING_LOTUS = "Initial contacts sync: removing %s IBM Notes contacts...";
  public static String INITIAL_SYNC_REMOVED_LOTUS = "Initial contacts sync: removed %s IBM Notes contacts...";
  public static String CONTACTS_DB_SERVER_PATH = "Contacts database server %s, path: %s";
  public static String UNEXPECTED_FIRST_SYNC_MODE = "Unexpected first sync mode: %s";
  public static String FIND_UNPROCESSED_ERROR = "Error while FindLotusUnprContacts: %s. Debug: %s";
  public static String DOCS_BEFORE_SYNC = "Documents in contacts view before sync: %s";
  public static String SYNCHRONIZING_CONTACTS = "Synchronizing contacts...";
  public static String WRONG_CONTACTS_DATABASE = "Wrong contacts database: it doesn't contain view 'People'";
  public static String UNEXPECTED_SYNC_TYPE = "Unexpected sync type: %s";
  public static String NOT_AUTH_DELETE = "You are not authorized to delete documents in IBM Notes database.";
  public static String NOT_AUTH_CREATE = "You are not authorized to create documents in IBM Notes database.";
  public static String INSUFFICIENT_ACCESS = "You have insufficient access level to IBM Notes database.";
  public static String CANT_CONVERT_USERNAME = "Can't convert username \"%s\" to abbreviated name: %s";
  /**
   * Takes four arguments in order.
   */
  public static String CANT_OPEN_DATABASE_DETAIL = "Can't open IBM Notes database %s!!%s (Error: %s%s)";
  public static String CANT_OPEN_CONTACTS_DB = "Can't open contacts database";
  public static String UNEXPECTED_LOCAL_DB_TYPE = "Unexpected local database type: %s";
  public static String VIEW_PEOPLE_ABSENT = "View People is absent in Contacts database";
  public static String CANT_OPEN_DATABASE_ERROR = "Can't open IBM Notes database (%s): %s";
  public static String CANT_OPEN_PRIVATE_ADDRESS_BOOK = "Can't open private Address Book: %s";
  /**
   * Has no placeholders. wrapWithMarker places it between "-=[" and "]=-", and stripSyncMarker
   * removes up to the first "]=-" after the opening tag. This text must therefore never contain
   * "]=-", or removal would stop inside it and leave a fragment.
   */
  public static String TRIAL_VERSION_NOTICE = "This entry is synchronized by the trial version of ContactBridge. Please visit www.contactbridge.example to order the product online, or get a quote for commercial purpose use, such as migration. This paragraph will be removed after you activate the product and perform Sync All.";
  /**
   * Takes the property name and the current thread's stack text.
   */
  public static String NULL_VALUE_ADD = "Trying to add a null value: %s Stack: %s";
  public static String CANT_PARSE_BIRTHDAY = "Can't parse Google Birthday (%s): %s";
  public static String CANT_ADD_EXTRA_DATES = "Can't add extra dates: %s";
  public static String LOTUS_EMAILS_ERROR = "Error in LotusContactEmails: %s \n Debug: %s";
  /**
   * Takes the display name and the readable name stage.
   */
  public static String CANT_UPDATE_CONTACT = "Can't update contact (%s): %s";
  /**
   * Fixed text with no placeholders.
   */
  public static String GROUP_DESCRIPTION = "Created by ContactBridge";
  public static String TODO_MESSAGE_EMPTY_ID = "todo!";
  public static String TODO_MESSAGE_ERROR = "todo!";
  /**
   * Takes the display name and the readable name stage.
   */
  public static String CANT_REMOVE_CONTACT = "Can't remove contact (%s): %s";
  /**
   * Takes the readable name, the Notes error message and the replica ID, in that order.
   */
  public static String CANT_SAVE_CONTACT = "Can't save contact (%s): %s. ReplicaID: %s";
}
