/*
 * Copies a Google contact's phone numbers with their types into the inherited list, and makes the
 * first number flagged primary the primaryNumber. Blank numbers are kept, and no fallback primary
 * is chosen.
 */
package Contacts;

import com.google.gdata.data.contacts.ContactEntry;
import com.google.gdata.data.extensions.PhoneNumber;

import java.util.AbstractMap;

final class PhoneContact extends PhoneInfo
{
	private final ContactEntry entry;

	public PhoneContact(ContactEntry entry, GoogleContact contact)
	{
		super(contact);
		this.entry = entry;
		for (PhoneNumber item : this.entry.getPhoneNumbers())
		{
			if (item.getPrimary() && ContactUtil.isBlank(primaryNumber))
				primaryNumber = item.getPhoneNumber();
			numbers.add(new AbstractMap.SimpleEntry<PhoneTypes.Types, String>(ContactUtil.toPhoneType(item
					.getRel()), item.getPhoneNumber()));	
		}
	}
}
