/*
 * Copies a Google contact entry's group memberships, websites, first organization, notes and
 * user-defined fields into the inherited fields. Group memberships are resolved through the group
 * engine, which also reports the newest update time among the contact's groups. When that time is
 * later, the caller's lastModified is changed in place.
 */
package Contacts;

import com.google.gdata.data.DateTime;
import com.google.gdata.data.contacts.ContactEntry;
import com.google.gdata.data.contacts.UserDefinedField;
import com.google.gdata.data.contacts.Website;

import java.util.AbstractMap;

final class ContactDetails extends NameInfo
{
	private ContactEntry entry;

	public ContactDetails(ContactEntry fromEntry, ContactBatcher state, GroupSyncEngine groupsEngine,
            DateTime lastModified, GoogleContact contact)
	{
		super(contact);
		this.entry = fromEntry;
		// Starts at the epoch so any known group's update time is later; collectGroupMemberships
		// writes the newest one into it.
		DateTime groupModified = new DateTime(0L);
		groups = groupsEngine.collectGroupMemberships(this.entry
		                .getGroupMembershipInfos(), groupModified);
		if (groupModified.compareTo(lastModified) > 0)
			// Keep the later of the two modification times
			lastModified.setValue(groupModified.getValue());

		for (Website website : this.entry.getWebsites())
		{
			// A website without a rel keeps its label as the key, prefixed "LABEL:", so custom
			// website types are not lost.
			String href = website.getRel() == null ? "LABEL:" + website.getLabel() : website
			                .getRel().toValue();
				websites.add(new AbstractMap.SimpleEntry<String, String>(href, website.getHref()));
		}

		if (this.entry.hasOrganizations())
		{

			// Only the first organization is read, and each missing part becomes an empty string.
			orgTitle = this.entry.getOrganizations().get(0).getOrgTitle() == null ? "" : this.entry
			                .getOrganizations().get(0).getOrgTitle().getValue();
			orgName = this.entry.getOrganizations().get(0).getOrgName() == null ? "" : this.entry
			                .getOrganizations().get(0).getOrgName().getValue();
			department = this.entry.getOrganizations().get(0).getOrgDepartment() == null ? ""
			                : this.entry.getOrganizations().get(0).getOrgDepartment().getValue();
			location = this.entry.getOrganizations().get(0).getWhere() == null ? "" : this.entry
			                .getOrganizations().get(0).getWhere().getValueString();
		}

		if (this.entry.getContent() != null)
		{
			// An IllegalStateException while reading the content is ignored, leaving notes as it
			// was before this block.
			try
			{
				notes = this.entry.getPlainTextContent();
				StringBuffer buf = new StringBuffer(notes);
				// stripSyncMarker works on the buffer, so its result is copied back into notes
				// afterwards.
				ContactHelper.stripSyncMarker(buf);
				notes = buf.toString();
			} catch (IllegalStateException gae)
			{
			}

		}

		for (UserDefinedField udf : this.entry.getUserDefinedFields())
		{			
			customFields.add(new AbstractMap.SimpleEntry<String, String>(udf.getKey(), udf.getValue()));
		}
	}
}
