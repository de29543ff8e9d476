/*
 * Keeps the main address book with its People view and, when group sync is set to Groups or Both,
 * the Notes groups plus the ($Users) views of other readable address books. The constructor loads
 * each group from the Groups view; synchronize then walks index entries that live in other address
 * books and the members of those groups, passing changed documents to the engine and collecting
 * unresolved index ids in pendingNames. The group methods match upper-cased member names against
 * each group's memberKeys to read, date or change membership, and updateGroupMembers can add new
 * group documents to the same list. Extra views and the replica-id map are built lazily on first
 * request.
 */
package Contacts;

import Syncronization.Settings.Settings;
import Syncronization.Synchronizer;

import Utils.LotusHelper;
import Utils.errors.ConfigException;
import Utils.errors.SyncException;

import com.google.gdata.util.ServiceException;

import java.io.IOException;
import java.util.AbstractMap;
import java.util.AbstractMap.SimpleEntry;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map.Entry;
import java.util.TreeMap;
import java.util.Vector;

import lotus.domino.ACL;
import lotus.domino.Database;
import lotus.domino.Document;
import lotus.domino.NotesException;
import lotus.domino.Session;
import lotus.domino.View;

import org.apache.log4j.Logger;

final class ContactDirectory {

	private static Logger log = Logger.getLogger("mainlogger");
	/**
	 * Its values are compared with upper-cased member names in synchronize; a member whose name is
	 * already a value is skipped there.
	 */
	private HashMap<String, String> nameMap;
	private ContactsEngine engine;
	private Synchronizer synchronizer;
	private Xml.Index.AddressIndex index;
	/**
	 * Filled from the Groups view at construction and extended by updateGroupMembers, so every
	 * group method also sees groups created during the run.
	 */
	private ArrayList<ContactGroup> groups = new ArrayList<ContactGroup>();
	private Settings settings;
	
	// address book view
	public AbstractMap.SimpleEntry<Database, View> addressBookEntry;
	/**
	 * Null until getAddressBookViews first runs; after that the map is reused even if that first
	 * scan stopped partway.
	 */
	private HashMap<Database, View> additionalViews = null;
	/**
	 * Index ids whose replica is not among the known databases, or whose document is missing,
	 * invalid or deleted.
	 */
	public ArrayList<String> pendingNames = new ArrayList<String>();
	/**
	 * Upper-cased full names already handled in this run, which keep the group-member pass from
	 * handling a contact twice.
	 */
	private ArrayList<String> processedNames = new ArrayList<String>();

	/**
	 * Creates directory for current address book and preloads contact groups if necessary.
	 */
	public ContactDirectory(lotus.domino.Database contactsDatabase,
			HashMap<String, String> nameMap,
			Synchronizer synchronizer,
			ContactsEngine engine,
			Xml.Index.AddressIndex index,
			Settings settings) throws NotesException, ConfigException {
		try {
			// Any failure reading the People view is rethrown unchecked from the constructor.
			View localView = contactsDatabase.getView("People");			
			this.addressBookEntry = new AbstractMap.SimpleEntry<lotus.domino.Database, lotus.domino.View>(contactsDatabase, localView);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		
		this.nameMap = nameMap;
		this.engine = engine;
		this.synchronizer = synchronizer;
		this.index = index;
		this.settings = settings;
		if (this.settings.getContGroupType() == Settings.ContactsGroupType.Groups ||
				this.settings.getContGroupType() == Settings.ContactsGroupType.Both) {
			lotus.domino.View groupsView = this.addressBookEntry.getKey().getView("Groups");
			try {
				// Auto-update is off while walking so the view is not refreshed between
				// getFirstDocument and getNextDocument; cancellation is checked before each group,
				// and the view is recycled in every case.
				groupsView.setAutoUpdate(false);
				lotus.domino.Document groupDoc = groupsView.getFirstDocument();
				while (groupDoc != null) {
					this.synchronizer.checkCancelled();
					this.groups.add(new ContactGroup(groupDoc));					
					groupDoc = groupsView.getNextDocument(groupDoc);
				}
				groupsView.setAutoUpdate(true);
			} finally {
				if (groupsView != null) {
					groupsView.recycle();
				}
			}
		}
		//groups created below added to this array list automatically
	}
	

//**************************************************************
//	database lookup
	private HashMap<String, SimpleEntry<Database, View>> databasesByReplicaId = null;
	/**
	 * Return containers for local db and additional local address books by replicaId
	 */
	public final HashMap<String, SimpleEntry<Database, View>> getDatabasesByReplicaId() throws NotesException, SyncException {
		// The map is created once but refilled on each call from getAllViews; when two databases
		// share a replica id, the one already stored stays.
		if (this.databasesByReplicaId == null) {
			this.databasesByReplicaId = new HashMap<String, SimpleEntry<Database, View>>();
		}
		HashMap<Database, View> views = this.getAllViews();
		for (Entry<Database, View> view : views.entrySet()) {
			if (!this.databasesByReplicaId.containsKey(view.getKey().getReplicaID())) {
				this.databasesByReplicaId.put(view.getKey().getReplicaID(), 
						new SimpleEntry<Database, View>(view.getKey(), view.getValue()));
			}
		}
		return this.databasesByReplicaId;
	}

	/**
	 * Return list of containers for local db and additional local address books
	 */
	public final HashMap<Database, View> getAllViews() throws SyncException {
		HashMap<Database, View> views = new HashMap<Database, View>();
		views.put(this.addressBookEntry.getKey(), this.addressBookEntry.getValue());
		// Other address books are added only in the Groups and Both modes; in any other mode the
		// map holds just the main book.
		if (this.settings.getContGroupType() == Settings.ContactsGroupType.Groups ||
				this.settings.getContGroupType() == Settings.ContactsGroupType.Both) {
			HashMap<Database, View> addViews = this.getAddressBookViews();
			for (Entry<Database, View> addView : addViews.entrySet()) {
				views.put(addView.getKey(), addView.getValue());
			}
		}
		return views;
	}

	/**
	 * Static list of additional views for other local address books
	 */
	private HashMap<lotus.domino.Database, View> getAddressBookViews() throws SyncException {
		// The scan runs only on the first call; later calls return the cached map.
		if (this.additionalViews == null) {
			this.additionalViews = new HashMap<lotus.domino.Database, View>();
			if (this.settings.getContGroupType() == Settings.ContactsGroupType.Groups ||
					this.settings.getContGroupType() == Settings.ContactsGroupType.Both) {
				try {
					Session noteSession = LotusHelper.openSession("", null);
					Vector<?> addressBooks = noteSession.getAddressBooks();
					if (addressBooks == null) {
						// A null list throws; since additionalViews was already assigned, later
						// calls return the empty map instead of scanning again.
						throw new SyncException("Can't get list of IBM Notes address books. \nPlease choose \"Categories\" option for \"Synchronize Google groups with IBM Notes\" field to avoid this error.");
					}
					for (Object bookObj : addressBooks) {
						lotus.domino.Database addressBook = (lotus.domino.Database)bookObj;
						if (!addressBook.isOpen()) {
							addressBook.open();
						}
						// check that addressBook is not current
						if (addressBook.getReplicaID().equals(this.addressBookEntry.getKey().getReplicaID())) {
							continue;
						}
						//check current user access level
						if (addressBook.getCurrentAccessLevel() < ACL.LEVEL_READER) {
							continue;
						}
						lotus.domino.View refView = addressBook.getView("($Users)");
						if (refView != null) {
							refView.refresh();
							this.additionalViews.put(addressBook, refView);
						}
					}
				} catch (NotesException e) {
					// A Notes error is only logged, leaving whatever views were collected before
					// it.
					log.error("Can't get additional contact views", e);
				}
			}
		}
		return this.additionalViews;
	}
	
	/**
	 * Get Lotus Database object by replicaId stored in gdata index
	 * @param replicaStr
	 */
	public final Database getDatabase(String replicaStr) throws NotesException, SyncException {
		// Returns null when no known database has that replica id.
		Database db = null;
		HashMap<String, SimpleEntry<Database, View>> dbs = getDatabasesByReplicaId();
		if (dbs.containsKey(replicaStr)) {
			db = dbs.get(replicaStr).getKey();
		}
			 
		return db;
	}
//**************************************************************
//	synchronization
	public final void synchronize(final Date lastModifiedUploadStarted, final Date lastModifiedDownloadStarted) 
	throws NotesException, ServiceException, IOException, SyncException, ConfigException {
		
		// Nothing in this pass applies unless group sync is Groups or Both.
		if (!(this.settings.getContGroupType() == Settings.ContactsGroupType.Groups ||
				this.settings.getContGroupType() == Settings.ContactsGroupType.Both)) {
			return;
		}
		// process indexed contacts of additional address books
		HashMap<String, String> uidsToProcess = new HashMap<String, String>(this.index.unidById);
		for (Entry<String, String> uuidPair : uidsToProcess.entrySet()) {
			this.synchronizer.checkCancelled();
			String replicaId = null;
			// get replica id of file where contacts with these uids were located
			if (this.index.replicaIdById.containsKey(uuidPair.getKey())) {
				replicaId = this.index.replicaIdById.get(uuidPair.getKey());					
			}
			// skip records with empty replica Ids
			if (ContactUtil.isBlank(replicaId)) {
				continue;
			}
			
			// only process additional address books
			if (replicaId.equals(this.addressBookEntry.getKey().getReplicaID())) {
				continue;
			}
			
			// skip unsaved uids if database is not available
			if (!this.getDatabasesByReplicaId().containsKey(replicaId)) {
				this.pendingNames.add(uuidPair.getKey());
				continue;
			}
			// else check contact exists			
			Database pendingDatabase = this.getDatabasesByReplicaId().get(replicaId).getKey();
			Document document = pendingDatabase.getDocumentByUNID(uuidPair.getValue());
			
			if (document == null || !document.isValid() || document.isDeleted() || document.getItems() == null) {
				// contact not found
				this.pendingNames.add(uuidPair.getKey());				
				continue;
				
			}
			// get contact name, add to processed names, handle if newer
			Vector<?> fullNames = document.getItemValue("FullName");
			// Only the first FullName value is used; a blank name is not recorded in
			// processedNames.
			String fullName = fullNames != null && fullNames.size() > 0 ? (String)fullNames.get(0) : "";

			// to prevent using their names for processing local groups (and eventual contacts)
			if (!ContactUtil.isBlank(fullName)) {
				this.processedNames.add(fullName.toUpperCase());
			}
			// compare last modified time with our stored last modified time or startTime from this sesion
			Date savedDate = this.index.syncDatesByUnid.containsKey(uuidPair.getValue()) ?	
					this.index.syncDatesByUnid.get(uuidPair.getValue()) : new Date(0);
			// The index id is passed as the list name, which getGroupModifiedTime looks up in
			// groupMappings; the effective time is the later of that group-derived time and the
			// document's own last change.
			Date dateToCheck = this.getGroupModifiedTime(fullName, uuidPair.getKey(), uuidPair.getValue());
			
			if (document.getLastModified().toJavaDate().compareTo(dateToCheck) > 0) {
				dateToCheck = document.getLastModified().toJavaDate();
			}
			boolean canRemove = true;
			// A document is synced when it changed more than one second after the download
			// started, or at or after the upload start with a time other than the saved one. For a
			// download start of 12:00:00 a change at 12:00:02 syncs; one at 12:00:00.800 syncs
			// only if it is not before the upload start and differs from the saved date.
			if (dateToCheck.compareTo(new Date(lastModifiedDownloadStarted.getTime() + 1000L)) > 0 ||
				(dateToCheck.compareTo(lastModifiedUploadStarted) >= 0 &&
				 !ContactUtil.sameTime(dateToCheck, savedDate))) {
				if (!(this.engine.syncLotusContact(document, replicaId, true))) {
					canRemove = false;
				}
			}
			// When syncLotusContact returns false the document handle is left unrecycled.
			if (canRemove) {
				document.recycle();
			}
		}
		// process group members found in additional address books
		for (ContactGroup group : this.groups) {
			// Each distinct upper-cased member name is handled once across all groups; names among
			// nameMap's values or already processed above are skipped.
			for (String memberName : group.members) {
				this.synchronizer.checkCancelled();
				String name = memberName.toUpperCase();
				if (!this.nameMap.containsValue(name) && !this.processedNames.contains(name)) {
					// something that was not processed yet
					this.processedNames.add(name);
					// Only other address books are searched; a member not found in any of them is
					// skipped.
					Entry<Document, String> docAndReplicaId = findContactDocument(memberName);
					if (docAndReplicaId.getKey() != null) {
						boolean doUpdate = false;
						boolean shouldRemoveDoc = true;
						// A document already in the index is synced only under the same time rule
						// as above, using its own last change without group times; a document not
						// yet indexed is always synced.
						if (this.index.unidById.containsValue(docAndReplicaId.getKey().getUniversalID())) {
							Date savedDate = this.index.syncDatesByUnid.containsKey(docAndReplicaId.getKey().getUniversalID()) ?
									this.index.syncDatesByUnid.get(docAndReplicaId.getKey().getUniversalID()) : new Date(0);
							if (docAndReplicaId.getKey().getLastModified().toJavaDate().compareTo(new Date(lastModifiedDownloadStarted.getTime() + 1000L)) > 0 || 
								(docAndReplicaId.getKey().getLastModified().toJavaDate().compareTo(lastModifiedUploadStarted) >= 0 &&
										!ContactUtil.sameTime(docAndReplicaId.getKey().getLastModified().toJavaDate(), savedDate))) {
								doUpdate = true;
							}
						} else {
							doUpdate = true;
						}
						if (doUpdate && !this.engine.syncLotusContact(docAndReplicaId.getKey(),
								docAndReplicaId.getValue(), true)) {
							shouldRemoveDoc = false;
						} 
						if (shouldRemoveDoc ) {
							docAndReplicaId.getKey().recycle();
						}
					}
				}
			}
		}				
	}
	/**
	 * Find contact document by member name in additional address books
	 * @param memberName
	 */
	private Entry<Document, String> findContactDocument(
			String memberName) throws NotesException, SyncException {
		// A blank name yields an entry with a null document and a null replica id.
		if (ContactUtil.isBlank(memberName)) {
			return new AbstractMap.SimpleEntry<Document, String>(null, null);
		}

		Document doc = null;
		String replicaId = null;
		HashMap<lotus.domino.Database, View> views = this.getAddressBookViews();
		// Views are searched in HashMap order with an exact key match, so when several books hold
		// the name, which one is returned is unspecified; the replica id tells the caller which
		// book it came from.
		for (Entry<lotus.domino.Database, View> addressBook : views.entrySet()) {
			doc = addressBook.getValue().getDocumentByKey(memberName, true);
			if (doc != null) {
				replicaId = addressBook.getKey().getReplicaID();
				break;
			}
		}
		return new AbstractMap.SimpleEntry<Document, String>(doc, replicaId);
	}	
	
//**************************************************************
//	groups
	public final TreeMap<String, String> getGroupMembers(String memberName, boolean isName) {
		// Maps each group name that holds the member to its listNameId; with isName the group
		// names are upper-cased, and the first group for a given key wins. The result is empty for
		// a blank name or when group sync is not Groups or Both.
		TreeMap<String, String> result = new TreeMap<String, String>();
		if (ContactUtil.isBlank(memberName)) {
			return result;
		}
		if (this.settings.getContGroupType() == Settings.ContactsGroupType.Groups ||
			this.settings.getContGroupType() == Settings.ContactsGroupType.Both) {
			
			String checkName = memberName.toUpperCase();
			for (ContactGroup group : this.groups) {
				String nameToCheck = group.listName;
				if (isName) {
					nameToCheck = nameToCheck.toUpperCase();
				}
				if (group.memberKeys.contains(checkName) && !result.containsKey(nameToCheck)) {
					result.put(nameToCheck, group.listNameId);
				}
			}
		}
		return result;
	}
	

	public final  Date getGroupModifiedTime(String memberName, String listName, String cuid) {
		// Starts at the epoch, which is also the result for a blank name or when group sync is
		// off.
		Date lastModifiedTime = new Date(0);
		if (ContactUtil.isBlank(memberName)) {
			return lastModifiedTime;
		}
		
		if (this.settings.getContGroupType() == Settings.ContactsGroupType.Groups ||
			this.settings.getContGroupType() == Settings.ContactsGroupType.Both) {
			// resolve the index key from the document id
			if (ContactUtil.isBlank(listName) && !ContactUtil.isBlank(cuid) && this.index.unidById.containsValue(cuid)) {
				listName = this.index.getGoogleIdByUnid(cuid);
			}

			if (!ContactUtil.isBlank(listName) && this.index.groupMappings.containsKey(listName)) {
				// try find name in values
				// it should not depend on upper case so use upper map
				TreeMap<String, String> uppergroups = this.getGroupMembers(memberName, true);
				
				for (Entry<String, String> upperGroup : this.index.groupMappings.get(listName).entrySet()) {
					// do not fail in case of orphaned key
					if (ContactUtil.isBlank(upperGroup.getKey())) {
						continue;
					}
					if (!uppergroups.containsKey(upperGroup.getKey())) {
						lastModifiedTime = new Date(System.currentTimeMillis());
						break;
					}
				}
			}

			// The time is then raised to the latest modifiedDate of any group holding the member,
			// if that is later.
			String upperName = memberName.toUpperCase();
			for (ContactGroup group : this.groups) {

				if (group.memberKeys.contains(upperName) && group.modifiedDate.compareTo(lastModifiedTime) > 0) {
					lastModifiedTime =group.modifiedDate;
				}
			}				
		}
		return lastModifiedTime;
	}

	@SuppressWarnings("unchecked")
	public final void updateGroupMembers(String memberName, String uuid,
			AbstractMap<String, String> groups, HashMap<String, String> ungroupedGroups,
			boolean createNewGroups) throws NotesException {

		// Membership changes made here are dated at the epoch.
		Date dateToSave = new Date(0);

		if (ContactUtil.isBlank(memberName)) {
			return;
		}
		// Collects the requested groups that already exist, keyed by the name as the caller gave
		// it.
		HashMap<String, String> savedGroups = new HashMap<String, String>();
		if (this.settings.getContGroupType() == Settings.ContactsGroupType.Groups ||
				this.settings.getContGroupType() == Settings.ContactsGroupType.Both) {

			// create group index without duplicates
			HashMap<String, Entry<String, String>> groupIndex = new HashMap<String, Entry<String,String>>();
			for (Entry<String, String> entry : groups.entrySet()) {
				String mapKey = entry.getKey().toUpperCase();
				if (!groupIndex.containsKey(mapKey)) {
					groupIndex.put(mapKey, new AbstractMap.SimpleEntry<String, String>(entry.getKey(), entry.getValue()));
				}
			}
			String upperName = memberName.toUpperCase();
			for (ContactGroup group : this.groups) {	
				
				String groupKey = group.listName.toUpperCase();

				// The member is added to each existing group that is requested and removed from
				// each one that is not, so afterwards the existing groups match the request.
				if (groupIndex.containsKey(groupKey)) {
					// remove existing from ungrouped array
					if (!savedGroups.containsKey(groupIndex.get(groupKey).getKey())) {
						savedGroups.put(groupIndex.get(groupKey).getKey(),
								groupIndex.get(groupKey).getValue());
					}						
				
					if (!group.memberKeys.contains(upperName)) {
						ArrayList<String> member = new ArrayList<String>();
						member.add(memberName);
						group.addMembers(member, dateToSave);
					}
				} else {
					if (group.memberKeys.contains(upperName)) {
						group.removeMember(memberName);
					}
				}
			}
		}
		// groups that do not exist yet
		HashMap<String, String> reallyUngroupped = new HashMap<String, String>(groups);
		for (Entry<String, String> savedGroup : savedGroups.entrySet()) {
			if (reallyUngroupped.containsKey(savedGroup.getKey())) {
				reallyUngroupped.remove(savedGroup.getKey());
			}
		}
		if (this.settings.getContGroupType() == Settings.ContactsGroupType.Groups ||
				(this.settings.getContGroupType() == Settings.ContactsGroupType.Both && createNewGroups)) {
			// create new groups								
			for (Entry<String, String> group : reallyUngroupped.entrySet()) {					
				// create group document
				final Date saveDate = (Date)dateToSave.clone();
				final String groupName = group.getKey();
				final String groupId = group.getValue();
				final ArrayList<String> members = new ArrayList<String>(Arrays.asList(memberName));
				// The new group is built in the main address book and added to groups at once, so
				// later calls in the same run see it; ListOwner and LocalAdmin hold the session
				// user and, with DocumentAccess, are marked as author items.
				Document groupDoc = this.addressBookEntry.getKey().createDocument();
				groupDoc.replaceItemValue("Form", "Group");
				groupDoc.replaceItemValue("GroupTitle", "0");
				groupDoc.replaceItemValue("GroupType", "0");
				groupDoc.replaceItemValue("ListName", groupName);
				groupDoc.replaceItemValue("ListNameId", groupId);
				groupDoc.replaceItemValue("$ConflictAction", "1");
				groupDoc.replaceItemValue("ListDescription", SyncMessages.GROUP_DESCRIPTION);
				groupDoc.replaceItemValue("Type", "Group");
				groupDoc.replaceItemValue("DocumentAccess", "[GroupModifier]").setAuthors(true);
				groupDoc.replaceItemValue("ListOwner", LotusHelper.openSession("", null).getUserName()).setAuthors(true);
				groupDoc.replaceItemValue("LocalAdmin", LotusHelper.openSession("", null).getUserName()).setAuthors(true);
				ContactGroup newGroup = new ContactGroup(groupDoc);
				this.groups.add(newGroup);
				newGroup.addMembers(members, saveDate);
			}
		} else {
			ungroupedGroups.putAll(reallyUngroupped);
		}
		// update date for existing contact
		if (!ContactUtil.isBlank(uuid) && this.index.unidById.containsValue(uuid)) {
			this.index.record(uuid, dateToSave, true, this.getGroupMembers(memberName, true));
		}


	}
	/**
	 * Check if replicaId belongs to local address book
	 * @param replicaId
	 */
	public final boolean isLocalReplica(String replicaId) throws NotesException {
		// A blank replica id is treated as local.
		if (ContactUtil.isBlank(replicaId)) {
			// these contacts have no rep id and may be deleted or locally modified
			return true;
		}
		return replicaId.equals(this.addressBookEntry.getKey().getReplicaID());
	}
	/**
	 * Return all groups for member
	 * @param memberName
	 */
	public final HashMap<String, String> getEntriesForGroup(String memberName) {
		// Unlike getGroupMembers, this does not check the group sync mode and keeps group names in
		// their stored case; the first group with a given name wins.
		HashMap<String, String> result = new HashMap<String, String>();
		
		if (ContactUtil.isBlank(memberName)) {
			return result;
		}

		String checkName = memberName.toUpperCase();
		for (ContactGroup group : this.groups) {

			if (group.memberKeys.contains(checkName) && !result.containsKey(group.listName)) {
				result.put(group.listName, group.listNameId);
			}
		}
		return result;
	}
	
	
}
