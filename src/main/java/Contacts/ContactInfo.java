package Contacts;

/**
 * Holds a contact's name parts; every part starts as "" so writers can test them without null
 * checks.
 */
public class ContactInfo extends ContactPart {

  /**
   * Readers set these public parts directly; an unset part stays "" rather than null.
   */
  public String namePrefix = "";
  public String nameSuffix = "";
  public String givenName = "";
  public String additionalName = "";
  public String familyName = "";
  public String fullName = "";
  public String shortName = "";

  public ContactInfo(Contact contact) {
  }
}
