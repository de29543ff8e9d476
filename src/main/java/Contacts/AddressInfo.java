/*
 * Holds a contact's postal addresses, each paired with its address type.
 */
package Contacts;

import java.util.ArrayList;
import java.util.Map;

public class AddressInfo extends ContactPart {

  public ArrayList<Map.Entry<ContactTypes.AddressType, ContactUtil>> entries = new ArrayList<>();

  public AddressInfo(Contact contact) {
  }
}
