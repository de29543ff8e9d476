/*
 * Collects a Google contact's non-blank email addresses with their Work, Home or Other type, and
 * picks a primary address.
 */
package Contacts;

import com.google.gdata.data.contacts.ContactEntry;
import com.google.gdata.data.extensions.Email;

import java.util.AbstractMap;

final class EmailContact extends EmailInfo
{	

	private final ContactEntry entry;

	public EmailContact(ContactEntry entry, GoogleContact contact)
	{
		super(contact);
		this.entry = entry;
		for (Email item : entry.getEmailAddresses())
		{
			if (ContactUtil.isBlank(item.getAddress()))
				continue;
			primaryEmails.add(new AbstractMap.SimpleEntry<EmailTypes.Types, String>(EmailTypes
					.fromRel(item.getRel()), item.getAddress()));
			if (item.getPrimary() && ContactUtil.isBlank(primaryAddress))
				primaryAddress = item.getAddress();
		}
		// If no address is flagged primary, the first non-blank address becomes primary; with no
		// address at all it stays as inherited.
		if (ContactUtil.isBlank(primaryAddress) && primaryEmails.size() > 0)
			primaryAddress = primaryEmails.get(0).getValue();
		
	}
}
