/*
 * Holds a contact's phone numbers, each paired with its type, plus a primary number.
 */
package Contacts;

import java.util.ArrayList;
import java.util.Map;

public class PhoneInfo extends ContactPart {

  public String primaryNumber;
  public ArrayList<Map.Entry<PhoneTypes.Types, String>> numbers = new ArrayList<>();

  public PhoneInfo(Contact contact) {
  }
}
