/*
 * Runs one two-way contact synchronization between a Lotus Notes address book and a Google
 * Contacts feed, keeping contact pairs in an XML address index keyed by Google id. sync() drives
 * the run: it opens the address book and index, applies the one-time first-sync mode, reads
 * changed and deleted Google entries, scans the Notes view for changed documents, and reconciles
 * pairs with a missing side. It then applies the remaining Google changes and removes indexed
 * Notes documents that no longer show in the main view. The engine's maps and lists are filled in
 * that order and handed to ContactDirectory, ContactBatcher and ContactsSynchronizer, so the steps
 * must run in sequence within one sync() call. The start and end times of the run are stored in
 * settings.syncDates, where the next run's change filters read them.
 */
package Contacts;

import Syncronization.Settings.Settings;
import Syncronization.Synchronizer;

import Utils.PasswordCipher;
import Utils.errors.ConfigException;
import Utils.errors.SyncException;
import Utils.google.oauth.AuthException;

import com.google.gdata.client.contacts.ContactQuery;
import com.google.gdata.client.contacts.ContactsService;
import com.google.gdata.data.DateTime;
import com.google.gdata.data.contacts.ContactEntry;
import com.google.gdata.data.contacts.ContactFeed;
import com.google.gdata.util.ServiceException;

import interfaces.IMainFormListener;

import java.io.IOException;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lotus.domino.Database;
import lotus.domino.Document;
import lotus.domino.NotesException;
import lotus.domino.View;

import org.apache.log4j.Logger;

public final class ContactsEngine {
	private static Logger logger = Logger.getLogger("mainlogger");
	
	/**
	 * Its syncDates map holds the start and end times that both change filters read, and sync()
	 * replaces it at the end of a run.
	 */
	public Settings settings;
	private Synchronizer synchronizer;

	private Database notesDatabase;
	
	private ContactsService contactsService;
	
	/**
	 * Created in sync(), so it is null until then; every later step and the first-time
	 * GoogleOverwrites mode read it.
	 */
	public Xml.Index.AddressIndex index;
	
	private boolean firstRun;
	/**
	 * Built in the constructor; the first-time cleanup and the change query both read it.
	 */
	URL feedUrl;

	private ContactsSynchronizer contactsSynchronizer;
	private ContactBatcher feedHandler;
	private GroupSyncEngine groupSyncEngine;
	ContactDirectory lotusContacts;

	/**
	 * Google entries collected from the changed-contacts feed this run, keyed by Google id; the
	 * first entry stored for an id is kept. processGoogleEntries walks it, and processSyncChanges
	 * may remove entries from it.
	 */
	private HashMap<String, ContactEntry> googleEntriesById = new HashMap<String, ContactEntry>();
	/**
	 * Ids already handled this run, shared with ContactBatcher and ContactsSynchronizer;
	 * processGoogleEntries checks Google ids against it, while syncLotusContact and
	 * removeDeletedNotesContacts check Notes UNIDs.
	 */
	private ArrayList<String> processedIds = new ArrayList<String>();
	/**
	 * Filled by the view scan in syncLotusLocalContacts, mapping a UNID to its upper-cased
	 * FullName, or to null for a blank name. A key being present means the document was seen in
	 * the main view this run, which later steps use to tell live pairs from missing ones.
	 */
	private HashMap<String, String> upperNamesByUnid = new HashMap<String, String>();
	/**
	 * Google ids that the feed reports as deleted, stored without duplicates.
	 */
	private List<String> deletedIds = new ArrayList<String>();
	
	/**
	 * Set by sync() from isContactDocument on the opened address book.
	 */
	public boolean hasNotesContacts;

	/**
	 * Only creates the Google service and feed URL. The Notes database, index and helpers are
	 * built later in sync(), which must run before addUnprocessedContact or syncLotusContact can
	 * be used.
	 */
	public ContactsEngine(Settings settings, Synchronizer synchronizer, boolean firstRun) throws IOException, GeneralSecurityException, ServiceException, AuthException {
		this.synchronizer = synchronizer;
		this.contactsService = ContactHelper.createContactsService(settings);
		this.settings = settings;
		// on a first run loadContactSyncTimes starts without stored times
		this.firstRun = firstRun;
		this.feedUrl = settings.getFormattedUrl("https://www.google.com/m8/feeds/contacts/%s/full");
	}
	
	/**
	 * Returns true only when a one-way first-time overwrite ran, in which case sync() skips
	 * loading the stored sync times. Merge and every later run return false.
	 */
	private boolean handleFirstTimeMode() throws IOException, ServiceException, SyncException, NotesException {
		if (!settings.isContactsFirstSyncDone()) {
			settings.setContactsFirstSyncDone(true); // the initial synchronization is handled only once
			
			if (settings.getContactsFirstTimeMode() == Settings.ContactsFirstTimeMode.Merge) {
				return false;
			} else if (settings.getContactsFirstTimeMode() == Settings.ContactsFirstTimeMode.LotusOverwrites) {
				//remove all Google contacts
				ContactQuery query = new ContactQuery(feedUrl);
				// Every page of the feed is read before anything is deleted.
				ContactFeed resultFeed = contactsService.query(query, ContactFeed.class); 

				logger.debug(String.format(SyncMessages.INITIAL_SYNC_REMOVING_GOOGLE, resultFeed.getTotalResults()));

				ArrayList<ContactEntry> entries = new ArrayList<ContactEntry>();
				for (ContactEntry entry : resultFeed.getEntries()) {
					entries.add(entry);
				}
				while (resultFeed.getNextLink() != null) {
					resultFeed = contactsService.getFeed(new URL(resultFeed.getNextLink().getHref()), ContactFeed.class);
					entries.addAll(resultFeed.getEntries());
				}
				
				int entriesCount = 0;
				for (ContactEntry entry : entries) {
					entriesCount++;
					// Each Google contact is backed up before its delete request; the "*" ETag
					// sends the delete without a version check.
					ContactHelper.backupContact(entry);
					URL deleteURL = new URL(entry.getEditLink().getHref());
					contactsService.delete(deleteURL, "*");
				}
				logger.debug(String.format(SyncMessages.INITIAL_SYNC_REMOVED_GOOGLE, entriesCount));
			} else if (settings.getContactsFirstTimeMode() == Settings.ContactsFirstTimeMode.GoogleOverwrites) { // process and remove all Lotus contacts
				View view = lotusContacts.addressBookEntry.getValue(); 
				view.refresh();
				
				logger.debug(String.format(SyncMessages.INITIAL_SYNC_REMOVING_LOTUS, view.getAllEntries().getCount()));
				
				int i = 0;
				Document document = view.getFirstDocument();
				while (document != null){
					// Each Notes document is backed up with the main replica ID and the index
					// before it is removed.
					ContactHelper.backupLotusContact(document, this.lotusContacts.addressBookEntry.getKey().getReplicaID(), this.index, this.settings, this.lotusContacts, this);
					// The next document is fetched before remove(true), because a removed document
					// can no longer be used to step through the view.
					Document next = view.getNextDocument(document);
					document.remove(true);
					i++;
					document = next;
				}
				logger.debug(String.format(SyncMessages.INITIAL_SYNC_REMOVED_LOTUS, i));
			} else {
				// Any mode other than the three handled ones stops the sync; the first-sync flag
				// stays true because it was set above.
				throw new SyncException(String.format(SyncMessages.UNEXPECTED_FIRST_SYNC_MODE, settings.getContactsFirstTimeMode()));
			}
			// Both overwrite modes end here, so sync() skips loading the stored sync times.
			return true;	
		} 					
		return false;
	}
	
	/**
	 * Checks whether a new "Person" document computed with its form gets an "email_1" item.
	 * @param addressBookDb
	 * @return
	 * @throws NotesException
	 */
	private static boolean isContactDocument(Database addressBookDb ) throws NotesException{
		// The test document is only computed and recycled, never saved, so the address book is
		// left unchanged.
		Document testDoc = addressBookDb.createDocument();
		try {
			testDoc.replaceItemValue("Form", "Person");
			testDoc.computeWithForm(false, false);
			return testDoc.hasItem("email_1");
		} finally {
			testDoc.recycle();
		}
	}

	public final IMainFormListener.SyncStatus sync() throws NotesException, SyncException, IOException, ServiceException, ConfigException {
		// The run reports COMPLETED whenever it returns; failures leave through exceptions
		// instead.
		final IMainFormListener.SyncStatus status = IMainFormListener.SyncStatus.COMPLETED;
		
		logger.info(SyncMessages.SYNCHRONIZING_CONTACTS);
		synchronizer.setProgress(10);

		notesDatabase = AddressBookHelper.openAddressBook(settings);

		logger.debug(String.format(SyncMessages.CONTACTS_DB_SERVER_PATH + ", replicaID: " + notesDatabase.getReplicaID(), notesDatabase.getServer(), notesDatabase.getFilePath()));
		logger.debug("replicaID: " + notesDatabase.getReplicaID() + ", srv:" + notesDatabase.getServer() + ", path:" + notesDatabase.getFilePath());
		
		hasNotesContacts = isContactDocument(notesDatabase);
		
        StringBuffer errors = new StringBuffer();
        AddressBookHelper.checkAccess(notesDatabase, settings.getContSyncMode(), true, errors);

		final String replicaID = notesDatabase.getReplicaID();
		
		// The index file is specific to the address book replica and the lower-cased user name.
		// Example: a 16-character replica ID, "_" and a 10-character user make 27 bytes, which
		// Base64 turns into 36 characters; with the 9-character prefix that is 45, cut below to
		// 40.
		String xmlIndexName = "contacts_" + PasswordCipher.encodeBase64((replicaID + "_" + settings.getImapUser().toLowerCase()).getBytes("UTF-8"));
		// the index file name is limited to 40 characters
		if (xmlIndexName.length() > 40) {
			xmlIndexName = xmlIndexName.substring(0, 40);
		}

		this.index = new Xml.Index.AddressIndex(Settings.getDataDir() + xmlIndexName);
		lotusContacts = new ContactDirectory(notesDatabase, upperNamesByUnid, synchronizer, this, index, settings);
		// the GoogleOverwrites mode needs the index and the address book model opened above
		if (!handleFirstTimeMode()) {
			settings.loadContactSyncTimes(firstRun);
		}
		
		// The Notes clock before any change, read from a new document's creation time; it is
		// stored as the Lotus start time for the next run.
		Date notesPrevAddressBookSync = getCreatedDate(notesDatabase);
		// fetchGoogleContacts resets this Date in place to the Google feed's updated time, so the
		// stored Google start time comes from the Google clock.
		Date googlePrevAddressBookSync = new Date(System.currentTimeMillis());

		synchronizer.setProgress(30);

		synchronizer.setStatus(IMainFormListener.SyncStatus.SEARCHING_UNPR_CONTACTS);
		fetchGoogleContacts(googlePrevAddressBookSync);
		
		final HashMap<Document, String> notesUnprocessedContactIds = new HashMap<Document, String>();
		{
			
			// Epoch defaults make every Notes document count as changed when no Lotus times are
			// stored.
			Date lotusContactsLastSyncTime = new Date(0);
			Date googleContactsLastSyncTime = new Date(0);
			
			// The Lotus pair holds the Notes clock at the start (key) and at the end (value) of
			// the previous run.
			if (this.settings.syncDates.containsKey(ContactTypes.DocType.Lotus)) {
				lotusContactsLastSyncTime = this.settings.syncDates.get(ContactTypes.DocType.Lotus).getKey();
				googleContactsLastSyncTime = this.settings.syncDates.get(ContactTypes.DocType.Lotus).getValue();
			}
			
			try {
				// Order matters: the view scan fills upperNamesByUnid and queues deleted pairs
				// before processSyncChanges uses them to find pairs whose Notes document is gone.
				syncLotusLocalContacts(notesUnprocessedContactIds, lotusContactsLastSyncTime, googleContactsLastSyncTime);
				this.lotusContacts.synchronize(lotusContactsLastSyncTime, googleContactsLastSyncTime); 
				processSyncChanges(notesUnprocessedContactIds);
			} catch (Exception e) {
				// Any failure in these steps is logged and rethrown as RuntimeException, so the
				// run ends before new sync times are stored.
				logger.warn(String.format(SyncMessages.FIND_UNPROCESSED_ERROR, e.getMessage(), "debug"));
				throw new RuntimeException(e);
			}
			
		}
		synchronizer.setProgress(60);
		synchronizer.setStatus(IMainFormListener.SyncStatus.PROCESSING_CONTACTS);
		// Google changes are applied after the Notes pass, and processedIds makes them skip
		// entries already handled there.
		processGoogleEntries();
			
		removeDeletedNotesContacts();

		// Queued batch operations are sent here, so every step above must queue its Google changes
		// before this flush.
		feedHandler.flush();

		groupSyncEngine.deleteEmptyGroups();

		synchronizer.setProgress(90);

		// End times are taken after all writes: the Notes clock for the Lotus pair and the local
		// clock for the Google pair.
		Date notesAddressBookSync = getCreatedDate(notesDatabase);
		Date googleAddressBookSync = new Date(System.currentTimeMillis());

		// Only these two pairs are kept, and they are replaced only when the run reaches this
		// point.
		settings.syncDates.clear();
		settings.syncDates.put(ContactTypes.DocType.Lotus, new AbstractMap.SimpleEntry<Date, Date>(notesPrevAddressBookSync, notesAddressBookSync));
		settings.syncDates.put(ContactTypes.DocType.Google, new AbstractMap.SimpleEntry<Date, Date>(googlePrevAddressBookSync, googleAddressBookSync));
		
		return status;
	}

	/**
	 * Reads every Google contact updated since the stored Google start time. Deleted ids go to
	 * deletedIds and changed entries go to addUnprocessedContact. It then builds the batcher and
	 * the synchronizer from the last page read. lastUpdateTime is changed in place to the first
	 * page's updated time.
	 */
	private void fetchGoogleContacts(Date lastUpdateTime) throws SyncException {
		ContactFeed resultFeed = null;
		Date lastSyncGoogle = new Date(0);
		Date lastSyncNotes = new Date(0);
		
		// Stored Google times older than 25 days are dropped, so the query starts from the epoch
		// and every contact is read again; times from 30 days ago exceed 2160000000 ms and are
		// ignored.
		if (settings.syncDates.containsKey(ContactTypes.DocType.Google)) {
			// 2160000000 ms = 25 days
			if (System.currentTimeMillis() - settings.syncDates.get(ContactTypes.DocType.Google).getKey().getTime() <= 2160000000L) {
				lastSyncGoogle = settings.syncDates.get(ContactTypes.DocType.Google).getKey();
				lastSyncNotes = settings.syncDates.get(ContactTypes.DocType.Google).getValue();
			}
		}

		ContactQuery query = new ContactQuery(feedUrl);
		query.setOrderBy(ContactQuery.OrderBy.LAST_MODIFIED);
		query.setSortOrder(ContactQuery.SortOrder.ASCENDING);
		// Deleted entries are requested as well, so removals on Google can be mirrored in Notes.
		query.setShowDeleted(true);
		
		query.setUpdatedMin(new DateTime(lastSyncGoogle));
		
		// The group engine is created here and run over updated contacts before the contact feed
		// is read, with this engine passed to it.
		groupSyncEngine = new GroupSyncEngine(synchronizer, contactsService, settings, index, lotusContacts);
		groupSyncEngine.forEachUpdatedContact(this);
		
		try {
			do {
				if (resultFeed == null) {
					// Only the first page is retried, up to three times; the third failure is
					// rethrown and ends the fetch.
					for (int attemptNo = 0; attemptNo < 3; attemptNo++) {
						try {
							resultFeed = contactsService.getFeed(query, ContactFeed.class);
							lastUpdateTime.setTime(resultFeed.getUpdated().getValue());
							break;
						} catch (Exception e) {
							logger.debug(String.format(SyncMessages.CANT_CONNECT_GOOGLE_ATTEMPT, (attemptNo + 1), e.getMessage() + (e.getCause() == null ? "" : ", Cause: " + e.getCause().getMessage()), e));
							if (attemptNo >= 2) {
								throw new RuntimeException(e);
							}
						}
					}
				} else {
					// Later pages follow the next link of the page just read, without retries.
					resultFeed = contactsService.getFeed(new URL(resultFeed.getNextLink().getHref()), ContactFeed.class);
				}
				for (ContactEntry resultEntry : resultFeed.getEntries()) {
					synchronizer.checkCancelled();
					if (resultEntry.getDeleted() != null) {
						if (!deletedIds.contains(resultEntry.getId())) deletedIds.add(resultEntry.getId());
					} else {
						String googleId = resultEntry.getId();
						Date oldSyncDate = (this.index.updatedById.containsKey(googleId)) ? this.index.updatedById.get(googleId) : new Date(0);

						// An entry counts as changed when it was updated more than one second
						// after the stored end time of the last run, or when it is at or after the
						// last Google start time and differs from the time the index recorded for
						// it. Example: with an end time of 12:00:00.000, an entry updated at
						// 12:00:00.500 fails the first test and passes only if the index time
						// differs.
						if (resultEntry.getUpdated().getValue() - lastSyncNotes.getTime() > 1000 || (
							resultEntry.getUpdated().compareTo(lastSyncGoogle) >= 0 && ContactUtil.sameTimeAsDateTime(resultEntry.getUpdated(), oldSyncDate) == false)) {
							addUnprocessedContact(resultEntry);
						}
					}
				}
			} while (resultFeed.getNextLink() != null);
		} catch (Exception e) {
			// Every failure in the fetch, including one raised while handling an entry, is logged
			// and rethrown as RuntimeException.
			logger.debug(String.format(SyncMessages.CANT_RETRIEVE_UNPROCESSED, e));
			throw new RuntimeException(e);
		}
	
		// The batcher gets the last page read and the shared processedIds list, and the
		// synchronizer is built on the same helpers, so both exist only after a fetch.
		feedHandler = new ContactBatcher(synchronizer, resultFeed, settings, index, processedIds, contactsService, groupSyncEngine, notesDatabase, lotusContacts);
		contactsSynchronizer = new ContactsSynchronizer(index, settings, notesDatabase, lotusContacts, groupSyncEngine, feedHandler, upperNamesByUnid, processedIds, groupSyncEngine, this, synchronizer);
	}

	/**
	 * Called for each changed Google entry, and it keeps the first entry stored per id. For an
	 * entry with no index pair, it reads the LotusContactUnid property per replica and looks up
	 * each UNID in the database whose replica ID matches, falling back to the main address book.
	 */
	public final void addUnprocessedContact(ContactEntry entry) {
		try {
			if (!this.googleEntriesById.containsKey(entry.getId())) {
				this.googleEntriesById.put(entry.getId(), entry);
			}

			if (!this.index.unidById.containsKey(entry.getId()))
			{
				HashMap<Database, View> allViews = this.lotusContacts.getAllViews();
				HashMap<String, String> uniqueLotusContactUnids = ContactHelper.getReplicaPropertyMap(entry, "LotusContactUnid", allViews);				

				// look up each referenced document in the database with the matching replica ID
				for (Map.Entry<String,String> uniqueLotusContactUnidInfo : uniqueLotusContactUnids.entrySet()){
					
					Database tempDatabase = this.notesDatabase;
					for (Map.Entry<Database, ?> ent : allViews.entrySet()) 
					{
						if(ent.getKey().getReplicaID().equals(uniqueLotusContactUnidInfo.getKey())) {
							tempDatabase = ent.getKey();
							break;
						}							
					}
					
					try {
						tempDatabase.getDocumentByUNID(uniqueLotusContactUnidInfo.getValue());
					} catch (NotesException e) {
						// a failed lookup is ignored
					}
				}

			}
		} catch (Exception e) {
			logger.warn("Error in ContactsEngine.AddUnprocessedContact:", e);
			throw new RuntimeException(e);
		}
	}

	/**
	 * Applies each collected Google entry not yet processed. An indexed entry is synced with its
	 * Notes document, or deleted on Google if no usable document is found. An unindexed entry goes
	 * to updateLotusDoc.
	 */
	private void processGoogleEntries() throws ConfigException, SyncException, NotesException { 
		for (Map.Entry<String, ContactEntry> entry : googleEntriesById.entrySet()) {
			synchronizer.checkCancelled();
			ContactEntry googleEntry = entry.getValue();
			
			if (!processedIds.contains(googleEntry.getId())) {

				final GoogleContact googleEntryTask = new GoogleContact(googleEntry, this.index, this.feedHandler, this.groupSyncEngine, this.notesDatabase, this.settings);
				
				if (this.index.unidById.containsKey(googleEntry.getId())) {

					String targetNotesUNID = this.index.unidById.get(googleEntry.getId());
					
					String replicaId = this.index.replicaIdById.containsKey(googleEntry.getId()) ? this.index.replicaIdById.get(googleEntry.getId()) : null;
					
					Database _addressBook = this.notesDatabase;
					Document targetDoc = null;
					boolean custom = false;

					// A UNID seen in the main view scan is looked up in the database of the
					// recorded replica when that one is open, and in the main address book
					// otherwise. Failing that, a recorded replica known to the directory is
					// searched, and the contact is marked as living in a custom database.
					if (this.upperNamesByUnid.containsKey(targetNotesUNID)) {
						
						if (this.index.replicaIdById.containsKey(googleEntry.getId())) {
							if (this.lotusContacts.getDatabase(this.index.replicaIdById.get(googleEntry.getId())) != null) {
								_addressBook = this.lotusContacts.getDatabase(this.index.replicaIdById.get(googleEntry.getId()));
							}
						}
						
						targetDoc = _addressBook.getDocumentByUNID(targetNotesUNID);
					} else if (!(ContactUtil.isBlank(replicaId))) {
						
						if (this.lotusContacts.getDatabasesByReplicaId().containsKey(replicaId)) {
							targetDoc = getDocumentByUnid(this.lotusContacts.getDatabasesByReplicaId().get(replicaId).getKey(), targetNotesUNID);
							custom = true;
						}
					}

					// A handle that is invalid, deleted or has no items counts as no document.
					if (targetDoc != null) {
						if ((!targetDoc.isValid()) || 
								(targetDoc.isDeleted()) ||
								(targetDoc.getItems() == null)) {
							
							targetDoc = null;
						}
					}

					if (targetDoc != null) {
						LotusContact context = new LotusContact(targetDoc, replicaId, custom, this.index, this.groupSyncEngine, this.settings, this.lotusContacts, this);
						this.contactsSynchronizer.syncLotusAndGoogle(context, googleEntryTask);

					} else { // indexed Google contact without a usable Lotus document
						this.contactsSynchronizer.deleteGoogleDoc(googleEntryTask);
					}

				} else {
					this.contactsSynchronizer.updateLotusDoc(googleEntryTask);
				}
			}
		}

	}

	private void removeDeletedNotesContacts() throws SyncException, ConfigException {
		// Iterates a copy, so the loop is unaffected if removals change index.unidById.
		HashMap<String, String> unidById = new HashMap<String, String>(index.unidById);
		for (Map.Entry<String, String> entry : unidById.entrySet()) {
			try {
				synchronizer.checkCancelled();
				Document targetDoc;
				String targetDocUnid = entry.getValue();
				// The database of the replica recorded for the pair; when it is not open, the main
				// database is used.
				Database _targetDatabase = this.lotusContacts.getDatabase(index.replicaIdById.get(entry.getKey()));
				Database targetDatabase = _targetDatabase == null ? this.notesDatabase : _targetDatabase;

				// Only documents in the main replica that were not seen in the view scan and were
				// not processed in this run are removed; a document already gone is skipped.
				if (!this.upperNamesByUnid.containsKey(targetDocUnid) && !processedIds.contains(targetDocUnid)
						&& targetDatabase.getReplicaID().equals(this.notesDatabase.getReplicaID())
						&& (targetDoc = getDocumentByUnid(targetDatabase, targetDocUnid)) != null
						&& targetDoc.isValid() && !targetDoc.isDeleted() && targetDoc.getItems() != null) {
					LotusContact context = new LotusContact(targetDoc, targetDatabase.getReplicaID(), false, this.index, this.groupSyncEngine, this.settings, this.lotusContacts, this);
					
					this.contactsSynchronizer.removeLotusDoc(context);
				}
			} catch (NotesException e) {
				logger.error("Error during Notes contacts remove", e);
				throw new RuntimeException(e);
			}
		}
	}
	
	/**
	 * Scans the main address book view once. It records every UNID in upperNamesByUnid and puts
	 * documents whose Google pair was deleted into unprocessedDocs for removal. Changed documents
	 * are collected during the scan and synced after it.
	 */
	private void syncLotusLocalContacts(final HashMap<Document, String> unprocessedDocs, Date lotusContactsLastSyncTime, Date googleContactsLastSyncTime) {
		try {
			ArrayList<AbstractMap.SimpleEntry<Document, String>> notesUpdatedIds = new ArrayList<AbstractMap.SimpleEntry<Document, String>>();

			final View addressBookView = this.lotusContacts.addressBookEntry.getValue();
			if (addressBookView == null) {
				throw new SyncException(SyncMessages.WRONG_CONTACTS_DATABASE);
			}
			
			addressBookView.refresh();
			boolean bViewAutoUpdate = addressBookView.isAutoUpdate();
			// Auto-update is off during the walk so the view does not shift under the iteration;
			// the previous setting is restored afterwards.
			addressBookView.setAutoUpdate(false);
			
			ArrayList<String> processedUnids = new ArrayList<String>();

			synchronizer.checkCancelled();
			logger.debug(String.format(SyncMessages.DOCS_BEFORE_SYNC, addressBookView.getAllEntries().getCount()));
			
			Document currentLocalDocument = addressBookView.getFirstDocument();
			while (currentLocalDocument != null) {
				synchronizer.checkCancelled();

				boolean docProcessed = false;
				// Kept so the document can be recycled after the next one has been fetched from
				// it.
				Document aux_doc = currentLocalDocument;
				final String currentLocalDocUnid = currentLocalDocument.getUniversalID();
				// a unid seen at an earlier view entry may be held from there, so it is not recycled
				final boolean seenBefore = processedUnids.contains(currentLocalDocUnid);
				ArrayList<Object> fullNames = new ArrayList<Object>(currentLocalDocument.getItemValue("FullName"));
				final String currentFullName = fullNames.size() > 0 ? (String) fullNames.get(0) : "";

				// Blank or already seen UNIDs are not processed again, so a document listed twice
				// in the view is handled once.
				if (!ContactUtil.isBlank(currentLocalDocUnid))
					if (!processedUnids.contains(currentLocalDocUnid)) {
						upperNamesByUnid.put(currentLocalDocUnid, ContactUtil.isBlank(currentFullName) ? null : currentFullName.toUpperCase());
						processedUnids.add(currentLocalDocUnid);

						boolean deleteThisNotesLead = false;
						String currentGoogleId;

						if (this.index.unidById.containsValue(currentLocalDocUnid)) {
							currentGoogleId = this.index.getGoogleIdByUnid(currentLocalDocUnid);
							if (!ContactUtil.isBlank(currentGoogleId))
								deleteThisNotesLead = deletedIds.contains(currentGoogleId);
						}

						if (deleteThisNotesLead) {
							unprocessedDocs.put(currentLocalDocument, this.lotusContacts.addressBookEntry.getKey().getReplicaID());
							docProcessed = true;
						} else {
							Date currentLocalDocSyncDate = this.index.syncDatesByUnid.containsKey(currentLocalDocUnid) ? this.index.syncDatesByUnid.get(currentLocalDocUnid) : new Date(0);
							
							// A document's change time is the later of its own last modification
							// and the time reported for its groups, so a group change alone can
							// mark it as changed.
							Date groupModifiedTime = this.lotusContacts.getGroupModifiedTime(currentFullName, null, currentLocalDocUnid);
							
							Date docModifiedTime = currentLocalDocument.getLastModified().toJavaDate();
							if (docModifiedTime.compareTo(groupModifiedTime) > 0) { 
								groupModifiedTime = docModifiedTime;
							}

							// A document counts as changed when its time is more than one second
							// past the end of the last run, or when it is at or after the start
							// and differs from the index's sync date for this UNID. Example: with
							// a start of 10:00:00 and an end of 10:05:00, a document at 10:03:00
							// with no index date fails the first test and passes the second.
							if (
								(groupModifiedTime.compareTo(new Date(googleContactsLastSyncTime.getTime() + 1000)) > 0) 
								||
								(
									(groupModifiedTime.compareTo(lotusContactsLastSyncTime) >= 0) 
									&& 
									(ContactUtil.sameTime(groupModifiedTime, currentLocalDocSyncDate) == false)
								)) { 
								notesUpdatedIds.add(new AbstractMap.SimpleEntry<Document, String>(currentLocalDocument, this.lotusContacts.addressBookEntry.getKey().getReplicaID()));
								docProcessed = true;
							}
						}
					}

				currentLocalDocument = addressBookView.getNextDocument(currentLocalDocument);

				// Documents queued for later use, and ones seen at an earlier entry, keep their
				// handles; every other document is recycled.
				if (!docProcessed && !seenBefore) {
					aux_doc.recycle();
				}
			}			
			
			addressBookView.setAutoUpdate(bViewAutoUpdate);
			
			// Changed documents are synced in reverse collection order. A document is recycled
			// only when syncLotusContact returns true, since a false result can leave it held by a
			// queued retrieve.
			for (int i = notesUpdatedIds.size() - 1; i >= 0; i--) {
				synchronizer.checkCancelled();
				if (notesUpdatedIds.get(i).getKey() != null && (notesUpdatedIds.get(i).getKey().isValid()
						&& !notesUpdatedIds.get(i).getKey().isDeleted())) {
					if (syncLotusContact(notesUpdatedIds.get(i).getKey(), notesUpdatedIds.get(i).getValue(), false)) {
						if(notesUpdatedIds.get(i).getKey() != null){
							notesUpdatedIds.get(i).getKey().recycle();
						}
					}
				}
			}
		} catch (Exception e) {
			logger.warn("Error in SyncLotusLocalContacts: ", e);
			throw new RuntimeException(e);
		}
	}

	/**
	 * Syncs one Notes document. It returns true when the document was already processed or is
	 * handled now, and false when the document is unusable or its Google entry must be fetched
	 * first. Any failure is rethrown with the UNID and replica ID in the message.
	 */
	public final boolean syncLotusContact(Document notesContactDoc, String replicaId, boolean usesCustomDb)	throws NotesException, SyncException, IOException, ServiceException {
		try {
			String contactDocUnid = notesContactDoc.getUniversalID();
	
			if (processedIds.contains(contactDocUnid)) {
				return true;
			}
	
			if (!notesContactDoc.isValid() || notesContactDoc.isDeleted()) {
				logger.warn("ContactsEngine.SyncLotusContact. NotesDocument is invalid, unid: " + contactDocUnid);
				return false;
			}
	
			// An unindexed document whose GoogleContactUnid item equals its own UNID carries its
			// own Google link fields. If the linked entry can still be fetched and is not deleted,
			// the pair is added to the index, so the contact is updated rather than created again.
			if (!this.index.unidById.containsValue(contactDocUnid)) {
				ArrayList<String> storedUnids = new ArrayList<String>(notesContactDoc.getItemValue("GoogleContactUnid"));

				if ((storedUnids.size() > 0) && (storedUnids.get(0).equals(notesContactDoc.getUniversalID()))) {
					
					String googleContactId = AddressBookHelper.getPrefixedItemValue(settings, notesContactDoc, "GoogleContactId");
					String googleContactUri = AddressBookHelper.getPrefixedItemValue(settings, notesContactDoc, "GoogleContactUri");

					ContactEntry googleContact;
					if (!ContactUtil.isBlank(googleContactId) && !ContactUtil.isBlank(googleContactUri)) {
						if ((googleContact = feedHandler.fetchEntry(googleContactUri)) != null && googleContact.getDeleted() == null) {
							String fullName = notesContactDoc.getItemValueString("FullName");
							this.index.addEntry(
									googleContact.getId(), 
									contactDocUnid, 
									googleContact.getSelfLink().getHref(), 
									fullName, 
									replicaId,
									this.lotusContacts.getGroupMembers(fullName, true));
						}
					}						
				}
			}

			LotusContact sourceContext = new LotusContact(notesContactDoc, replicaId, usesCustomDb, this.index, this.groupSyncEngine, this.settings, this.lotusContacts, this);

			// Checked again because the block above may have just added the pair.
			if (!this.index.unidById.containsValue(notesContactDoc.getUniversalID())) {
				
				this.contactsSynchronizer.createGoogleDoc(sourceContext);
			} else {
				String googleID = this.index.getGoogleIdByUnid(notesContactDoc.getUniversalID());
	
				if (googleEntriesById.containsKey(googleID)) {
					final GoogleContact contactToUpdate = new GoogleContact(googleEntriesById.get(googleID), this.index, this.feedHandler, this.groupSyncEngine, this.notesDatabase, this.settings);
					this.contactsSynchronizer.syncLotusAndGoogle(sourceContext, contactToUpdate);
				} else {
					// The Google entry was not in this run's changed set, so it is queued for
					// retrieval with the Notes context; returning false keeps the caller from
					// recycling the document.
					this.feedHandler.queueRetrieve(sourceContext, googleID);
					return false;
				}
			}
			return true;
		} catch (Exception e) {
			throw new RuntimeException("Doc:" + notesContactDoc.getUniversalID() +" replica:" + replicaId, e);
		}
	} 
	
	/**
	 * Reconciles index pairs whose Notes document was not seen in the view scan. It then applies
	 * the outcome in order: Google deletions, index removals and Notes removals, with the queued
	 * retrieves flushed at the end.
	 */
	private void processSyncChanges(final HashMap<Document, String> unprocessedDocs) throws NotesException, IOException, ServiceException, SyncException, ConfigException {
		ArrayList<String> deletedNotesContacts = new ArrayList<String>();
		ArrayList<ContactEntry> touchedGooContacts = new ArrayList<ContactEntry>();
		// Seeded with lotusContacts.pendingNames; the Google ids of pairs to fetch again are
		// added, and each item is passed to queueRetrieve below.
		ArrayList<String> modifiedNotesContacts = new ArrayList<String>(lotusContacts.pendingNames);

		for (Map.Entry<String, String> entry : this.index.unidById.entrySet()) {
			synchronizer.checkCancelled();
			
			String replicaId = this.index.replicaIdById.containsKey(entry.getKey()) ? this.index.replicaIdById.get(entry.getKey()) : null;
			
			// For a local replica whose Notes document is missing from the view, a deleted Google
			// side drops the pair, a changed Google entry is deleted, and otherwise the Google
			// entry is fetched again.
			if (this.lotusContacts.isLocalReplica(replicaId))  {
				if (!upperNamesByUnid.containsKey(entry.getValue())) {
					if (deletedIds.contains(entry.getKey())) {
						deletedNotesContacts.add(entry.getKey());
					} else if (googleEntriesById.containsKey(entry.getKey())) {
						if (!touchedGooContacts.contains(googleEntriesById.get(entry.getKey()))) {
							touchedGooContacts.add(googleEntriesById.get(entry.getKey()));
						}
					} else {
						if (!modifiedNotesContacts.contains(entry.getKey())) {
							modifiedNotesContacts.add(entry.getKey());
						}
					}
				}
			} else if (!ContactUtil.isBlank(replicaId) && this.lotusContacts.getDatabasesByReplicaId().containsKey(replicaId) && deletedIds.contains(entry.getKey())) {
				Document targetDoc = this.lotusContacts.getDatabasesByReplicaId().get(replicaId).getKey().getDocumentByUNID(entry.getValue());
				if (targetDoc != null) {
					if (!targetDoc.isValid() || targetDoc.isDeleted() || (targetDoc.getItems() == null)) {
						targetDoc.recycle();
						targetDoc = null;
					}
				}				
				if (targetDoc == null) {
					deletedNotesContacts.add(entry.getKey());
				} else {
					unprocessedDocs.put(targetDoc, replicaId);
				}
			}
			
			if (!this.upperNamesByUnid.containsKey(entry.getValue()) && this.lotusContacts.isLocalReplica(replicaId)) {
				if (deletedIds.contains(entry.getKey())) {
					deletedNotesContacts.add(entry.getKey());
				} else if (googleEntriesById.containsKey(entry.getKey())) {
					if(!touchedGooContacts.contains(googleEntriesById.get(entry.getKey()))) {
						touchedGooContacts.add(googleEntriesById.get(entry.getKey()));
					}
				} else {
					if(!modifiedNotesContacts.contains(entry.getKey())) {
						modifiedNotesContacts.add(entry.getKey());	
					}
				}
			}
		}

		// Walks the collected entries in reverse; each is dropped from googleEntriesById when its
		// uri is a key there, then deleted on Google.
		for (int i = touchedGooContacts.size() - 1; i >= 0; i--) {
			synchronizer.checkCancelled();
			final GoogleContact contactToDelete = new GoogleContact(touchedGooContacts.get(i), this.index, this.feedHandler, this.groupSyncEngine, this.notesDatabase, this.settings);

			if (googleEntriesById.containsKey(contactToDelete.uri)) {
				googleEntriesById.remove(contactToDelete.uri);
			}

			contactsSynchronizer.deleteGoogleDoc(contactToDelete);
		}

		// Pairs are collected first and removed after the loop, so index.unidById is not changed
		// while its entries are iterated.
		for (String deletedId : deletedNotesContacts) {
			if (index.unidById.containsKey(deletedId)) {
				index.removeEntry(deletedId);
			}
		}

		// Includes the documents queued by the view scan whose Google pair was deleted.
		for (Map.Entry<Document, String> entry : unprocessedDocs.entrySet()) {
			synchronizer.checkCancelled();
			LotusContact targetContext = new LotusContact(entry.getKey(), entry.getValue(), false,	this.index, this.groupSyncEngine, this.settings, this.lotusContacts, this);
			contactsSynchronizer.removeLotusDoc(targetContext);
		}

		// Retrieves are queued with no Notes context and sent together by flushRetrieves.
		for (final String modifiedId : modifiedNotesContacts) {
			feedHandler.queueRetrieve(null, modifiedId);
		}
		feedHandler.flushRetrieves();
	}

	/**
	 * Reads the Notes clock through the creation time of a new, unsaved document, which is then
	 * recycled; if Notes fails, the local current time is returned.
	 */
	private static Date getCreatedDate(Database db) {
		Date date = new Date();
		try {
			Document newDoc = null;
			try {
				newDoc = db.createDocument();
				date = newDoc.getCreated().toJavaDate();
			} finally {
				if (newDoc != null) {
					newDoc.recycle();
				}
			}
		} catch (NotesException e) {
		}

		return date;
	}
	
	/**
	 * Looks up a document by UNID. A NotesException with id 4091 is logged as a bad UNID and gives
	 * null; any other NotesException is rethrown.
	 */
	private static Document getDocumentByUnid(Database _database, String unid) throws NotesException {
		Document _result = null;
		
		try {
			_result = _database.getDocumentByUNID(unid);
		} catch (NotesException _e) {
        	if (_e.id == 4091) { 
        		 logger.warn("Bad UNID:  \"" + unid + "\"");	
        	}
        	else {
        		throw _e;
        	}
		}
		
		return _result;
	}
}
