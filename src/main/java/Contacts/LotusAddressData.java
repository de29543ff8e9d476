package Contacts;

import java.util.AbstractMap;

import lotus.domino.Document;
import lotus.domino.NotesException;

/**
 * Adds one entry each for the work, home and other address when any of its parts is non-blank.
 */
final class LotusAddressData extends AddressInfo {
	private Document document;

	public LotusAddressData(Document doc, LotusContact context)
			throws NotesException {
		super(context);

		this.document = doc;

		addAddress(ContactTypes.AddressType.Work, "OfficeCountry", "OfficeZip",
				"OfficeState", "OfficeCity", "OfficeStreetAddress");

		addAddress(ContactTypes.AddressType.Home, "Country", "Zip", "State", "City",
				"StreetAddress");

		addAddress(ContactTypes.AddressType.Other, "OtherCountry", "OtherZip", "OtherState",
				"OtherCity", "OtherStreetAddress");
	}

	private void addAddress(ContactTypes.AddressType type, String country, String zip,
			String state, String city, String street) throws NotesException {
		String country1 = ContactUtil.sanitizeText(this.document
				.getItemValueString(country).trim(), "");
		String zip1 = ContactUtil.sanitizeText(this.document.getItemValueString(
				zip).trim(), "");
		String state1 = ContactUtil.sanitizeText(this.document
				.getItemValueString(state).trim(), "");
		String city1 = ContactUtil.sanitizeText(this.document
				.getItemValueString(city).trim(), "");
		String street1 = ContactUtil.sanitizeText(this.document
				.getItemValueString(street).trim(), "");

		// An address whose five parts are all blank adds nothing.
		if ((ContactUtil.isBlank(country1)) && (ContactUtil.isBlank(zip1))
				&& (ContactUtil.isBlank(state1)) && (ContactUtil.isBlank(city1))
				&& (ContactUtil.isBlank(street1))) {
			return;
		}
		this.entries.add(new AbstractMap.SimpleEntry(type, new ContactUtil(country1, zip1,
				state1, city1, street1)));
	}
}
