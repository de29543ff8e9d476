/*
 * Builds a contact's address entries from a Domino document. The constructor calls addAddress for
 * the work, home and other addresses in that order, naming the five items that hold country, zip,
 * state, city and street. Each value is trimmed and passed through ContactUtil.sanitizeText. The
 * five values are then stored as one (type, ContactUtil) pair in entries.
 */
package Contacts;

import java.util.AbstractMap;

import lotus.domino.Document;
import lotus.domino.NotesException;

final class LotusAddressData extends AddressInfo {
	private Document document;

	public LotusAddressData(Document doc, LotusContact context)
			throws NotesException {
		super(context);

		// The field must be set before the addAddress calls below, because they read from it.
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
		String countryValue = ContactUtil.sanitizeText(this.document
				.getItemValueString(country).trim(), "");
		String zipValue = ContactUtil.sanitizeText(this.document.getItemValueString(
				zip).trim(), "");
		String stateValue = ContactUtil.sanitizeText(this.document
				.getItemValueString(state).trim(), "");
		String cityValue = ContactUtil.sanitizeText(this.document
				.getItemValueString(city).trim(), "");
		String streetValue = ContactUtil.sanitizeText(this.document
				.getItemValueString(street).trim(), "");

		// An address is skipped only when all five parts are blank; for example, an address with
		// only a city still adds an entry.
		if ((ContactUtil.isBlank(countryValue)) && (ContactUtil.isBlank(zipValue))
				&& (ContactUtil.isBlank(stateValue)) && (ContactUtil.isBlank(cityValue))
				&& (ContactUtil.isBlank(streetValue))) {
			return;
		}
		this.entries.add(new AbstractMap.SimpleEntry(type, new ContactUtil(countryValue, zipValue,
				stateValue, cityValue, streetValue)));
	}
}
