package Contacts;

import java.util.ArrayList;

/**
 * Holds a contact's relations; extraPersons keeps the other relations as "rel~|~value" or
 * "LABEL:label~|~value".
 */
public class RelationInfo extends ContactPart {

  public ArrayList<String> managers = new ArrayList<>();
  public ArrayList<String> assistants = new ArrayList<>();
  /**
   * Only one spouse is held, as a string that stays "" when unset; the other relations are lists.
   */
  public String spouse = "";
  public ArrayList<String> children = new ArrayList<>();
  public ArrayList<String> extraPersons = new ArrayList<>();

  public RelationInfo(Contact contact) {
  }
}
