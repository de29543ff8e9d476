/*
 * Reads a contact's related people from a Domino document. Managers, assistants and the spouse are
 * each passed through a Domino Name to get the abbreviated form and then sanitized. Children and
 * extra persons are sanitized as stored. The Session from LotusHelper.openSession supplies
 * createName for each conversion.
 */
package Contacts;

import Utils.LotusHelper;

import java.util.ArrayList;
import java.util.Vector;

import lotus.domino.Document;
import lotus.domino.Name;
import lotus.domino.NotesException;
import lotus.domino.Session;

final class LotusRelationData extends RelationInfo
{
	private final Document document;

	public LotusRelationData(Document document, LotusContact context)
			throws NotesException
	{
		super(context);

		this.document = document;

		managers = resolveNames(this.document.getItemValue("Manager"));

		assistants = resolveNames(this.document.getItemValue("Assistant"));

		String sspouse = this.document.getItemValueString("Spouse");
		// This session is used only for the spouse; resolveNames opens its own session on each
		// call.
		Session lotusSession = LotusHelper.openSession("", null);

		Name spouseName = lotusSession.createName(sspouse);
		this.spouse = ContactUtil.sanitizeText(spouseName.getAbbreviated(), "");

		this.children = ContactUtil.sanitizeAll(this.document
				.getItemValue("Children"), "");

		this.extraPersons = ContactUtil.sanitizeAll(this.document
				.getItemValue("GoogleExtraPersons"), "");
	}

	private static ArrayList<String> resolveNames(Vector<String> names) throws NotesException
	{
		Session lotusSession = LotusHelper.openSession("", null);
		ArrayList result = new ArrayList();
		// Produces one result per input name, in the same order, so an empty item gives an empty
		// list.
		for (String name : names) {
			Name nme = lotusSession.createName(name);
			result.add(ContactUtil.sanitizeText(nme.getAbbreviated(), ""));
		}

		return result;
	}
}
