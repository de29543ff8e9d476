package Contacts;

import com.google.gdata.data.contacts.ContactEntry;
import com.google.gdata.data.extensions.Email;

import java.util.AbstractMap;

/**
 * Collects the non-blank addresses of an entry with their type and picks a primary address.
 */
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
			// The first address flagged primary wins; later primary flags are ignored.
			if (item.getPrimary() && ContactUtil.isBlank(label))
				label = item.getAddress();
		}
		// With no primary flag, the first non-blank address becomes primary; with no addresses,
		// label is left unchanged.
		if (ContactUtil.isBlank(label) && primaryEmails.size() > 0)
			label = primaryEmails.get(0).getValue();
		
	}
}
