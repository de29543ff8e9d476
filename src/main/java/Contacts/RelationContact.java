package Contacts;

import com.google.gdata.data.contacts.ContactEntry;
import com.google.gdata.data.contacts.Relation;

/**
 * Sorts relations into fixed lists; unknown rels and labeled ones go into others as type "~|~"
 * value.
 */
final class RelationContact extends RelationData
{
	public RelationContact(ContactEntry entry, ContactTask lotusContext)
	{
		super(lotusContext);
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
						// Only the first non-blank spouse is kept.
						if (ContactUtil.isBlank(spouse))
							spouse = item.getValue();
						break;
					case CHILD:
						children.add(item.getValue());
						break;
					default:
						others.add(item.getRel() + "~|~" + item.getValue());
						break;
				}
			}
			else
				others.add("LABEL:" + item.getLabel() + "~|~" + item.getValue());
		}
	}
}
