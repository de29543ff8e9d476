/*
 * Wraps a Domino group document as a list name, list id, modification time and member list. It
 * also keeps a second list of upper-cased keys so that members can be looked up without regard to
 * case. The constructor reads the items once. addMembers and removeMember change both lists
 * together, write the whole Members item back and save the document only when something changed.
 * addMembers also moves a caller-held Date forward to the document's new last-modified time.
 */
package Contacts;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Vector;

import lotus.domino.DateTime;
import lotus.domino.Document;
import lotus.domino.NotesException;

final class ContactGroup
{
public String listName;
public String listNameId;
public Date modifiedDate;
public ArrayList<String> members = new ArrayList<String>();

/**
 * Holds the upper-case form of each entry of members at the same index, so the two lists must
 * always be changed together.
 */
public ArrayList<String> memberKeys = new ArrayList<String>();
private Document document;

public ContactGroup(Document document)
throws NotesException
{
	this.document = document;

	document.getUniversalID();

	listName = document.getItemValueString("ListName").trim();
	listNameId = document.getItemValueString("ListNameId").trim();

	DateTime lotusDateTime = document.getLastModified();
	// A document with no last-modified time falls back to its creation time.
	if ( lotusDateTime == null ) lotusDateTime = document.getCreated();

	modifiedDate = lotusDateTime.toJavaDate();

	Vector values = document.getItemValue("Members");
	for (Iterator i = values.iterator(); i.hasNext();) {
		String curMember = (String)i.next();
		curMember = curMember.trim();
		// Values that are blank after trimming are dropped from both lists.
		if (!ContactUtil.isBlank(curMember)) {
			members.add(curMember);
			memberKeys.add(curMember.toUpperCase());
		}
	}
}

public final void addMembers(ArrayList<String> newItems, Date date)
	throws NotesException
{
	boolean changed = false;

	for (String curNewMember : newItems) {
		String upName = curNewMember.toUpperCase();
		// memberKeys is updated inside the loop, so duplicates within newItems are skipped too:
		// for "Ann" then "ANN", only "Ann" is added.
		if (!memberKeys.contains(upName))
		{
			members.add(curNewMember);
			memberKeys.add(upName);
			changed = true;
		}
	}

	if (changed) {
		document.replaceItemValue("Members", new Vector<String>(members));

		document.save(true, false, true);

		// The caller's Date object is changed in place, and only when the saved document's time is
		// later than it.
		if (document.getLastModified().toJavaDate().compareTo(date) > 0)
		date.setTime(document.getLastModified().toJavaDate().getTime());
	}
}

public final void removeMember(String oldMember)
throws NotesException
{
	// The member is found ignoring case, and removed with its key at the same position (the two
	// lists are kept in step); the document is saved just in that case.
	int pos = memberKeys.indexOf(oldMember.toUpperCase());

	if (pos >= 0) {
		memberKeys.remove(pos);
		members.remove(pos);

		document.replaceItemValue("Members", new Vector<String>(members));

		document.save(true, false, true);
	}
	}
}
