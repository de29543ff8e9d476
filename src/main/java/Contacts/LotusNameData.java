/*
 * Reads a contact's name parts from a Domino document: prefix, suffix, full name, given, middle,
 * family and short name. Each is trimmed and passed through ContactUtil.sanitizeText. A prefix or
 * suffix stored as "0" is treated as empty.
 */
package Contacts;

import java.util.Vector;

import lotus.domino.Document;
import lotus.domino.NotesException;

import org.apache.log4j.Logger;

final class LotusNameData extends ContactInfo {

	private static Logger logger = Logger.getLogger("mainlogger");

	public LotusNameData(Document document, LotusContact context)
			throws NotesException {
		super(context);

		namePrefix = ContactUtil.sanitizeText(document.getItemValueString("Title")
				.trim(), "");
		if (namePrefix.equals("0")) namePrefix = "";

		nameSuffix = ContactUtil.sanitizeText(document.getItemValueString("Suffix")
				.trim(), "");
		if (nameSuffix.equals("0")) nameSuffix = "";

		Vector fullName = document.getItemValue("FullName");
		String fn = "";
		// Only the first FullName value is used. An empty item gives "".
		if (fullName.size() != 0) fn = ((String) fullName.get(0)).trim();

		fn = ContactUtil
				.sanitizeText(AddressBookHelper.abbreviateName(fn), "");

		// Everything from the first "/" onward is cut after abbreviation, so "Ann Lee/Sales"
		// becomes "Ann Lee". A name without "/" is kept whole.
		int slashIdx = fn.indexOf("/");
		if (slashIdx < 0) {
			this.fullName = fn;
		} else {
			this.fullName = fn.substring(0, slashIdx);
		}

		givenName = ContactUtil.sanitizeText(document.getItemValueString(
				"FirstName").trim(), "");

		additionalName = ContactUtil.sanitizeText(document.getItemValueString(
				"MiddleInitial").trim(), "");
		familyName = ContactUtil.sanitizeText(document.getItemValueString(
				"LastName").trim(), "");

		shortName = ContactUtil.sanitizeText(document
				.getItemValueString("ShortName").trim(), "");
	}
}
