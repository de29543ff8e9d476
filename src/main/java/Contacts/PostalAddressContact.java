/*
 * Turns each structured postal address of a Google contact into a pair of address type and
 * ContactUtil, keeping the feed's order.
 */
package Contacts;

import com.google.gdata.data.contacts.ContactEntry;
import com.google.gdata.data.extensions.StructuredPostalAddress;

import java.util.AbstractMap;

final class PostalAddressContact extends AddressInfo
{

	public PostalAddressContact(ContactEntry entry, GoogleContact contact)
    {
        super(contact);
        for (StructuredPostalAddress spa : entry
                .getStructuredPostalAddresses()) {
            ContactTypes.AddressType type;
            String rel = spa.getRel();
            // The work and home rel URIs become Work and Home. A null rel or any other rel becomes
            // Other.
            if (rel != null) {
                if (rel.equals("http://schemas.google.com/g/2005#work"))
                    type = ContactTypes.AddressType.Work;
                else if (rel.equals("http://schemas.google.com/g/2005#home"))
                    type = ContactTypes.AddressType.Home;
                else
                    type = ContactTypes.AddressType.Other;
            } else {
                type = ContactTypes.AddressType.Other;
            }
            entries.add(new AbstractMap.SimpleEntry<ContactTypes.AddressType, ContactUtil>(type, new ContactUtil(spa)));
        }
    }
}
