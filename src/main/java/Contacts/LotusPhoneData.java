/*
 * The constructor walks the ordered mapping table. For each key it tries the comma-separated items
 * in turn and stops at the first item that yields a non-blank number, adding all of that item's
 * numbers with the mapping's type. A number becomes primary when its item's first value equals the
 * first PrimaryPhoneNumber value. Extra phones are appended next, and fax types are adjusted. If
 * no primary was found, the first number is used.
 */
package Contacts;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import lotus.domino.Document;
import lotus.domino.NotesException;

import org.apache.log4j.Logger;

/**
 * Reads phone items into numbers by type and picks the primary number as primaryNumber.
 */
final class LotusPhoneData extends PhoneInfo {

	private static Logger logger = Logger.getLogger("mainlogger");

	private final Document document;

	public LotusPhoneData(Document doc, LotusContact context) throws NotesException {
		super(context);

		Map<String, Map.Entry<PhoneTypes.Types, String[]>> phoneMappings = new HashMap();

		this.document = doc;
		Vector primaryPhones = this.document.getItemValue("PrimaryPhoneNumber");
		if (primaryPhones.size() <= 0) {
			// A single "" placeholder keeps primaryPhones.get(0) below valid when the item is
			// empty.
			primaryPhones = new Vector(Arrays.asList(new String[] { "" }));
		}
		for (Map.Entry<String, Map.Entry<PhoneTypes.Types, String[]>> p : buildPhoneMappings().entrySet()) {
			boolean done = false;
			String[] phoneItmNames = p.getKey().split(",");
			for (String phoneItmName : phoneItmNames) {
				Vector phoneItems = this.document.getItemValue(phoneItmName);
				if (phoneItems.size() <= 0) {
					continue;
				}
				// The match compares raw first values before trimming. Because pp is reset after
				// use, each matching item sets primaryNumber at most once, using its first
				// non-blank cleaned value.
				boolean pp = ((String) primaryPhones.get(0))
						.equals(phoneItems.get(0));
				for (String phone : (java.util.Vector<String>) phoneItems) {

					if (ContactUtil.isBlank(phone))
						continue;
					phone = ContactUtil.sanitizeText(phone.trim(), "");

					if (ContactUtil.isBlank(phone))
						continue;
					done = true;
					numbers.add(new AbstractMap.SimpleEntry(p.getValue().getKey(),
							phone));
					if (pp) {
						pp = false;
						primaryNumber = phone;
					}
				}

				// done becomes true only after a number was added. For
				// "PhoneNumber_8,AssistantPhone", if PhoneNumber_8 holds only blanks,
				// AssistantPhone is read next.
				if (done) {
					break;
				}

			}

		}

		addGoogleExtraPhones();

		markFaxTypes();

		// This fallback also covers the case where no item matched PrimaryPhoneNumber.
		if ((ContactUtil.isBlank(primaryNumber)) && (numbers.size() > 0))
			primaryNumber = this.numbers.get(0).getValue();
	}

	/**
	 * Insertion order fixes the order of numbers; keys hold comma-separated item names tried
	 * in turn.
	 */
	public static LinkedHashMap<String, Map.Entry<PhoneTypes.Types, String[]>> buildPhoneMappings() {
		LinkedHashMap mappings = new LinkedHashMap();
		// Several keys share a type: Work, Cell and Home each appear twice, so one contact can
		// have several numbers of the same type.
		mappings.put("OfficePhoneNumber", new AbstractMap.SimpleEntry(PhoneTypes.Types.Work,
				new String[] { "phonelabel_1", "DefaultLabel1" }));
		mappings.put("OfficeFAXPhoneNumber", new AbstractMap.SimpleEntry(PhoneTypes.Types.WorkFax,
				new String[] { "phonelabel_3", "DefaultLabel2" }));
		mappings.put("CellPhoneNumber", new AbstractMap.SimpleEntry(PhoneTypes.Types.Cell,
				new String[] { "phonelabel_5", "DefaultLabel3" }));
		mappings.put("PhoneNumber_6", new AbstractMap.SimpleEntry(PhoneTypes.Types.Pager,
				new String[] { "phonelabel_6", "DefaultLabel4" }));
		mappings.put("PhoneNumber", new AbstractMap.SimpleEntry(PhoneTypes.Types.Home,
				new String[] { "phonelabel_2", "DefaultLabel5" }));
		mappings.put("HomeFAXPhoneNumber", new AbstractMap.SimpleEntry(PhoneTypes.Types.HomeFax,
				new String[] { "phonelabel_4", "DefaultLabel6a" }));
		mappings.put("PersPager", new AbstractMap.SimpleEntry(PhoneTypes.Types.Cell,
				new String[] { "PersPagerLabel", "DefaultLabel7" }));
		mappings.put("PhoneNumber_8,AssistantPhone", new AbstractMap.SimpleEntry(PhoneTypes.Types.Other,
				new String[] { "DefaultLabel8" }));
		mappings.put("PhoneNumber_9", new AbstractMap.SimpleEntry(PhoneTypes.Types.Work,
				new String[] { "DefaultLabel9" }));
		mappings.put("PhoneNumber_10,Home2Phone", new AbstractMap.SimpleEntry(PhoneTypes.Types.Home,
				new String[] { "DefaultLabel10" }));

		return mappings;
	}

	private void addGoogleExtraPhones() throws NotesException {
		Vector googlePhones = this.document.getItemValue("GoogleExtraPhones");
		if (googlePhones.size() <= 0) {
			return;
		}
		for (String googlePhone : (java.util.Vector<String>) googlePhones) {
			String caption = null;
			String value = null;

			// Values have the form "caption~|~value", and the caption is turned into a type by
			// ContactUtil.toPhoneType. Because these are added after the mapped numbers, they come
			// after them in numbers.
			int index = googlePhone.indexOf("~|~");
			if (index > 0) {
				caption = googlePhone.substring(0, index);
				value = googlePhone.substring(index + 3).trim();
				numbers.add(new AbstractMap.SimpleEntry(ContactUtil.toPhoneType(caption), value));
			}
		}
	}

	// the first work fax stays, any further one becomes a home fax
	private void markFaxTypes() {
		boolean work = false;

		ArrayList<Map.Entry<PhoneTypes.Types, String>> phones = new ArrayList();

		for (Map.Entry<PhoneTypes.Types, String> phone : numbers) {
			PhoneTypes.Types type = phone.getKey();
			// For example, two OfficeFAXPhoneNumber values give one WorkFax followed by one
			// HomeFax. This runs after the extra phones are added, so their WorkFax entries count
			// as well.
			if (phone.getKey() == PhoneTypes.Types.WorkFax) {
				if (!work) work = true;
				else {
					type = PhoneTypes.Types.HomeFax;
				}
				phones.add(new AbstractMap.SimpleEntry(type, phone.getValue()));
			} else {
				phones.add(phone);
			}

		}

		// The new list keeps the original order. Entries that are not faxes are reused as they
		// are.
		numbers = phones;
	}
}
