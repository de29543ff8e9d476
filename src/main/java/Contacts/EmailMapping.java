/*
 * Plain holder pairing an email type with its related values and label; all fields are public and
 * mutable.
 */
package Contacts;

final class EmailMapping
{
  public EmailTypes.Types type;
  public String[] values;
  public String label;

  public EmailMapping(EmailTypes.Types type, String[] values, String label)
  {
    this.type = type;
    this.values = values;
    this.label = label;
  }
}
