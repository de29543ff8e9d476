package Contacts;

import java.util.Vector;

import lotus.domino.Document;
import lotus.domino.NotesException;

import org.apache.log4j.Logger;

/**
 * Fills the name fields from a contact document; "0" in Title or Suffix counts as empty.
 */
final class LotusNameData extends NameData {

	private static Logger logger = Logger.getLogger("mainlogger");

	public LotusNameData(Document document, ContactContext context)
			throws NotesException {
		super(context);

		title = ContactUtil.sanitizeText(document.getItemValueString("Title")
				.trim(), "");
		if (title.equals("0")) title = "";

		suffix = ContactUtil.sanitizeText(document.getItemValueString("Suffix")
				.trim(), "");
		if (suffix.equals("0")) suffix = "";

		Vector fullName = document.getItemValue("FullName");
		String fn = "";
		if (fullName.size() != 0) fn = ((String) fullName.get(0)).trim();

		fn = ContactUtil
				.sanitizeText(AddressBookHelper.abbreviateName(fn), "");

		// Keeps only the part before the first slash, e.g. "Ann Lee/Sales" gives "Ann Lee".
		int slashIdx = fn.indexOf("/");
		if (slashIdx < 0) {
			this.fullName = fn;
		} else {
			this.fullName = fn.substring(0, slashIdx);
		}

		firstName = ContactUtil.sanitizeText(document.getItemValueString(
				"FirstName").trim(), "");

		middleInitial = ContactUtil.sanitizeText(document.getItemValueString(
				"MiddleInitial").trim(), "");
		lastName = ContactUtil.sanitizeText(document.getItemValueString(
				"LastName").trim(), "");

		shortName = ContactUtil.sanitizeText(document
				.getItemValueString("ShortName").trim(), "");
	}
}
