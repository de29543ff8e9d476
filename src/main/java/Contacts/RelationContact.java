/*
 * Sorts a Google contact's relations into the inherited managers, assistants, children and spouse
 * fields.
 */
package Contacts;

import com.google.gdata.data.contacts.ContactEntry;
import com.google.gdata.data.contacts.Relation;

/**
 * Sorts relations into fixed lists; unknown rels and labeled ones go into extraPersons as type "~|~"
 * value.
 */
final class RelationContact extends RelationInfo
{
	public RelationContact(ContactEntry entry, GoogleContact contact)
	{
		super(contact);
		for (Relation item : entry.getRelations())
		{
			if (item.getRel() != null)
			{
				switch (item.getRel())
				{
					case MANAGER:
						managers.add(item.getValue());
						break;
					case ASSISTANT:
						assistants.add(item.getValue());
						break;
					case SPOUSE:
						// Only the first non-blank spouse is kept. Later spouses are dropped, not
						// sent to extraPersons.
						if (ContactUtil.isBlank(spouse))
							spouse = item.getValue();
						break;
					case CHILD:
						children.add(item.getValue());
						break;
					default:
						// The literal separator equals EmailTypes.separator. For example, a
						// labeled relation becomes "LABEL:Coach~|~Sam".
						extraPersons.add(item.getRel() + "~|~" + item.getValue());
						break;
				}
			}
			else
				extraPersons.add("LABEL:" + item.getLabel() + "~|~" + item.getValue());
		}
	}
}
