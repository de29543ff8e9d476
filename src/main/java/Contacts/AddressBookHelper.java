/*
 * Opens the address book that the settings choose: the main local one, the mail database, or a
 * database given by server and path. It then confirms the book is open and has a People view.
 * checkAccess tests the returned database against the sync direction, and the two small helpers
 * read user-prefixed item values and abbreviate Notes names through a session from LotusHelper.
 */
package Contacts;

import Syncronization.Settings.Settings;

import Utils.LotusHelper;
import Utils.errors.SyncException;

import java.util.ArrayList;
import java.util.Vector;

import lotus.domino.ACL;
import lotus.domino.Database;
import lotus.domino.Document;
import lotus.domino.Name;
import lotus.domino.NotesException;
import lotus.domino.Session;

import org.apache.log4j.Logger;

final class AddressBookHelper {

    private static Logger log = Logger.getLogger("mainlogger");

	/**
	 * Unknown database types throw before the common open and People-view checks below run.
	 */
	public static Database openAddressBook(Settings settings) throws NotesException, SyncException {
		Database contactsDatabase = null;
		
		// open database from settings
		if (settings.getContLotusDbType() == Settings.AddrBookType.LocalMainAddressBook) {
			contactsDatabase = openLocalAddressBook(settings);
		} else if (settings.getContLotusDbType() == Settings.AddrBookType.MailDatabase) {
			contactsDatabase = openMailAddressBook(settings);
		} else if (settings.getContLotusDbType() == Settings.AddrBookType.ManualDatabase) {
		    // For a manually chosen database the server name is used only when the settings mark
		    // it as on a server; an empty server means the local machine.
		    Session noteSession = LotusHelper.openSession("", settings);
			contactsDatabase = noteSession.getDatabase(
					!settings.isContDbOnServer() ? "" : settings.getContDbServer(), settings.getContDbPath());
			try {
				// Reading the title forces the handle to resolve, so a missing or unreadable
				// database surfaces here as a SyncException carrying the server, path and any
				// cause message.
				contactsDatabase.getTitle();
			} catch (Exception e) {
				throw new SyncException(String.format(SyncMessages.CANT_OPEN_DATABASE_DETAIL,
						settings.getContDbServer(), settings.getContDbPath(), e.getMessage(),
						e.getCause() == null ? "" : ", Cause: " + e.getCause().getMessage()));
			}
		} else {
			throw new SyncException(
					String.format(SyncMessages.UNEXPECTED_LOCAL_DB_TYPE, settings.getContLotusDbType()));
		}
		
		// perform common checks
		// check database is open
		if (!contactsDatabase.isOpen()) {
			// open() is tried once; if the database is still closed afterwards the sync cannot go
			// on.
			contactsDatabase.open();
		}
		if (!contactsDatabase.isOpen()) {
			throw new SyncException(SyncMessages.CANT_OPEN_CONTACTS_DB);
		}
		
		// check people view
		lotus.domino.View peopleView = null;
		// Only an exception from getView is reported as a missing People view; the view is
		// recycled at once because only its presence is tested here.
		try {
			peopleView = contactsDatabase.getView("People");
		} catch (Exception e) {
			throw new SyncException(SyncMessages.VIEW_PEOPLE_ABSENT);
		} finally {
			if (peopleView != null) {
				peopleView.recycle();
			}
		}		
		
		return contactsDatabase;
	}
	
	/**
	 * Get value of item prefixed with the user name, or null if no such value is found.
	 * 
	 * @param settings
	 * @param doc
	 * @param itemName
	 */
	public static String getPrefixedItemValue(Settings settings, Document doc, String itemName) throws NotesException {
		String res = null;
		@SuppressWarnings("unchecked")
		ArrayList<String> uniqueIds = new ArrayList<String>(doc.getItemValue(itemName));
		// Values are stored as "<IMAP user> - <value>"; for user "ann" and values ["bob - 12",
		// "ann - 34 "] the result is "34". The first matching value wins.
		String prefix = settings.getImapUser() + " - ";
		for (String uniqueId : uniqueIds) {
			if (uniqueId.startsWith(prefix)) {
				res = uniqueId.substring(prefix.length()).trim();
				break;
			}
		}
		return res;
	}
	
	private static Database openLocalAddressBook(Settings settings) throws SyncException {
		String addressBookName = "";
		try {
		    Session noteSession = LotusHelper.openSession(settings.getLotusPassword(), settings);
			// The NAMES environment variable can list several address books separated by commas;
			// only the first is used, and an empty entry falls back to names.nsf.
			String primaryAddressBook = noteSession.getEnvironmentString("NAMES", true);
			primaryAddressBook = primaryAddressBook.split(",")[0].trim();

			if (primaryAddressBook.equals("")) {
				primaryAddressBook = "names.nsf";
			}
			addressBookName = primaryAddressBook;
			Database book = null;
			try {
				// The false argument asks Notes not to create the database when it cannot be
				// opened; a failure here is only logged so the fallback below can run.
				book = noteSession.getDatabase("", primaryAddressBook, false);
			} catch (Exception e) {
				log.warn(SyncMessages.CANT_OPEN_DATABASE_ERROR + " " + primaryAddressBook, e);
			}
			if (book == null) {
				try {
					// Falls back to the session's private address books; the loop does not stop at
					// a match, so the last private book that opens is kept. If listing fails the
					// book stays null and the check below throws.
					Vector<?> addressBooks = noteSession.getAddressBooks();
					for (Object newBookObj : addressBooks) {
						Database newBook = (Database) newBookObj;
						if (newBook.isPrivateAddressBook()) {
							if (!newBook.isOpen()) {
								newBook.open();
							}
							if (newBook.isOpen()) {
								book = newBook;
							}	
						}
					}
				} catch (Exception e) {
					log.warn(String.format(SyncMessages.CANT_OPEN_PRIVATE_ADDRESS_BOOK,
							e.getMessage()));	
					book = null;
				}
			}
			
			if (book == null) {
				throw new SyncException(
						"Cannot open local address book, object is null");
			}
			// check that object actually exists through querying title
			book.getTitle();
			return book;
		} catch (NotesException e) {
			throw new SyncException(String.format(SyncMessages.CANT_OPEN_DATABASE_DETAIL, "local", addressBookName,
					e.getMessage(), ", Notes error:" + e.id), e);
		} catch (Exception e) {
			throw new SyncException(String.format(SyncMessages.CANT_OPEN_DATABASE_DETAIL, "local", addressBookName, e.getMessage(), e.getCause() == null ? "" : ", Cause: " + e.getCause().getMessage()));
		}			
	}
	
	/**
	 * Open mail database.
	 * 
	 * @param settings
	 */
	private static Database openMailAddressBook(Settings settings) {
		Session session;
		try {

			// Checked Notes and interruption errors are rethrown unchecked, so callers of
			// openAddressBook get a RuntimeException rather than a SyncException here.
			session = LotusHelper.openSession(null, null);
			return LotusHelper.getDatabase(session,
					!settings.isContDbOnServer() ? "" : settings.getContDbServer(),
					settings.getContDbPath());
		} catch (NotesException e) {
			throw new RuntimeException(e);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		} 
	}
	/**
	 * Check that current user can read/modify/create/delete contacts in current
	 * address book
	 * 
	 * @param book
	 * @param direction
	 * @param debug
	 * @param errors
	 */
	public static boolean checkAccess(Database book,
			Settings.SyncMode direction, boolean debug, StringBuffer errors) throws NotesException, SyncException {
		// The two one-way Lotus-to-Google modes only read from Notes, so reader access is enough
		// for them; every other mode writes back and needs author level plus delete and create
		// rights.
		int accessLevel = book.getCurrentAccessLevel();
		boolean oneWay = false;
		if (direction == Settings.SyncMode.OneWayLotusToGoogle || 
				direction == Settings.SyncMode.OneWayLotusToGoogleIfOlder) {
			oneWay = true;
		}
		boolean isUniformAccess = false;
		lotus.domino.ACL itemACL = book.getACL();
		try {
			isUniformAccess = itemACL.isUniformAccess();
		} finally {
			if (itemACL != null) {
				itemACL.recycle();
			}							
		}
		
		// A local copy (blank server) whose ACL is not uniform ends the check here with true.
		if (!isUniformAccess && ContactUtil.isBlank(book.getServer())) {
			// local database may show incorrect access privileges
			return true;
		}

		// throw error if ACL needs changing
		boolean canDelete = true;
		// one way sync needs reader access, otherwise at least author access is needed
		if ((accessLevel >= ACL.LEVEL_READER && oneWay) || accessLevel >= ACL.LEVEL_AUTHOR) {
			Session noteSession = LotusHelper.openSession(null, null);
			// check delete && create permissions if writing back is needed
			if (!oneWay) {
				// Each missing privilege appends its message to errors and throws with the whole
				// buffer, so the caller's buffer keeps the text too. Every path that does not
				// throw returns true.
				if ((book.queryAccessPrivileges(noteSession.getUserName()) & ACL.PRIVILEGE_DELETE_DOCUMENTS) == 0) {
					errors.append(SyncMessages.NOT_AUTH_DELETE);
					throw new SyncException(errors.toString());
				}
				if ((book.queryAccessPrivileges(noteSession.getUserName()) & ACL.PRIVILEGE_CREATE_DOCUMENTS) == 0) {
					errors.append(SyncMessages.NOT_AUTH_CREATE);					
					throw new SyncException(errors.toString());
				}				
			}
		} else {
			errors.append(SyncMessages.INSUFFICIENT_ACCESS + " (level: " + accessLevel + ")");
			throw new SyncException(errors.toString());
		}
		
		return canDelete;
	}


	public static String abbreviateName(String contName) {
		String result = contName;
		try {			
			// On any failure, or when Notes yields a blank abbreviation, the input name is
			// returned unchanged; a canonical name such as "CN=Ann Lee/O=Org" becomes "Ann
			// Lee/Org".
			Session noteSession = LotusHelper.openSession("", null);
			Name lotusUser = noteSession.createName(contName, null);
			if (!ContactUtil.isBlank(lotusUser.getAbbreviated())) {
				result = lotusUser.getAbbreviated();
			}
		} catch (Exception e) {
			// log and use name from contact as is
			log.warn(String.format(SyncMessages.CANT_CONVERT_USERNAME, contName, e.getMessage()));
		}
		return result;
	}

}
