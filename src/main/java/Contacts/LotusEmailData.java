/*
 * The constructor walks the table from buildEmailMappings column by column. Pass didx reads the
 * didx-th item name of every mapping key, so all first items are read before any second item.
 * Addresses are sanitized, trimmed and de-duplicated ignoring case before the primary is chosen.
 * The extra addresses are then appended, and every value is normalized through InternetAddress. A
 * RuntimeException is logged and rethrown.
 */
package Contacts;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.mail.internet.InternetAddress;

import lotus.domino.Document;
import lotus.domino.NotesException;

import org.apache.log4j.Logger;

/**
 * Reads the email items of one contact document into primaryEmails and picks the primary address as
 * primaryAddress; the item set depends on whether SavedUpdate holds a non-blank first value.
 */
final class LotusEmailData extends EmailInfo {

	private static Logger logger = Logger.getLogger("mainlogger");

	private final Document document;

	public LotusEmailData(Document document, LotusContact context) throws NotesException {
		super(context);

		Map<String, EmailMapping> emailsToSync = new HashMap<String, EmailMapping>();

		this.document = document;

		Vector emails = this.document.getItemValue("SavedUpdate");
		// The flag chooses both the mapping table and the way the primary address is picked below.
		boolean SavedUpdate = emails.size() > 0
				&& !ContactUtil.isBlank((String) emails.get(0));

		try {

			int didx = 0;
			// The loop ends on the first pass where no key has a name at index didx. With
			// SavedUpdate the longest keys hold three names, so passes 0 to 2 read items and pass
			// 3 stops.
			while (true) {
				boolean foundItem = false;

				// The LinkedHashMap's insertion order fixes the order in which addresses are
				// collected within each pass.
				for (Map.Entry<String, EmailMapping> curMap : buildEmailMappings(SavedUpdate).entrySet()) {

					// A mapping whose label is blank is always selected; otherwise the label item
					// decides.
					boolean selected = ContactUtil.isBlank(curMap.getValue().label);
					if (!selected) {
						emails = this.document.getItemValue(curMap.getValue().label);
						// taken only when the label item is empty, blank or "5"
						selected = !((emails.size() > 0)
								&& !ContactUtil.isBlank((String) emails.get(0))
								&& (!((String) emails.get(0)).equals("5")));
					}

					String[] currITitems = curMap.getKey().split(",");
					if (didx < currITitems.length) {
						foundItem = true;
						String emailItemName = currITitems[didx];

						emails = this.document.getItemValue(emailItemName);

						// An item whose label rules it out is still read, but its values are not
						// collected.
						if ((emails.size() > 0) && (selected)) {
							List<String> emailList = new ArrayList<String>();

							for (String email : (Vector<String>) emails) {
								email = ContactUtil.sanitizeText(email, "");
								if (!ContactUtil.isBlank(email)) {
									email = email.trim();
									if (ContactUtil.isBlank(email)) {
										continue;
									}
									boolean contains = false;

									for (Map.Entry<EmailTypes.Types, String> bufMap : primaryEmails) {
										if (bufMap.getValue().compareToIgnoreCase(
												email) == 0) {
											contains = true;
										}

									}

									if (!contains) {
										primaryEmails
												.add(new AbstractMap.SimpleEntry<EmailTypes.Types, String>(
														curMap.getValue().type,
														email));
									}
								}
							}
						}
					}
				}

				if (!foundItem) {
					break;
				}

				didx += 1;
			}

			// Without SavedUpdate the first collected address becomes the primary; with it,
			// selectMailAddress compares against MailAddress.
			if (!SavedUpdate) {
				if (primaryEmails.size() > 0) {
					primaryAddress = primaryEmails.get(0).getValue();
				}
			} else {
				selectMailAddress();
			}

			addGoogleExtraEmails();

			normalizeEmailEntries();
		}
		catch (RuntimeException e) {
			logger.warn(String.format(SyncMessages.LOTUS_EMAILS_ERROR, e.getMessage()));

			throw e;
		}

	}

	private void selectMailAddress() throws NotesException {
		Vector mailAddressItem = this.document.getItemValue("MailAddress");

		if (mailAddressItem.size() > 0) {
			for (Map.Entry<EmailTypes.Types, String> email : primaryEmails) {
				// Matches the first MailAddress value ignoring case, but stores the collected
				// spelling. If nothing matches, the first address is used.
				if ((email.getValue()).equalsIgnoreCase((String) mailAddressItem
						.get(0)))	 {
					primaryAddress = email.getValue();
					break;
				}
			}
		}

		if ((primaryEmails.size() > 0) && (ContactUtil.isBlank(primaryAddress)))
			primaryAddress = primaryEmails.get(0).getValue();
	}

	private void addGoogleExtraEmails() throws NotesException {
		Vector extraEmailItem = this.document.getItemValue("GoogleExtraEmails");
		if (extraEmailItem.size() <= 0) {
			return;
		}
		for (String extraItem : (java.util.Vector<String>) extraEmailItem) {
			EmailTypes.Types type = null;
			String label = null;

			// Values have the form "label<separator>value" and get the type that
			// EmailTypes.fromRel gives for the label. These are added without the duplicate check
			// used for the mapped items.
			int index = extraItem.indexOf(EmailTypes.separator);
			if (index > 0) {
				label = extraItem.substring(0, index);
				String value = extraItem.substring(index
						+ EmailTypes.separator.length()).trim();
				type = EmailTypes.fromRel(label);
				primaryEmails.add(new AbstractMap.SimpleEntry<EmailTypes.Types, String>(type, value));
			}
		}
	}

	private void normalizeEmailEntries() {
		ArrayList<Map.Entry<EmailTypes.Types, String>> result = new ArrayList();
		for (Map.Entry<EmailTypes.Types, String> p : this.primaryEmails) {
			InternetAddress address = null;
			try {
				address = new InternetAddress(p.getValue());
			}
			catch (Exception e) {
			}
			String value = address == null ? p.getValue() : address.getAddress();
			// the primary address is normalized with its entry, so it still names one
			if (p.getValue().equals(primaryAddress)) {
				primaryAddress = value;
			}
			result.add(new AbstractMap.SimpleEntry(p.getKey(), value));
		}

		// Each entry keeps its type, and the list keeps its order.
		this.primaryEmails = result;
	}

	/**
	 * Keys hold comma-separated item names that the constructor reads column by column, and each
	 * EmailMapping gives the type for all items in its key. With SavedUpdate, the keys add items
	 * of the updated form.
	 */
	public static LinkedHashMap<String, EmailMapping> buildEmailMappings(boolean SavedUpdate)
	{
		LinkedHashMap mails = new LinkedHashMap();

		if (SavedUpdate)
		{
			mails.put("email_1,MailAddress,InternetAddress", new EmailMapping(
					EmailTypes.Types.Work, new String[] { "ELabel1" },
					"MS_email_1"));
			mails.put("MiscPhone1,HomeEmail", new EmailMapping(EmailTypes.Types.Home,
					new String[] { "ELabel2", "MiscLabel1" }, "MS_miscphone1"));
			mails.put("MiscPhone2,Work1Email", new EmailMapping(EmailTypes.Types.Other,
					new String[] { "ELabel3", "MiscLabel2" }, "MS_miscphone2"));
			mails.put("MiscPhone3,Work2Email", new EmailMapping(
					EmailTypes.Types.Work, new String[] { "ELabel4", "MiscLabel3" },
					"MS_miscphone3"));
			mails.put("email_5,SchoolEmail", new EmailMapping(EmailTypes.Types.Home,
					new String[] { "ELabel5" }, "MS_email_5"));
		}
		else
		{
			mails.put("MailAddress,InternetAddress", new EmailMapping(
					EmailTypes.Types.Work, new String[] { "" }, ""));
			mails.put("MiscPhone1", new EmailMapping(EmailTypes.Types.Home,
					new String[] { "MiscLabel1" }, ""));
			mails.put("MiscPhone2", new EmailMapping(EmailTypes.Types.Other,
					new String[] { "MiscLabel2" }, ""));
			mails.put("MiscPhone3", new EmailMapping(EmailTypes.Types.Work,
					new String[] { "MiscLabel3" }, ""));
			mails.put("email_5", new EmailMapping(EmailTypes.Types.Home,
					new String[] { "ELabel5" }, ""));

		}
		return mails;
	}
}
