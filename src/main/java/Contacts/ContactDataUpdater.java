/*
 * Copies incoming header data into the matching sections of one Contact, overriding the
 * MailHeaders handlers so that each info type fills one section. List and map values are copied
 * into new collections, so later changes to the source collections do not reach the contact.
 * Single values are assigned directly. Each handler overwrites every field it touches rather than
 * merging with the old values.
 */
package Contacts;

import Syncronization.MailHeaders;

import java.util.ArrayList;
import java.util.HashMap;

final class ContactDataUpdater extends MailHeaders {
    private Contact contact;
    public ContactDataUpdater(Contact contact) {
        // The contact is held by reference, so every handler writes straight into the caller's
        // object.
        this.contact = contact;
    }

    @Override
    public final void handle(ContactInfo m) {
        contact.name.fullName = m.fullName;
        contact.name.shortName = m.shortName;
        contact.name.givenName = m.givenName;
        contact.name.familyName = m.familyName;
        contact.name.additionalName = m.additionalName;
        contact.name.namePrefix = m.namePrefix;
        contact.name.nameSuffix = m.nameSuffix;
    }

    @Override
    public final void handle(EmailInfo m) {
        contact.emails.primaryAddress = m.primaryAddress;
        // The old primary list moves to otherEmails before it is replaced, so this line must stay
        // ahead of the next one; if they were swapped, both fields would hold the new list.
        contact.emails.otherEmails = contact.emails.primaryEmails;
        contact.emails.primaryEmails = new ArrayList<>(m.primaryEmails);
    }

    @Override
    public final void handle(AddressInfo m) {
        contact.addresses.entries = new ArrayList<>(m.entries);
    }

    @Override
    public final void handle(PhoneInfo m) {
        contact.phones.primaryNumber = m.primaryNumber;
        contact.phones.numbers = new ArrayList<>(m.numbers);
    }

    @Override
    public final void handle(DateInfo m) {
        contact.dates.date = m.date;
        contact.dates.extraDates = new ArrayList<>(m.extraDates);
    }

    @Override
    public final void handle(RelationInfo m) {
        contact.relations.managers = new ArrayList<>(m.managers);
        contact.relations.assistants = new ArrayList<>(m.assistants);
        contact.relations.spouse = m.spouse;
        contact.relations.children = new ArrayList<>(m.children);
        contact.relations.extraPersons = new ArrayList<>(m.extraPersons);
    }

    @Override
    public final void handle(NameInfo m) {
        // NameInfo fills the extras section: groups, websites, organisation fields, location,
        // notes and custom fields.
        contact.extras.groups = new HashMap<>(m.groups);
        contact.extras.websites = new ArrayList<>(m.websites);
        contact.extras.orgTitle = m.orgTitle;
        contact.extras.orgName = m.orgName;
        contact.extras.department = m.department;
        contact.extras.location = m.location;
        contact.extras.notes = m.notes;
        contact.extras.customFields = new ArrayList<>(m.customFields);
    }
}
