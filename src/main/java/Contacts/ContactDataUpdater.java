package Contacts;

import Syncronization.MailHeaders;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Copies each received info block into the matching part of the contact; lists are copied so later
 * changes to the message do not reach the contact.
 */
final class ContactDataUpdater extends MailHeaders {
    private Contact contact;
    public ContactDataUpdater(Contact contact) {
        this.contact = contact;
    }

    @Override
    public final void handle(ContactInfo m) {
        // These two fields are shared with the message, not copied.
        contact.name.customFields = m.customFields;
        contact.name.extraEntries = m.extraEntries;
        contact.name.givenName = m.givenName;
        contact.name.familyName = m.familyName;
        contact.name.additionalName = m.additionalName;
        contact.name.namePrefix = m.namePrefix;
        contact.name.nameSuffix = m.nameSuffix;
    }

    @Override
    public final void handle(EmailInfo m) {
        contact.emails.label = m.label;
        // The previous primary emails become the other emails before being replaced, so one call
        // moves the old set down one level.
        contact.emails.otherEmails = contact.emails.primaryEmails;
        contact.emails.primaryEmails = new ArrayList<>(m.primaryEmails);
    }

    @Override
    public final void handle(AddressInfo m) {
        contact.addresses.entries = new ArrayList<>(m.entries);
    }

    @Override
    public final void handle(PhoneInfo m) {
        contact.phones.label = m.label;
        contact.phones.numbers = new ArrayList<>(m.numbers);
    }

    @Override
    public final void handle(DateInfo m) {
        contact.dates.date = m.date;
        contact.dates.extraDates = m.extraDates;
    }

    @Override
    public final void handle(ContactDetails2 m) {
        contact.organization.relationNames = new ArrayList<>(m.relationNames);
        contact.organization.relationIds = new ArrayList<>(m.relationIds);
        contact.organization.primaryRelation = m.primaryRelation;
        contact.organization.relationLabels = new ArrayList<>(m.relationLabels);
        contact.organization.relationValues = new ArrayList<>(m.relationValues);
    }

    @Override
    public final void handle(NameInfo m) {
        contact.extras.customFields = new HashMap<>(m.customFields);
        contact.extras.extraEntries = new ArrayList<>(m.extraEntries);
        contact.extras.givenName = m.givenName;
        contact.extras.familyName = m.familyName;
        contact.extras.additionalName = m.additionalName;
        contact.extras.namePrefix = m.namePrefix;
        contact.extras.nameSuffix = m.nameSuffix;
        contact.extras.phoneticEntries = new ArrayList<>(m.phoneticEntries);
    }
}
