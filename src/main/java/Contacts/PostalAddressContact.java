package Contacts;

import com.google.gdata.data.contacts.ContactEntry;
import com.google.gdata.data.extensions.StructuredPostalAddress;

import java.util.AbstractMap;

final class PostalAddressContact extends AddressInfo
{

	public PostalAddressContact(ContactEntry entry, GoogleContact task)
    {
        super(task);
        // Each address is typed by its rel with the same rules as EmailTypes.fromRel; null and
        // unknown rels become Other.
        for (StructuredPostalAddress spa : entry
                .getStructuredPostalAddresses()) {
            DotNet.AddressType type;
            String rel = spa.getRel();
            if (rel != null) {
                if (rel.equals("http://schemas.google.com/g/2005#work"))
                    type = DotNet.AddressType.Work;
                else if (rel.equals("http://schemas.google.com/g/2005#home"))
                    type = DotNet.AddressType.Home;
                else
                    type = DotNet.AddressType.Other;
            } else {
                type = DotNet.AddressType.Other;
            }
            entries.add(new AbstractMap.SimpleEntry<DotNet.AddressType, ContactUtil>(type, new ContactUtil(spa)));
        }
    }
}
