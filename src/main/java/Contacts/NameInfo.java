package Contacts;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

/**
 * Holds a contact's details: groups (name to group id), organization, notes, web sites and custom
 * fields; groups is a TreeMap, so iteration goes by sorted key.
 */
public class NameInfo extends ContactPart {

  public String orgTitle;
  public String orgName;
  public String department;
  public String location;
  public String notes;
  public ArrayList<Map.Entry<String, String>> customFields = new ArrayList<>();
  public ArrayList<Map.Entry<String, String>> websites = new ArrayList<>();
  public AbstractMap<String, String> groups = new TreeMap<>();

  public NameInfo(Contact contact) {
  }
}
