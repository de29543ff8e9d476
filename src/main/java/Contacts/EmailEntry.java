package Contacts;

final class EmailEntry
{
  public EmailTypes.Types type;
  public String[] values;
  public String label;

  public EmailEntry(EmailTypes.Types type, String[] values, String label)
  {
    this.type = type;
    this.values = values;
    this.label = label;
  }
}
