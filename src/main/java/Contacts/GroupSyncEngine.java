/*
 * Caches the account's Google contact groups and moves group memberships between Google contacts
 * and Lotus contacts. The constructor loads the group feed once and fills groupEntries (category
 * name to group), groupUpdates (group id to name and update time) and systemGroupIds. The other
 * methods read these maps, and applyGroupChanges adds to them when it creates a group.
 * applyGroupChanges only queues groups a contact left in pendingGroupDeletes. deleteEmptyGroups
 * later deletes each queued group that no contact still uses, after scanning all contacts.
 */
package Contacts;

import Syncronization.Settings.Settings;
import Syncronization.Synchronizer;

import com.google.gdata.client.contacts.ContactQuery;
import com.google.gdata.client.contacts.ContactsService;
import com.google.gdata.data.DateTime;
import com.google.gdata.data.PlainTextConstruct;
import com.google.gdata.data.contacts.ContactEntry;
import com.google.gdata.data.contacts.ContactFeed;
import com.google.gdata.data.contacts.ContactGroupEntry;
import com.google.gdata.data.contacts.ContactGroupFeed;
import com.google.gdata.data.contacts.GroupMembershipInfo;
import com.google.gdata.util.ServiceException;

import java.io.IOException;
import java.net.URL;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import lotus.domino.NotesException;

import org.apache.log4j.Logger;

public final class GroupSyncEngine
{

	/**
	 * Used to sync to/from Lotus Domino & Google contact groups. It also
	 * caches contact groups from Google.
	 */

	private static Logger log = Logger.getLogger("mainlogger");
	/**
	 * Keyed by category name. Only the first group seen with a given name is cached.
	 */
	private final HashMap<String, ContactGroupEntry> groupEntries = new HashMap<String, ContactGroupEntry>();
	/**
	 * Keyed by group id, with the category name and the group's update time as the value. Its keys
	 * decide which memberships count as known groups.
	 */
	private final HashMap<String, Map.Entry<String, DateTime>> groupUpdates = new HashMap<String, Map.Entry<String, DateTime>>();
	/**
	 * Ids of groups whose system id is "Contacts". Their memberships are neither mapped nor
	 * removed by collectGroupMemberships.
	 */
	private final ArrayList<String> systemGroupIds = new ArrayList<String>();

	private Xml.Index.AddressIndex index;
	private ContactDirectory contactMapper;
	private URL feedUrl;
	private ContactsService service;
	private Settings settings;   
	/**
	 * Group id to group name for groups a contact was taken out of. They wait here until
	 * deleteEmptyGroups runs.
	 */
	private HashMap<String, String> pendingGroupDeletes = new HashMap<String, String>();

	public GroupSyncEngine(Synchronizer synchronizer, ContactsService service, Settings settings,
	                Xml.Index.AddressIndex index, ContactDirectory contactMapper)
	{
		this.settings = settings;
		this.index = index;
		this.contactMapper = contactMapper;		
		this.service = service;

		try
		{
			// Any failure while loading the group feed or building its URL is rethrown unchecked,
			// so no engine exists without a filled cache.
			ContactGroupFeed groupsFeed = service
					.getFeed(
							this.settings.getFormattedUrl("https://www.google.com/m8/feeds/groups/%s/full"),
							ContactGroupFeed.class);

			// New groups created in applyGroupChanges are inserted at this feed URL.
			feedUrl = new URL(groupsFeed.getLink("http://schemas.google.com/g/2005#feed", null).getHref());
			for (ContactGroupEntry groupEntry : groupsFeed.getEntries())
			{
				String category;
				// User groups are cached by title. System groups take their name from
				// Settings.getCategoryName, and if that name is blank the group is not cached.
				if (!groupEntry.hasSystemGroup())
					category = groupEntry.getTitle().getPlainText();
				else
				{
					// as we go through google contact groups, note the system
					// group (My Contacts)
					if (groupEntry.getSystemGroup().getId().equals("Contacts"))
					{
						systemGroupIds.add(groupEntry.getId());
					}
					// system groups are named through the settings
					category = Settings.getCategoryName(groupEntry.getId());		             
				}

				// Blank names and names already cached are skipped. For example, of two groups
				// titled "Friends" only the first enters either map.
				if (!ContactUtil.isBlank(category) && !groupEntries.containsKey(category))
				{
					groupEntries.put(category, groupEntry);

					if (!groupUpdates.containsKey(groupEntry.getId()))
					{
						Map.Entry<String, DateTime> pair = new AbstractMap.SimpleEntry<String, DateTime>(category,
										groupEntry.getUpdated());
						groupUpdates.put(groupEntry.getId(), pair);
					}
				}
			}
		} catch (Exception e)
		{
			throw new RuntimeException(e);
		}
	}

	/**
	 * Returns category name to group id for each non-deleted membership in a cached group. It
	 * raises updateTime in place to the latest update time among those groups. It also removes
	 * from the caller's infoList every membership that is neither a live, known group nor a system
	 * group, so deleted memberships go too. A null list gives an empty map.
	 */
	public final HashMap<String, String> collectGroupMemberships(
			List<GroupMembershipInfo> infoList, DateTime updateTime)
	{
		HashMap<String, String> result = new HashMap<String, String>();
		if (infoList == null)
			return result;

		// Removals are collected first and applied after the loop, because removing from the list
		// during a for-each over it would throw ConcurrentModificationException.
		ArrayList<GroupMembershipInfo> remove = new ArrayList<GroupMembershipInfo>();
		for (GroupMembershipInfo mi : infoList)
		{			
			if(groupUpdates.containsKey(mi.getHref()) && mi.getDeleted() == false)
			{		
					result.put(groupUpdates.get(mi.getHref()).getKey(), mi.getHref());
					// Both the time value and the zone shift are copied, so updateTime equals the
					// newest group's timestamp.
					if (groupUpdates.get(mi.getHref()).getValue().compareTo(updateTime) > 0)
					{
						updateTime.setValue(groupUpdates.get(mi.getHref()).getValue().getValue());
						updateTime.setTzShift(groupUpdates.get(mi.getHref()).getValue().getTzShift());
					}
			}
			else if(systemGroupIds.contains(mi.getHref()))
			{
				// skip Contacts / My Contacts memberships
			}
			else
				remove.add(mi);
		
		}
		for (GroupMembershipInfo mi : remove)
			infoList.remove(mi);

		return result;
	}

	/**
	 * Collects the ids of non-deleted memberships across all contacts, then deletes each queued
	 * group whose id is not among them. Any error, including one from a single delete, is logged
	 * and ends this run.
	 */
	public final void deleteEmptyGroups()
	{
		try
		{
			if (pendingGroupDeletes.size() <= 0)
				return;
			ArrayList<String> assignedGroups = new ArrayList<String>();
			ContactFeed googleFeed = service.getFeed(settings.getFormattedUrl("https://www.google.com/m8/feeds/contacts/%s/full"), ContactFeed.class);
			// every page of the feed is read, so no group still in use is deleted
			for (; googleFeed != null; googleFeed = googleFeed.getNextLink() == null ? null
					: service.getFeed(new URL(googleFeed.getNextLink().getHref()), ContactFeed.class))
			for (ContactEntry contactEntry : googleFeed.getEntries())
			{
				for (GroupMembershipInfo mi : contactEntry.getGroupMembershipInfos())
					if (!mi.getDeleted())
						if (!assignedGroups.contains(mi.getHref()))
							assignedGroups.add(mi.getHref());
			}
			for (Map.Entry<String, String> entry : pendingGroupDeletes.entrySet())
			{
				// a group is deleted at its edit link (the id is no address to send a delete to)
				if(!assignedGroups.contains(entry.getKey()))
						service.delete(new URL(groupEntries.get(entry.getValue()).getEditLink().getHref()), "*");
			}
		} catch (Exception e)
		{
			log.warn("Error in GoogleGroupsEngine.DeleteEmptyGroups: ", e);
		}
	}

	/**
	 * Returns a copy with upper-cased keys so later name comparisons ignore case, e.g. "Friends"
	 * and "FRIENDS" become one key.
	 */
	static private HashMap<String, String> upperCaseKeys(AbstractMap<String, String> src)
	{
		HashMap<String, String> dst = new HashMap<String, String>();
		for (Map.Entry<String, String> entry : src.entrySet())
		{
			// Keep the first value for each upper-cased key
			String ukey = entry.getKey().toUpperCase();
			if (!dst.containsKey(ukey))
				dst.put(ukey, entry.getValue());
		}
		return dst;
	}

	/**
	 * True when the maps have equal size and every entry of each map finds a match in the other.
	 * Both directions are checked because entryMatches may compare by id for one entry and by name
	 * for another.
	 */
	static private boolean sameGroupMappings(AbstractMap<String, String> lotus,
			AbstractMap<String, String> google, Settings settings)
	{
		if (lotus.size() != google.size())
			return false;
		for (Map.Entry<String, String> lotusEntry : lotus.entrySet())
			if (!entryMatches(lotusEntry, google))
				return false;
		for (Map.Entry<String, String> googleEntry : google.entrySet())
			if (!entryMatches(googleEntry, lotus))
				return false;
		return true;
	}

	// helper function, see above. Compares by group id when the value names a
	// known category, otherwise by group name.
	private static boolean entryMatches(Map.Entry<String, String> entry,
			AbstractMap<String, String> another)
	{
		if (!ContactUtil.isBlank(entry.getValue())
				&& !ContactUtil.isBlank(Settings.getCategoryName(entry.getValue())))
			return another.containsValue(entry.getValue());
		else
			return another.containsKey(entry.getKey());
	}

	/**
	 * Copies Google group memberships onto the Lotus contact and returns true only when it writes
	 * them. It proceeds only if group syncing is on, the Lotus contact flags a group update and is
	 * not newer than the Google contact, and the Lotus groups still equal the mapping the index
	 * holds for the contact's uri. It also returns false when Google's memberships already match
	 * the Lotus groups.
	 */
	public final boolean syncNoteGroups(LotusContact lotusContact, GoogleContact googleContact)
			throws NotesException
	{
		if (settings.getContGroupType() != Settings.ContactsGroupType.Groups
				&& settings.getContGroupType() != Settings.ContactsGroupType.Both)
			return false;

		if (!lotusContact.hasGroupUpdate)
			return false;
		// A contact modified after the Google contact is skipped; its own changes take priority over Google.
		if (lotusContact.lastModified.getValue() > googleContact.lastModified.getValue())
			return false;
		AbstractMap<String, String> oldCanonicals;
		// With no stored mapping the comparison is against an empty map, so only a Lotus contact
		// with no groups gets past the check below.
		if (index.groupMappings.containsKey(googleContact.uri))
			oldCanonicals = upperCaseKeys(index.groupMappings.get(googleContact.uri));
		else
			oldCanonicals = new TreeMap<String, String>();
		HashMap<String, String> contNotesGroups = upperCaseKeys(contactMapper.getGroupMembers(
				lotusContact.fullName, true));
		if (!sameGroupMappings(contNotesGroups, oldCanonicals, settings))
			return false;
		// The call below also removes unknown or deleted memberships from the Google entry's own
		// list.
		DateTime modified = new DateTime(0L);
		// Google group memberships of the contact
		HashMap<String, String> contMembers = collectGroupMemberships(
		                googleContact.entry.getGroupMembershipInfos(), modified);
		HashMap<String, String> aContSync = upperCaseKeys(contMembers);
		if (sameGroupMappings(contNotesGroups, aContSync, settings))
			return false;
		// The contact's extras are reloaded from the directory so they show what was stored.
		contactMapper.updateGroupMembers(lotusContact.fullName, lotusContact.displayName, contMembers, null, true);
		lotusContact.extras.groups = contactMapper.getGroupMembers(lotusContact.fullName, false);
		
		return true;
	}

	/**
	 * Queues every non-deleted contact of each cached group changed since the last Google sync.
	 * When the group is newer, the contact's update time is raised to the group's, so a membership
	 * change alone marks the contact as modified.
	 */
	public final void forEachUpdatedContact(ContactsEngine contactsEngine)
	{
		Date lastUpdated = settings.syncDates
		                .containsKey(ContactTypes.DocType.Google) ? settings.syncDates
		                .get(ContactTypes.DocType.Google).getValue() : new Date(0L);

		for (Map.Entry<String, ContactGroupEntry> updatedGroup : groupEntries.entrySet())
		{
			// A group must be updated more than one second after the last sync. For example, after
			// a sync at 10:00:00.000 only groups updated after 10:00:01.000 qualify.
			if ((updatedGroup.getValue().getUpdated().compareTo(new Date(lastUpdated.getTime() + 1000L)) > 0))
			{				 
					ContactQuery query = new ContactQuery(contactsEngine.feedUrl);
					query.setStringCustomParameter("group", updatedGroup.getValue().getId());
					// try up to 3 times
					ContactFeed cs = null;
					// Failed queries are logged at debug level and retried at once, with no delay.
					// The third failure is rethrown unchecked.
					for (int i = 0; i < 3; i++)
					{
						try
						{
							cs = service.query(query, ContactFeed.class);
							break;
						} catch (Exception e)
						{
							log.debug(String.format(SyncMessages.CANT_CONNECT_GOOGLE_ATTEMPT, i + 1, e.getMessage()
									+ (e.getCause() == null ? "" : ", Cause: " + e.getCause().getMessage())), e);
							// we've run out of tries
							if (i >= 2)
								throw new RuntimeException(e);
						}
					}
					// cs is set here, because the loop either breaks after a successful query or
					// throws.
					for (ContactEntry item : cs.getEntries())
					{
						// skip deleted contact entries
						if (item.getDeleted() == null)
						{
							if (updatedGroup.getValue().getUpdated().compareTo(item.getUpdated()) > 0)
							{
								item.setUpdated(updatedGroup.getValue().getUpdated());
							}
							contactsEngine.addUnprocessedContact(item);
						}
					}
				}	
			}
		return;
	}

	/**
	 * Makes the Google contact's memberships match lotusMemberships (group name to group id).
	 * Deleted memberships are dropped first, and the rest are collected by name. Each Lotus entry
	 * matches by id if it carries a cached group id that has a category name, otherwise by name.
	 * Missing groups are added, and a name with no cached group creates a new Google group. Groups
	 * the contact has in Google but not in Lotus are removed and, when found by name, queued for
	 * deletion. System groups are appended last.
	 */
	public final void applyGroupChanges(ContactEntry contact,
			AbstractMap<String, String> lotusMemberships) throws IOException, ServiceException
	{
		if (contact.getGroupMembershipInfos() == null)
			return;

		// Deleted entries are removed after the scan so the list is not changed while it is being
		// iterated.
		ArrayList<GroupMembershipInfo> deletedGroups = new ArrayList<GroupMembershipInfo>();
		// Remove deleted elements
		for (GroupMembershipInfo item : contact.getGroupMembershipInfos())
			if (item.getDeleted())
				deletedGroups.add(item);
		for (GroupMembershipInfo item : deletedGroups)
			contact.getGroupMembershipInfos().remove(item);

		DateTime newModifiedTime = new DateTime(0L);
		// This call also drops unknown memberships from the contact's list, so only known and
		// system groups remain before the additions.
		HashMap<String, String> googleMemberships = collectGroupMemberships(contact
		                .getGroupMembershipInfos(), newModifiedTime);
		ArrayList<String> groupsToAdd = new ArrayList<String>();
		ArrayList<String> groupsToRemove = new ArrayList<String>();
		// Add mapped google groups
		// First add all that Lotus Groups has that Google doesn't
		for (Map.Entry<String, String> pair : lotusMemberships.entrySet())
		{
			// An id-based match needs a non-blank id that is a cached group and has a category
			// name from settings. Any other entry falls back to matching by its name key.
			if ((!ContactUtil.isBlank(pair.getValue()))
							&& (groupUpdates.containsKey(pair.getValue())
							&& !ContactUtil.isBlank(Settings.getCategoryName(pair.getValue()))))


			{
				// add categories that google doesnt have
				if (!googleMemberships.containsValue(pair.getValue()))
				{
					GroupMembershipInfo newGroup = new GroupMembershipInfo();
					newGroup.setHref(pair.getValue());
					contact.addGroupMembershipInfo(newGroup);
				}
			} else if (!ContactUtil.isBlank(pair.getKey()) && !googleMemberships.containsKey(pair.getKey()))
					groupsToAdd.add(pair.getKey());
		}
		// Then remove all that Google Groups has that Lotus doesn't
		for (Map.Entry<String, String> pair : googleMemberships.entrySet())
		{
			// Google values always come from groupUpdates, so only the category-name test decides
			// between id and name matching here.
			if ((!ContactUtil.isBlank(pair.getValue())
					&& !ContactUtil.isBlank(Settings.getCategoryName(pair.getValue()))))
			{
				// remove whenever pair mismatches (value is the Id, key is the
				// name)
				if (!lotusMemberships.containsValue(pair.getValue()))
					groupsToRemove.add(pair.getValue());
			}
			else if (!lotusMemberships.containsKey(pair.getKey()))
					groupsToRemove.add(pair.getKey());
		}

		for (String groupName : groupsToAdd)
		{
			String groupId = null;
			// The name must match a cached title exactly, including case. Otherwise a non-blank
			// name creates a new group.
			if (groupEntries.containsKey(groupName))
				groupId = groupEntries.get(groupName).getId();
			else if (!ContactUtil.isBlank(groupName) && !ContactUtil.isBlank((groupName.trim())))
			{
				// If groupEntries already has the group name, get its ID, else
				// create it.
				if (groupEntries.containsKey(groupName))
					groupId = groupEntries.get(groupName).getId();
				else
				{
					// The new group is marked with an extended property and cached in both maps
					// under the title the server returns, so later contacts reuse it.
					ContactGroupEntry newGroup = new ContactGroupEntry();
					newGroup.setTitle(new PlainTextConstruct(groupName));
					ContactHelper.setExtendedProperty(newGroup, "CreatedByAwesync", "Yes");
					ContactGroupEntry entry = service.insert(feedUrl, newGroup);
					groupEntries.put(entry.getTitle().getPlainText(), entry);
					groupUpdates.put(entry.getId(), new AbstractMap.SimpleEntry<String, DateTime>(
					                entry.getTitle().getPlainText(), entry.getUpdated()));
					groupId = entry.getId();
				}
			}
			if (!ContactUtil.isBlank(groupId))
			{
				GroupMembershipInfo newGroup = new GroupMembershipInfo();
				newGroup.setHref(groupId);
				contact.addGroupMembershipInfo(newGroup);
			}
		}

		for (String groupName : groupsToRemove)
		{
			// An entry is either a group id from the id branch or a name. Names found in
			// groupEntries become ids and their group is queued for deletion; ids pass through
			// unchanged and are not queued.
			String groupId = groupName;
			
			if (groupEntries.containsKey(groupName))
			{
				groupId = groupEntries.get(groupName).getId();
				if (!pendingGroupDeletes.containsKey(groupId))
					pendingGroupDeletes.put(groupId, groupName);
			}
			// remove the group membership info only if the group exists in
			// google groups (groupUpdates)
			if (groupUpdates.containsKey(groupId))
			{
				// If several memberships share the id, only the last one found is removed.
				GroupMembershipInfo oldG = null;
				for (GroupMembershipInfo item : contact.getGroupMembershipInfos())
				{
					if (groupId.equals(item.getHref()))
						oldG = item;
				}
				if (oldG != null)
					contact.getGroupMembershipInfos().remove(oldG);
			}
		}
		// System groups are appended once the mapped memberships are final.
		addSystemGroups(contact.getGroupMembershipInfos());	
	}

	/**
	 * Adds a membership for each "Contacts" system group the list lacks, only when the
	 * move-to-My-Contacts setting is on. Groups already present are not duplicated.
	 */
	private void addSystemGroups(List<GroupMembershipInfo> groups)
	{
		if (!settings.isContMoveToMyContacts())
			return;
		ArrayList<String> existingGroups = new ArrayList<String>();
		// existingGroups are the System groups like "Contacts"
		for (GroupMembershipInfo item : groups)
			if (systemGroupIds.contains(item.getHref()))
				existingGroups.add(item.getHref());

		for (String group : systemGroupIds)
			if (!existingGroups.contains(group))
			{
				GroupMembershipInfo newGroup = new GroupMembershipInfo();
				newGroup.setHref(group);
				groups.add(newGroup);
			}

	}

}
