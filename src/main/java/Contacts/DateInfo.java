/*
 * Holds a contact's main date and extra dates, each paired with a string label.
 */
package Contacts;

import com.google.gdata.data.DateTime;

import java.util.ArrayList;
import java.util.Map;

public class DateInfo extends ContactPart {

  public DateTime date;
  public ArrayList<Map.Entry<String, DateTime>> extraDates = new ArrayList<>();

  public DateInfo(Contact contact) {
  }
}
