/*
 * Fills a contact's group membership, organisation fields, notes, websites and custom fields from
 * a Domino person document. Settings decide whether groups come from the document's categories,
 * from the directory's groups for the contact, or from both. Each group name maps to an id, or to
 * "" when none is known. Multi-value items such as JobTitle, Department and Location are joined
 * with ", " and then sanitized.
 */
package Contacts;

import Syncronization.Settings.Settings;

import java.util.AbstractMap;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import lotus.domino.Document;
import lotus.domino.NotesException;

import org.apache.log4j.Logger;

final class LotusContactDetails extends NameInfo {

	private static Logger logger = Logger.getLogger("mainlogger");

	private final Document doc;

	public LotusContactDetails(Document document, Settings settings, ContactDirectory lotusDir,
			LotusContact context) throws NotesException {
		super(context);

		this.doc = document;

		if ((settings.getContGroupType() == Settings.ContactsGroupType.Categories)
				|| (settings.getContGroupType() == Settings.ContactsGroupType.Both)) {
			// CategoriesIds values have the form "name~id". The first id seen for each upper-cased
			// name is kept, so "Friends~42" maps FRIENDS to 42, and a later "friends~7" is
			// ignored.
			Vector temp = this.doc.getItemValue("CategoriesIds");
			Map<String, String> ids = new HashMap();
			for (String s : (java.util.Vector<String>) temp) {
				if ((s.contains("~"))) {
					String[] parts = s.split("~");
					if ((parts.length >= 2) && (!ContactUtil.isBlank(parts[0]))
							&& (!ids.containsKey(parts[0].toUpperCase()))) {
						ids.put(parts[0].toUpperCase(), parts[1]);
					}
				}
			}

			temp = this.doc.getItemValue("Categories");
			for (Iterator i = temp.iterator(); i.hasNext(); )
			{String name = (String) i.next();
				name = ContactUtil.isBlank(name) ? "" : name.trim();
				// Names are trimmed, and the first occurrence wins. The id lookup ignores case,
				// and a category without a matching id gets "".
				if ((ContactUtil.isBlank(name)) || (this.groups.containsKey(name)))
					continue;
				this.groups.put(name, ids.containsKey(name.toUpperCase()) ? ids.get(name.toUpperCase())
						: "");
			}
		}

		if ((settings.getContGroupType() == Settings.ContactsGroupType.Groups) ||
				(settings.getContGroupType() == Settings.ContactsGroupType.Both)) {
			// When both sources are used, categories are read first, so a category wins over a
			// directory group of the same name.
			Map<String, String> groups = lotusDir.getEntriesForGroup(this.doc.getItemValueString("FullName"));

			for (Map.Entry<String, String> p : groups.entrySet()) {
				if (!this.groups.containsKey(p.getKey())) {
					this.groups.put(p.getKey(), p.getValue());
				}

			}

		}

		addWebSitesAndCustomFields();

		orgTitle = ContactUtil.sanitizeText( ContactUtil.join(", ",
				(String[]) this.doc.getItemValue("JobTitle").toArray(
						new String[0])), "");

		orgName = ContactUtil.sanitizeText(this.doc.getItemValueString(
				"CompanyName").trim(), "");

		department = ContactUtil.sanitizeText(ContactUtil.join(", ",
				(String[]) this.doc.getItemValue("Department").toArray(
						new String[0])), "");

		location = ContactUtil.sanitizeText(ContactUtil.join(", ",
				(String[]) this.doc.getItemValue("Location").toArray(
						new String[0])), "");

		notes = ContactUtil.sanitizeText(this.doc.getItemValueString(
				"Comment").trim(), "");
		// Reads Custom1 to Custom3, each labelled by CLabel1 to CLabel3. For example, an empty
		// CLabel2 with Custom2 holding "x" and "y" adds ("Custom 2", "x, y"). A slot whose joined
		// value is blank is skipped.
		for (int i = 1; i <= 3; i++) {
			String custName = this.doc.getItemValueString("CLabel" + i).trim();
			if (ContactUtil.isBlank(custName)) {
				custName = "Custom " + i;
			}
			String custVal = ContactUtil.join(", ",
					(String[]) this.doc.getItemValue("Custom" + i).toArray(
							new String[0]));
			if (ContactUtil.isBlank(custVal)) {
				continue;
			}
			customFields.add(new AbstractMap.SimpleEntry(custName, custVal));
		}

		// Extra custom fields are appended after the three numbered ones.
		addGoogleExtraCustomFields();
	}

	private void addWebSitesAndCustomFields() throws NotesException {
		String site = this.doc.getItemValueString("WebSite").trim();
		if (!ContactUtil.isBlank(site)) {
			// WebSite is stored under the caption "work" and blogSite under "blog".
			websites.add(new AbstractMap.SimpleEntry("work", site));
		}

		site = this.doc.getItemValueString("blogSite").trim();
		if (!ContactUtil.isBlank(site)) {
			websites.add(new AbstractMap.SimpleEntry("blog", site));
		}

		Vector others = this.doc.getItemValue("GoogleExtraSites");

		for (String other : (java.util.Vector<String>) others) {
			String caption = null;
			String value = null;

			// GoogleExtraSites values have the form "caption~|~value". Because index must be
			// greater than 0, a value without the separator or with an empty caption is skipped.
			// The value starts 3 characters after the separator and is trimmed.
			int index = other.indexOf("~|~");
			if (index > 0) {
				caption = other.substring(0, index);
				caption = ContactUtil.sanitizeText(caption, "");
				value = other.substring(index + 3).trim();
				value = ContactUtil.sanitizeText(value, "");
				websites.add(new AbstractMap.SimpleEntry(caption, value));
			}
		}
	}

	private void addGoogleExtraCustomFields() throws NotesException {
		Vector googleCustoms = this.doc.getItemValue("GoogleExtraCusts");
		// A document without this item adds no custom fields.
		if (googleCustoms.size() <= 0) {
			return;
		}

		for (String googleCustom : (java.util.Vector<String>) googleCustoms) {
			String caption = null;
			String value = null;

			// Uses the same "caption~|~value" form as the extra sites. Here the caption is kept as
			// stored and only the value is trimmed.
			int index = googleCustom.indexOf("~|~");
			if (index > 0) {
				caption = googleCustom.substring(0, index);
				value = googleCustom.substring(index + 3).trim();
				customFields.add(new AbstractMap.SimpleEntry(caption, value));
			}
		}
	}
}
