/*
 * Fills the inherited name fields from a Google contact entry, turning each missing part into an
 * empty string. The full name comes from the entry's full name with commas replaced by spaces. If
 * that is blank, given and family names are joined by a space. If that is still blank, the first
 * email address is used. The result is finally passed through ContactUtil.collapseSpaces.
 */
package Contacts;

import com.google.gdata.data.contacts.ContactEntry;

final class NameContact extends ContactInfo
{
	private final ContactEntry entry;

	public NameContact(ContactEntry entry, GoogleContact contact)
	{
		super(contact);
		this.entry = entry;

		if (this.entry.getName() != null)
		{
			namePrefix = this.entry.getName().getNamePrefix() == null ? "" : this.entry.getName()
					.getNamePrefix().getValue();
			nameSuffix = this.entry.getName().getNameSuffix() == null ? "" : this.entry.getName()
					.getNameSuffix().getValue();
			fullName = this.entry.getName().getFullName() == null || !this.entry.getName().getFullName().hasValue() ? ""
					: this.entry.getName().getFullName().getValue();
			// Replace commas in the full name with spaces
			if(!ContactUtil.isBlank(fullName) && fullName.contains(",")){
				// For example, "Smith, John" becomes "Smith  John", with two spaces, at this step.
				fullName = fullName.replace(",", " ");
			}	
			
			givenName = this.entry.getName().getGivenName() == null ? "" : this.entry.getName()
					.getGivenName().getValue();
			familyName = this.entry.getName().getFamilyName() == null ? "" : this.entry.getName()
					.getFamilyName().getValue();
			additionalName = this.entry.getName().getAdditionalName() == null ? "" : this.entry.getName()
					.getAdditionalName().getValue();
		} else
		{
			namePrefix = nameSuffix = fullName = givenName = familyName = additionalName = "";
		}
		shortName = this.entry.getShortName() == null ? "" : this.entry.getShortName().getValue();
		
		// Create full name from structured name if none exists
		if (ContactUtil.isBlank(fullName))
		{
			// For example, given "Ann" and a blank family name give "Ann"; a blank given name and
			// family "Lee" give " Lee", trimmed to "Lee".
			fullName = "";
			if (!ContactUtil.isBlank(givenName))
				fullName = givenName;
			if (!ContactUtil.isBlank(familyName))
				fullName = (fullName + " " + familyName).trim();           
		}

		//If name info is weird (email only contact, for example) use email address
		if (ContactUtil.isBlank(fullName))
		{
			// If no name could be built, the first email address becomes the full name. Without
			// email the name stays empty.
			if (entry.hasEmailAddresses() && entry.getEmailAddresses().size() > 0){
				fullName = entry.getEmailAddresses().get(0).getAddress();
			}				
		}
		fullName = ContactUtil.collapseSpaces(fullName);
	}

}
