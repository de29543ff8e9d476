/*
 * Writes a synced contact into a Lotus Notes Person document, one handler per kind of contact
 * data: names, dates, relations, groups and notes, emails, postal addresses and phones. reset
 * marks the document as a Person and makes the configured Lotus user one of its authors. Each
 * handler then replaces its own items, blanking or removing fields the contact no longer fills.
 * Values without a dedicated field are kept as type~|~value lists in GoogleExtra items, the layout
 * DocumentDatesReader reads back for dates. Every NotesException is rethrown wrapped in a
 * RuntimeException.
 */
package Contacts;

import Syncronization.Settings.Settings;

import Utils.LotusHelper;

import Xml.Index.AddressIndex;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import javax.mail.internet.InternetAddress;

import lotus.domino.DateTime;
import lotus.domino.Document;
import lotus.domino.Item;
import lotus.domino.NotesException;
import lotus.domino.RichTextItem;

import org.apache.log4j.Logger;

final class LotusContactWriter extends ContactSyncFlags {
    private static Logger logger = Logger.getLogger("mainlogger");

    private Document document;
    /**
     * The engine's Lotus contact directory, used only to update group membership in
     * handle(NameInfo).
     */
    private ContactDirectory resolver;

    /**
     * Shared sync engine; supplies the settings and the hasNotesContacts flag read by
     * handle(EmailInfo).
     */
    private ContactsEngine state;

    public LotusContactWriter(Document document, boolean isUpdate,
                              ContactsEngine syncState, Settings settings, AddressIndex addrIndex) {
        this.document = document;
        // isUpdate decides in handle(EmailInfo) which condition enables writing the mail address
        // fields.
        super.isUpdate = isUpdate;
        this.resolver = syncState.lotusContacts;
        this.state = syncState;
    }

    @Override
    public final void reset() {
        try {
            // An invalid or deleted document is only logged; the writes below are still attempted.
            if (!document.isValid() || document.isDeleted())
                logger.warn("LotusContactCreator.Visit. NotesDocument is invalid");

            document.replaceItemValue("Form", "Person");
            document.replaceItemValue("Type", "Person");

            // (add settings.lotususercanon to DocumentAccessAuthor names)
            try {
                Vector authors = document.getItemValue("DocumentAccessAuthor");
                // The canonical user name is added once, so repeated resets do not duplicate it.
                if (!authors.contains(state.settings.getLotusUserCanon()))
                    authors.add(this.state.settings.getLotusUserCanon());
                document.replaceItemValue("DocumentAccessAuthor", authors);

                Item i = document.getFirstItem("DocumentAccessAuthor");
                try {
                    if (i != null) {
                        // Turns the item into an Authors item, which is what gives the listed
                        // names edit rights in Notes.
                        i.setAuthors(true);
                    }
                } finally {
                    i.recycle();
                }
            } catch (RuntimeException re) {
                // A runtime failure in the author update is logged and reset carries on as if it
                // succeeded.
                logger.warn("Error in Visit.BaseContact: ", re);
                //the exception is ignored, apparently
            }
        } catch (NotesException ne) {
            throw new RuntimeException(ne);
        }

    }

    @Override
    public final void handle(ContactInfo name) {
        try {
            String firstName = name.givenName;
            // When only a full name exists, e.g. given and family blank and full "First Last",
            // FirstName receives "First Last" so it is not left empty.
            if (ContactUtil.isBlank(firstName) && ContactUtil.isBlank(name.familyName) && !ContactUtil.isBlank(name.fullName)) {
                firstName = name.fullName;
            }
            document.replaceItemValue("Title", (name.namePrefix != null) ? name.namePrefix : "");
            document.replaceItemValue("Suffix", (name.nameSuffix != null) ? name.nameSuffix : "");

            // make sure GDATA name and Lotus Name are related
            String gname = name.fullName;
            Vector lnames = document.getItemValue("FullName");
            // Applies only when the Google name is flat and the first Lotus name is hierarchical;
            // otherwise the Google name is used as is.
            if (!ContactUtil.isBlank(gname) && !gname.contains("/") && lnames.size() > 0 &&
                    !ContactUtil.isBlank((String) lnames.get(0)) &&
                    ((String) lnames.get(0)).contains("/")) {
                // the Lotus name is hierarchical: abbreviate it and append its
                // hierarchy part to the google name.
                lnames.set(0, LotusHelper.openSession("", null).createName((String) lnames.get(0)).getAbbreviated());
                // Everything from the first slash of the abbreviated name is appended: Lotus
                // "CN=First Last/O=Org" abbreviates to "First Last/Org", so Google "First Last"
                // becomes "First Last/Org".
                gname = gname + ((String) lnames.get(0)).substring(((String) lnames.get(0)).indexOf("/"));
            }
            
            // now ensure Lotus names are consistent too
            String canonical = LotusHelper.openSession("", null).createName((gname != null) ? gname : "").getCanonical();
            ArrayList<String> allnames = new ArrayList<String>(lnames);
            if (allnames.size() <= 0) {
                allnames.add(canonical);
            }
            // Only the first FullName value is replaced; any further alternate names already on
            // the document are kept.
            allnames.set(0, canonical);

            document.replaceItemValue("FullName", new Vector<String>(allnames));

            String fullNameInput = (name.fullName != null) ? name.fullName : "";
            // Both input items get the unmodified Google full name, not the hierarchical one.
            document.replaceItemValue("FullNameInput", fullNameInput);
            document.replaceItemValue("NameHelperInput", fullNameInput);

            document.replaceItemValue("FirstName", (firstName != null) ? firstName : "");
            document.replaceItemValue("LastName", (name.familyName != null) ? name.familyName : "");
            document.replaceItemValue("MiddleInitial", (name.additionalName != null) ? name.additionalName : "");
            document.replaceItemValue("ShortName", (name.shortName != null) ? name.shortName : "");

            // only change NameDisplayPref if LastName is blank.
            if (ContactUtil.isBlank(name.familyName)) {
                document.replaceItemValue("NameDisplayPref", "1");
            }

        } catch (NotesException e) {
            throw new RuntimeException(e);
        }

    }

    /**
     * Refines an Other type by finding an entry in the list whose address matches
     * case-insensitively and taking its type. With several matches the last one wins; with none
     * the type stays Other; any other type is returned unchanged.
     */
    private static EmailTypes.Types findEmailType(Map.Entry<EmailTypes.Types, String> m, ArrayList<Map.Entry<EmailTypes.Types, String>> list) {
        EmailTypes.Types emailType = m.getKey();
        if (emailType == EmailTypes.Types.Other) {
            //find the type
            for (Map.Entry<EmailTypes.Types, String> n : list) {
                if (m.getValue().compareToIgnoreCase(n.getValue()) == 0)
                    emailType = n.getKey();
            }
        }
        return emailType;
    }

    private static String extractEmailAddress(String sRawEmail) {
        String sEmailAddress = sRawEmail;

        try {
            InternetAddress ia = new InternetAddress(sRawEmail);
            sEmailAddress = ia.getAddress();
        } catch (Exception ex) {
        } // just ignore email addresses which we cannot extract

        return sEmailAddress;
    }

    /**
     * Does nothing for a null document or a blank field name. The item is removed first and
     * written again only for a non-blank value, so a blank part leaves the field absent rather
     * than empty; runtime failures are logged and rethrown.
     */
    private static void replaceAddressField(Document doc, String field, String value) throws NotesException {
        if (doc == null || ContactUtil.isBlank(field))
            return;
        try {
            doc.removeItem(field);
            if (!ContactUtil.isBlank(value))
                doc.replaceItemValue(field, value);
        } catch (RuntimeException e) {
            logger.warn("Error in ReplaceLotusAddressField: ", e);
            throw e;
        }
    }

    @Override
    public final void handle(DateInfo d) {
        try {
            if (d.date != null) {
                GregorianCalendar xCalendar = new GregorianCalendar();
                // d.date holds milliseconds; they become a Notes DateTime, and setAnyTime drops
                // the time part so only the day is stored.
                Date xDate = new Date(d.date.getValue());
                xCalendar.setTime(xDate);
                DateTime xDateTime = LotusHelper.openSession("", null).createDateTime(xCalendar);
                xDateTime.setAnyTime();

                document.replaceItemValue("Birthday", xDateTime);
            } else {
                // With no birthday the item is removed so no stale date remains.
                document.removeItem("Birthday");
            }

            // Anniversary goes into the "extra dates" field, and can now handle multiple dates.
            ArrayList<String> extraDates = new ArrayList<String>();
            for (Map.Entry<String, com.google.gdata.data.DateTime> entry : d.extraDates) {
                if (entry.getKey().equals("anniversary")) {
                }
                String label = entry.getKey();
                // Each entry becomes label~|~date text, the form
                // DocumentDatesReader.readExtraDates splits at the first ~|~.
                extraDates.add(label + "~|~" + entry.getValue().toString());
            }

            // The Anniversary item is always cleared, so an anniversary lives only as an
            // "anniversary" entry here; the reader, which reads both items, then sees it once.
            document.removeItem("Anniversary");
            if (extraDates.size() > 0) {
                document.replaceItemValue("GoogleExtraDates", new Vector<String>(extraDates));
            } else {
                // With no extra dates the item is removed instead of holding an empty list.
                document.removeItem("GoogleExtraDates");
            }
        } catch (NotesException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public final void handle(RelationInfo relations) {
        try {
            // Each relation item is overwritten whole from the lists; Spouse takes a single value.
            document.replaceItemValue("Manager", new Vector<String>(relations.managers));
            document.replaceItemValue("Assistant", new Vector<String>(relations.assistants));
            document.replaceItemValue("Spouse", relations.spouse);
            document.replaceItemValue("Children", new Vector<String>(relations.children));
            document.replaceItemValue("GoogleExtraPersons", new Vector<String>(relations.extraPersons));
        } catch (NotesException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public final void handle(NameInfo details) {
        try {
            try {
                Vector<String> vAllName = document.getItemValue("FullName");
                HashMap<String, String> contGroups = new HashMap<String, String>();
                // Membership is updated only when the first FullName value is non-blank.
                // contGroups starts empty and is read below as group name to id entries, so with
                // no name the categories are cleared.
                if (vAllName.size() > 0 && !ContactUtil.isBlank((String) vAllName.get(0))) {
                    this.resolver.updateGroupMembers((String) vAllName.get(0), "", details.groups, contGroups, false);
                }

                // Categories are written only in Categories or Both mode; in any other mode the
                // existing items stay untouched.
                if ((this.state.settings.getContGroupType()==Settings.ContactsGroupType.Categories) ||
                        (this.state.settings.getContGroupType()==Settings.ContactsGroupType.Both)) {
                    // save the group names and name~id pairs as categories
                    ArrayList<String> groupNames = new ArrayList<String>();
                    ArrayList<String> groupIDs = new ArrayList<String>();
                    // Names and name~id strings are collected in one pass, so position i in
                    // Categories and CategoriesIds is the same group even though HashMap order is
                    // unspecified.
                    Iterator<Map.Entry<String, String>> it = contGroups.entrySet().iterator();
                    while (it.hasNext()) {
                        Map.Entry<String, String> pairs = it.next();
                        groupNames.add(pairs.getKey());
                        groupIDs.add(pairs.getKey() + "~" + pairs.getValue());
                    }
                    document.replaceItemValue("Categories", new Vector<String>(groupNames));
                    document.replaceItemValue("CategoriesIds", new Vector<String>(groupIDs));
                }
            } catch (NotesException e) {
                throw new RuntimeException(e);
            }

            writeWebSites(details.websites);

            document.replaceItemValue("JobTitle", (details.orgTitle != null) ? details.orgTitle : "");
            document.replaceItemValue("CompanyName", (details.orgName != null) ? details.orgName : "");
            document.replaceItemValue("Department", (details.department != null) ? details.department : "");
            document.replaceItemValue("Location", (details.location != null) ? details.location : "");

            String comment = (details.notes != null) ? details.notes : "";
            String name = "Comment";
            boolean commentsdiff = true;
            try {
                // A missing Comment item gives an empty vector, get(0) throws and commentsdiff
                // stays true, so the comment is written; identical text skips the rewrite.
                commentsdiff = !(comment.equals(document.getItemValue(name).get(0)));
            } catch (Exception ex) {
            }
            if (commentsdiff) {
                // store the comment as rich text, falling back to a plain text item
                try {
                    document.removeItem(name);
                    // The old item is already removed, so if creating the rich text item fails, a
                    // plain text item with the same name replaces it.
                    RichTextItem tItem = document.createRichTextItem(name);
                    tItem.appendText(comment);
                } catch (NotesException nc) {
                    document.replaceItemValue(name, comment);
                }
            }

            // the first three entries go into CLabel1-3 and Custom1-3;
            // extraCust is for CLabel4 and beyond, and will all be lumped together
            // under one header as key~|~value.
            int counter = 0;
            ArrayList<String> extraCust = new ArrayList<String>();
            for (Map.Entry<String, String> entry : details.customFields) {
                // counter counts every entry, so after the loop it equals the number of custom
                // fields.
                if (++counter <= 3) {
                    document.replaceItemValue("CLabel" + counter, entry.getKey());
                    // multi-value fields have comma delim in g array
                    String[] culist = entry.getValue().split(",");
                    // The value is split on commas and each part trimmed, e.g. "a, b ,c" becomes
                    // the three values a, b and c in one multi-value item.
                    for (int k = 0; k < culist.length; k++) {
                        culist[k] = culist[k].trim();
                    }
                    document.replaceItemValue("Custom" + counter, new Vector<String>(Arrays.asList(culist)));

                } else {
                    // Overflow values are kept unsplit.
                    extraCust.add(entry.getKey() + "~|~" + entry.getValue());
                }
            }

            // Written even when empty, which clears overflow entries from an earlier sync.
            document.replaceItemValue("GoogleExtraCusts", new Vector<String>(extraCust));
            // Slots above the field count are removed, e.g. one custom field clears CLabel2,
            // Custom2, CLabel3 and Custom3; with three or more, nothing is removed.
            for (int x = counter + 1; x <= 3; x++) {
                document.removeItem("CLabel" + x);
                document.removeItem("Custom" + x);
            }
        } catch (NotesException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Only the first work site goes to WebSite and the first blog site to blogSite. Any other
     * site, including a second work or blog one, is kept as type~|~url. E.g. work A, work B, home
     * C gives WebSite A and extras work~|~B and home~|~C. All three items are rewritten, so absent
     * sites blank them.
     */
    private void writeWebSites(Iterable<Map.Entry<String, String>> websites) throws NotesException {
        String busSite = "";
        String persSite = "";

        ArrayList<String> extraSites = new ArrayList<String>();
        for (Map.Entry<String, String> entry : websites) {
            if (entry.getKey().equals("work") && ContactUtil.isBlank(busSite)) {
                busSite = entry.getValue();
            } else if (entry.getKey().equals("blog") && ContactUtil.isBlank(persSite)) {
                persSite = entry.getValue();
            } else {
                extraSites.add(entry.getKey() + "~|~" + entry.getValue()); //url, home page is type neither blog nor work
            }
        }

        document.replaceItemValue("WebSite", busSite != null ? busSite : "");
        document.replaceItemValue("blogSite", persSite != null ? persSite : "");
        document.replaceItemValue("GoogleExtraSites", new Vector<String>(extraSites));
    }

    @Override
    public final void handle(EmailInfo emailInfo) {
        try {
            // On update, the address fields are written only when hasNotesContacts is set. On create,
            // they are written only when SavedUpdate is already non-blank.
            boolean updateMailAddrFields = isUpdate ? this.state.hasNotesContacts : !ContactUtil.isBlank(document
                    .getItemValueString("SavedUpdate"));

            // SavedUpdate becomes 1 only on an enabled update; the create branch above tests this
            // item for a non-blank value.
            if (isUpdate && updateMailAddrFields) {
                document.replaceItemValue("SavedUpdate", "1");
            }

            // remember which mapping got the primary email, it is used
            // after all email fields have been assigned
            String priEmail = "";
            // Maps a mapping key, a comma-separated list of item names whose first name is the
            // address item, to the address assigned to it.
            HashMap<String, ArrayList<String>> currentEmails = new HashMap<String, ArrayList<String>>();
            // Addresses that found no free mapping, kept as rel~|~address for GoogleExtraEmails.
            ArrayList<String> otherEmails = new ArrayList<String>();

            // first assign every email to a free mapping of its type
            for (Map.Entry<EmailTypes.Types, String> email : emailInfo.primaryEmails) {
                // The primary email is found by reference identity (==), not by equals, so only
                // the exact primaryAddress object marks it.
                boolean isPrimEmail = (email.getValue() == emailInfo.primaryAddress);
                boolean stored = false;

                // The type may be refined from emailInfo.otherEmails; see findEmailType.
                EmailTypes.Types emailType = findEmailType(email, emailInfo.otherEmails);
                // The address goes to the first mapping of its type, in the map's iteration order,
                // that is not yet taken and is free.
                for (Map.Entry<String, EmailMapping> dataEntry : LotusEmailData.buildEmailMappings(updateMailAddrFields).entrySet()) {

                    if (emailType != dataEntry.getValue().type || currentEmails.containsKey(dataEntry.getKey()))
                        continue;

                    // a field may be overwritten unless its label field holds a user value other than "5"
                    boolean overwritable = ContactUtil.isBlank(dataEntry.getValue().label);

                    if (!overwritable) {
                        Vector label = document.getItemValue(dataEntry.getValue().label);
                        // "5" is the value the second pass writes into a label when it fills a
                        // field, so a blank label or "5" counts as written by this sync; any other
                        // non-blank label is a user label.
                        overwritable = !(label.size() > 0 && !ContactUtil.isBlank((String) label.get(0)) && !((String) label.get(0)).equals("5"));
                    }
                    String[] nextFields = dataEntry.getKey().split(",");

                    Vector existing = document.getItemValue(nextFields[0]);
                    // A field with a user label is still used when its address item is empty.
                    if (overwritable || existing.size() <= 0 || ContactUtil.isBlank((String) existing.get(0))) { // only the email address field is used to check. 

                        // this is a free field
                        stored = true;
                        currentEmails.put(dataEntry.getKey(),
                                new ArrayList<String>(Arrays.asList(new String[]{email.getValue()})));

                        if (isPrimEmail) {
                            priEmail = dataEntry.getKey();
                        }
                        // Each address takes at most one mapping, and each mapping holds at most
                        // one address.
                        break;
                    }
                }
                if (!stored) { //we don't have space to store the email, so keep as extra key~|~value

                    otherEmails.add(EmailTypes.toRel(emailType) + "~|~" + email.getValue());
                }
            }

            // now write the assigned emails to the fields
            String priEmailcur = "";
            String primaryLabeledEmail = "";
            for (Map.Entry<String, EmailMapping> dataEntry : LotusEmailData.buildEmailMappings(updateMailAddrFields).entrySet()) {
                boolean overwritable = ContactUtil.isBlank(dataEntry.getValue().label);

                if (!overwritable) {
                    Vector label = document.getItemValue(dataEntry.getValue().label);
                    overwritable = !(label.size() > 0 && !ContactUtil.isBlank((String) label.get(0)) && !((String) label.get(0)).equals("5"));
                }
                String[] nextFields = dataEntry.getKey().split(",");

                Vector existing = document.getItemValue(nextFields[0]);
                // Same test as in the first pass, and nothing is written between the passes, so it
                // sees the same item values. A free mapping with no assigned address gets an empty
                // string, clearing it.
                if (overwritable || existing.size() <= 0 || ContactUtil.isBlank((String) existing.get(0))) { // only the email address field is used to check.

                    // Multiple values will be separated by Semicolon (";").
                    String emailstr = ContactUtil.join("; ", (currentEmails.containsKey(dataEntry.getKey()) ? currentEmails
                            .get(dataEntry.getKey()) : new ArrayList<String>()).toArray(new String[0]));
                    document.replaceItemValue(nextFields[0], emailstr);
                    // write the label field, indicating that the field was filled
                    if (!ContactUtil.isBlank(dataEntry.getValue().label)) {
                        // The label gets 5 even when the written address is empty.
                        document.replaceItemValue(dataEntry.getValue().label, "5");
                    }

                    if (priEmail.equals(dataEntry.getKey())) {
                        priEmailcur = emailstr;
                        // try to find the email title
                        for (String e : dataEntry.getValue().values) {
                            if (!ContactUtil.isBlank(e)) {
                                Vector bse = document.getItemValue(e);
                                if (bse.size() > 0 && !ContactUtil.isBlank((String) bse.get(0))) {
                                    primaryLabeledEmail = String.format("(%1$s) %2$s", bse.get(0), priEmailcur);
                                    break;
                                }
                            }
                        }
                    }
                }
            }
            document.replaceItemValue("GoogleExtraEmails", new Vector<String>(otherEmails));

            // The primary address fields are written only when address fields are enabled;
            // InternetAddress receives the bare form of the primary address.
            if (updateMailAddrFields) {
                document.replaceItemValue("PrimaryPick", primaryLabeledEmail);
                document.replaceItemValue("MailAddress", priEmailcur != null ? priEmailcur : "");
                document.replaceItemValue("InternetAddress", extractEmailAddress(priEmailcur) != null ? extractEmailAddress(priEmailcur) : "");
            }

        } catch (NotesException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public final void handle(AddressInfo aInfo) {

        // Types still listed have not been written yet; any type left at the end has all its
        // fields removed.
        ArrayList<ContactTypes.AddressType> clearTypes = new ArrayList<ContactTypes.AddressType>(Arrays.asList(new ContactTypes.AddressType[]{ContactTypes.AddressType.Work, ContactTypes.AddressType.Home, ContactTypes.AddressType.Other}));
        try {
            for (Map.Entry<ContactTypes.AddressType, ContactUtil> entry : aInfo.entries) {
                // Only the first non-null entry of each of Work, Home and Other is written; other
                // types and later entries of the same type are ignored.
                if (clearTypes.contains(entry.getKey()) && entry.getValue() != null) {
                    clearTypes.remove(entry.getKey());

                    // The five item names for a type are used in the order country, postcode,
                    // region, city, street.
                    replaceAddressField(document, ContactUtil.addressFieldNames().get(entry.getKey())[0], entry.getValue().country);
                    replaceAddressField(document, ContactUtil.addressFieldNames().get(entry.getKey())[1], entry.getValue().postcode);
                    replaceAddressField(document, ContactUtil.addressFieldNames().get(entry.getKey())[2], entry.getValue().region);
                    replaceAddressField(document, ContactUtil.addressFieldNames().get(entry.getKey())[3], entry.getValue().city);
                    replaceAddressField(document, ContactUtil.addressFieldNames().get(entry.getKey())[4], entry.getValue().street);
                }
            }
            //blank out all remaining types
            for (ContactTypes.AddressType cType : clearTypes) {
                for (String field : ContactUtil.addressFieldNames().get(cType)) {
                    document.removeItem(field);
                }
            }
        } catch (Exception e) {
            // Any failure, including one already logged by replaceAddressField, is logged again
            // and rethrown wrapped.
            logger.warn("Error in Visit.BaseContactPostAddr", e);
            throw new RuntimeException(e);
        }

    }

    @Override
    public final void handle(PhoneInfo pInfo) {
        try {
            HashMap<String, ArrayList<String>> phones = new HashMap<String, ArrayList<String>>();

            String defaultPhone = "";
            ArrayList<String> extraPhones = new ArrayList<String>();

            for (Map.Entry<PhoneTypes.Types, String> phone : pInfo.numbers) {
                // Unlike emails, the main phone is matched with equals, so every equal number in
                // the list counts, and the last one placed wins.
                boolean isMainPhone = phone.getValue().equals(pInfo.primaryNumber);
                boolean stored = false;
                String tmpDefaultPhone = "";
                for (Map.Entry<String, Map.Entry<PhoneTypes.Types, String[]>> dataEntry : LotusPhoneData.buildPhoneMappings().entrySet()) {
                    if (phone.getKey() != dataEntry.getValue().getKey()) //if phone type does not match mapping type - continue
                        continue;

                    // tmpDefaultPhone records the last mapping of this type seen, taken or not; if
                    // none is free, that mapping takes the number.
                    tmpDefaultPhone = dataEntry.getKey();
                    if (phones.containsKey(dataEntry.getKey())) //we already use this phone field
                        continue;

                    stored = true;
                    phones.put(dataEntry.getKey(), new ArrayList<String>(Arrays.asList(new String[]{phone.getValue()})));
                    if (isMainPhone)
                        defaultPhone = dataEntry.getKey();

                    break;
                }

                if (!stored) {//all mapped phones of this type were filled and we didn't find next free spot
                    // Every mapping of this type is taken, so the number is appended to the last
                    // one: with two Work mappings and three Work numbers, the third joins the
                    // second mapping, written as "n2; n3".
                    if (tmpDefaultPhone.length() > 0) {//we just add the phone to the last mapping
                        if (isMainPhone)
                            defaultPhone = tmpDefaultPhone;
                        phones.get(tmpDefaultPhone).add(phone.getValue());
                    }
                    else //no mapping for this phone type
                        extraPhones.add(ContactUtil.phoneTypeToUri(phone.getKey()) + "~|~" + phone.getValue());
                }
            }

            String primaryPhone = "";
            String primaryLabeledPhone = "";

            // Assign values to the appropriate fields
            for (Map.Entry<String, Map.Entry<PhoneTypes.Types, String[]>> dataEntry : LotusPhoneData.buildPhoneMappings().entrySet()) {
                // Mappings with no number get an empty string. Unlike emails, every item named in
                // the key receives the value, not only the first.
                String sDesiredPhoneNumbers = ContactUtil.join("; ", (phones.containsKey(dataEntry.getKey()) ? phones
                        .get(dataEntry.getKey()) : new ArrayList<String>()).toArray(new String[0]));

                String[] nextFields = dataEntry.getKey().split(",");
                for (String f : nextFields) {
                    document.replaceItemValue(f, sDesiredPhoneNumbers);
                }

                if (defaultPhone.equals(dataEntry.getKey())) { //this is the default phone
                    // The primary phone is the whole joined value, which can hold several numbers
                    // when extras were appended to its mapping.
                    primaryPhone = sDesiredPhoneNumbers;
                    // The first label item with a non-blank value prefixes the number, e.g.
                    // "(Mobile) n1".
                    for (String label : dataEntry.getValue().getValue()) {
                        Vector bse = document.getItemValue(label);
                        if (bse.size() > 0 && !ContactUtil.isBlank((String) bse.get(0))) {
                            primaryLabeledPhone = String.format("(%1$s) %2$s", bse.get(0), primaryPhone);
                            break;
                        }
                    }
                }
            }
            // All three items are rewritten each time, so with no primary phone both primary items
            // become empty.
            document.replaceItemValue("GoogleExtraPhones", new Vector<String>(extraPhones));
            document.replaceItemValue("PrimaryPhoneNumber", primaryPhone);
            // the primary phone prefixed with its label
            document.replaceItemValue("PrimaryPickP", primaryLabeledPhone);
        } catch (NotesException e) {
            throw new RuntimeException(e);
        }
    }
}
