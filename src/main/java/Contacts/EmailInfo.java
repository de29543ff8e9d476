/*
 * Holds a contact's emails: a primary address string, plus primary and other lists that pair each
 * address with its type.
 */
package Contacts;

import java.util.ArrayList;
import java.util.Map;

public class EmailInfo extends ContactPart {

  public String primaryAddress;
  public ArrayList<Map.Entry<EmailTypes.Types, String>> primaryEmails = new ArrayList<>();
  public ArrayList<Map.Entry<EmailTypes.Types, String>> otherEmails = new ArrayList<>();

  public EmailInfo(Contact contact) {
  }
}
