package Contacts;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

/**
 * Holds name parts and extra entries; customFields is a TreeMap, so iteration goes by sorted key.
 */
public class NameInfo extends ContactPart {

  public String givenName;
  public String familyName;
  public String additionalName;
  public String namePrefix;
  public String nameSuffix;
  public ArrayList<Map.Entry<String, String>> phoneticEntries = new ArrayList<>();
  public ArrayList<Map.Entry<String, String>> extraEntries = new ArrayList<>();
  public AbstractMap<String, String> customFields = new TreeMap<>();

  public NameInfo(Contact contact) {
  }
}
