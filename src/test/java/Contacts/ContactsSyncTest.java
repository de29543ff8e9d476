/*
 * Each test saves settings that turn mail off and contacts on, with exactly one first-time mode,
 * then starts one or more runs through sync(). sync() counts the listener calls into calls and
 * fails unless the run ends COMPLETED exactly once. Results are checked on the Notes side by
 * opening names.nsf again through LotusHelper, and on the Google side through
 * env.server.contacts(). The test closes its Notes session before each run and reopens it
 * afterwards.
 */
package Contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Rule;
import org.junit.Test;

import com.google.gdata.data.contacts.ContactEntry;
import com.google.gdata.data.extensions.Email;
import com.google.gdata.data.extensions.FamilyName;
import com.google.gdata.data.extensions.FullName;
import com.google.gdata.data.extensions.GivenName;
import com.google.gdata.data.extensions.Name;

import Syncronization.Synchronizer;
import Syncronization.Settings.Settings;
import Utils.LotusHelper;
import Utils.TestEnv;
import interfaces.IMainFormListener;
import lotus.domino.Database;
import lotus.domino.Document;
import lotus.domino.View;

/**
 * Contacts runs of a Synchronizer, started as the main window starts them, between the example
 * address book of the Notes stand-in and the Google stand-in.
 */
public class ContactsSyncTest {
    /**
     * UNIDs of documents in the example address book: ALICE, BOB and JOHN are person documents,
     * and ALPHA is a group document with a Members item.
     */
    private static final String ALICE = "08F86BEBB2737F6A6F0FB23C6F5DA2CE";
    private static final String BOB = "C255404E4FB440034D6608697A8D41BE";
    private static final String JOHN = "FF9243A8F506B40928B5B7A767C76FB0";
    private static final String ALPHA = "D440E50454F31AF3176813E02EA68EF7";

    /**
     * A JUnit rule on an instance field, so each test method gets a new TestEnv.
     */
    @Rule
    public final TestEnv env = new TestEnv();
    /** Listener calls of the last run: counter name (or onSyncFinished status) to count. */
    private final Map<String, Integer> calls = new TreeMap<String, Integer>();

    /**
     * The first run links the example people. Two-sided changes made after it must each arrive on
     * the other side in the second run, and a third run must find nothing left to do.
     */
    @Test
    public void twoWayRunCarriesNewChangedAndDeletedContacts() throws Exception {
        saveSettings(Settings.SyncMode.TwoWayGoogleToLotus, Settings.ContactsFirstTimeMode.Merge);
        sync();
        // Merge on the first run leaves three contacts on Google, one per example person.
        assertEquals(3, env.server.contacts().contacts().size());
        // the Notes stand-in keeps document times to the second: a change more than a second
        // after the run is newer than the run's sync time
        Thread.sleep(1100);

        Database db = addressBook();
        Document dan = db.createDocument();
        dan.replaceItemValue("Form", "Person");
        dan.replaceItemValue("FirstName", "Dan");
        dan.replaceItemValue("LastName", "Brown");
        dan.replaceItemValue("FullName", "Dan Brown");
        dan.replaceItemValue("MailAddress", "dan@example.org");
        dan.save(true, false, false);
        db.getDocumentByUNID(JOHN).remove(true);
        LotusHelper.closeSession(false);
        ContactEntry alice = google("Alice Smith");
        alice.getEmailAddresses().clear();
        alice.addEmailAddress(email("alice@new.example"));
        env.server.contacts().updateContact(alice);
        env.server.contacts().deleteContact(google("Bob Jones").getId());
        // and a change in the second a run starts would be taken again by the run after
        Thread.sleep(1100);
        sync();

        // The new, never-linked Notes person reaches Google with its address.
        assertEquals("dan@example.org", google("Dan Brown").getEmailAddresses().get(0).getAddress());
        assertNull(google("John Doe"));
        db = addressBook();
        assertEquals("alice@new.example", db.getDocumentByUNID(ALICE).getItemValueString("MailAddress"));
        // Checked by walking the People view rather than fetching by UNID.
        assertNull(person(db, BOB));
        LotusHelper.closeSession(false);
        // Three contacts, minus the two deleted on either side, plus the one new person, gives
        // two.
        assertEquals(2, env.server.contacts().contacts().size());

        sync();
        // Because calls is a TreeMap, its text is in key order. A run with nothing to do therefore
        // shows no increment counter and no setPendingError, only the single finish.
        assertEquals("{onSyncFinished[COMPLETED]=1}", calls.toString());
    }

    /**
     * One-way from Google: a Notes edit made after the first run is overwritten by the Google
     * value and never sent to Google.
     */
    @Test
    public void oneWayGoogleToNotesOverwritesAChangedNotesContact() throws Exception {
        saveSettings(Settings.SyncMode.OneWayGoogleToLotus, Settings.ContactsFirstTimeMode.Merge);
        env.server.contacts().addContact(contact("Carol King", "carol@example.org"));
        sync();
        // a Notes change more than a second after the run is new
        Thread.sleep(1100);
        Database db = addressBook();
        Document carol = byName(db, "Carol King");
        assertEquals("carol@example.org", carol.getItemValueString("MailAddress"));
        carol.replaceItemValue("MailAddress", "carol@notes.example");
        carol.save(true, false, false);
        LotusHelper.closeSession(false);
        sync();

        // Exactly one Notes document was rewritten in the second run.
        assertEquals(1, calls.get("incrementIbmContactsUpdated").intValue());
        assertEquals("carol@example.org", byName(addressBook(), "Carol King").getItemValueString("MailAddress"));
        // nothing goes from Notes to Google
        assertEquals(1, env.server.contacts().contacts().size());
        assertEquals("carol@example.org", google("Carol King").getEmailAddresses().get(0).getAddress());
    }

    /**
     * With GoogleOverwrites, the Notes people are replaced by the Google contacts and a backup is
     * written first. A second run must not repeat either step.
     */
    @Test
    public void googleOverwritesOnTheFirstRunAfterBackingUpTheNotesContacts() throws Exception {
        saveSettings(Settings.SyncMode.TwoWaySelectNewer, Settings.ContactsFirstTimeMode.GoogleOverwrites);
        env.server.contacts().addContact(contact("Carol King", "carol@example.org"));
        sync();

        Database db = addressBook();
        // The example person is gone, and the People view holds only the one contact that came
        // from Google.
        assertNull(person(db, ALICE));
        assertNotNull(byName(db, "Carol King"));
        assertEquals(1, db.getView("People").getAllEntries().getCount());
        LotusHelper.closeSession(false);
        assertEquals(1, env.server.contacts().contacts().size());
        // Only the parent directory of this file is used: the folder where the backups of the
        // Notes contacts are written.
        File backup = new File(Settings.getBackupDir("Contacts" + File.separator + "Lotus"), ALICE + ".xml");
        assertEquals(3, backup.getParentFile().list().length);

        // the first-time mode runs once: a later run replaces nothing again
        sync();
        assertEquals(1, addressBook().getView("People").getAllEntries().getCount());
        // The unchanged file count shows that no second backup was made.
        assertEquals(3, backup.getParentFile().list().length);
    }

    /**
     * A Notes address given with a display name must reach Google as the bare address, marked
     * primary. A Google contact with only given and family names must get its full name in Notes.
     */
    @Test
    public void namesAndAddressesInTheirOtherFormsCarryOver() throws Exception {
        saveSettings(Settings.SyncMode.TwoWaySelectNewer, Settings.ContactsFirstTimeMode.Merge);
        // a Notes address with its display name, a Google name of given and family name alone
        Database db = addressBook();
        Document dan = db.createDocument();
        dan.replaceItemValue("Form", "Person");
        dan.replaceItemValue("FullName", "Dan Brown");
        dan.replaceItemValue("MailAddress", "Dan Brown <dan@example.org>");
        dan.save(true, false, false);
        LotusHelper.closeSession(false);
        ContactEntry carol = contact(null, "carol@example.org");
        carol.getName().setGivenName(new GivenName("Carol", null));
        carol.getName().setFamilyName(new FamilyName("King", null));
        env.server.contacts().addContact(carol);
        sync();

        Email address = google("Dan Brown").getEmailAddresses().get(0);
        assertEquals("dan@example.org", address.getAddress());
        assertTrue(address.getPrimary());
        assertEquals("carol@example.org", byName(addressBook(), "Carol King").getItemValueString("MailAddress"));
    }

    /**
     * The group's member name differs in case from the person's name. Clearing the membership on
     * Google must still remove the member from the Notes group.
     */
    @Test
    public void aContactLeavesANotesGroupThatNamesItInAnotherCase() throws Exception {
        saveSettings(Settings.SyncMode.TwoWayGoogleToLotus, Settings.ContactsFirstTimeMode.Merge);
        // The group type is saved on top of the settings just written by saveSettings.
        Settings settings = new Settings();
        settings.setContGroupType(Settings.ContactsGroupType.Groups);
        settings.save();
        Database db = addressBook();
        Document group = db.getDocumentByUNID(ALPHA);
        group.replaceItemValue("Members", "CN=alice smith/O=Acme");
        group.save(true, false, false);
        LotusHelper.closeSession(false);
        sync();
        // The same one-second spacing as in the first test, on both sides of the Google change.
        Thread.sleep(1100);
        ContactEntry alice = google("Alice Smith");
        assertEquals(1, alice.getGroupMembershipInfos().size());
        alice.getGroupMembershipInfos().clear();
        env.server.contacts().updateContact(alice);
        Thread.sleep(1100);
        sync();

        // An empty string means the group has no members left.
        assertEquals("", addressBook().getDocumentByUNID(ALPHA).getItemValueString("Members"));
    }

    /**
     * Batch results that come back without their operation must be retried one request at a time.
     * Success means all three people exist on Google with their field values.
     */
    @Test
    public void batchResultsWithoutTheirOperationAreSentAgainOneByOne() throws Exception {
        saveSettings(Settings.SyncMode.TwoWaySelectNewer, Settings.ContactsFirstTimeMode.Merge);
        env.server.contacts().leaveBatchesUnrun(true);
        sync();

        assertEquals(3, env.server.contacts().contacts().size());
        // A real field value from Notes on Google shows the entry was actually written, not only
        // counted.
        assertEquals("bob.jones@acme.example", google("Bob Jones").getEmailAddresses().get(0).getAddress());
    }

    /**
     * With LotusOverwrites, every Google contact is deleted, including the one past the first
     * page, and only the three Notes people remain.
     */
    @Test
    public void notesOverwritesEveryPageOfGoogleContactsOnTheFirstRun() throws Exception {
        saveSettings(Settings.SyncMode.TwoWaySelectNewer, Settings.ContactsFirstTimeMode.LotusOverwrites);
        // one more than the feed's page of 25
        for (int i = 0; i < 26; i++)
            env.server.contacts().addContact(contact("Person " + i, "person" + i + "@example.org"));
        sync();

        // Three means all 26 added contacts are gone.
        assertEquals(3, env.server.contacts().contacts().size());
        assertNotNull(google("Alice Smith"));
    }

    private void saveSettings(Settings.SyncMode mode, Settings.ContactsFirstTimeMode firstTimeMode) throws Exception {
        Settings settings = env.signedInSettings();
        settings.setMailSyncEnabled(false);
        settings.setContSyncEnabled(true);
        settings.setContSyncRemoved(true);
        settings.setContSyncMode(mode);
        // Exactly one of the three first-time flags is true, matching firstTimeMode.
        settings.setFirstTimeModeFlags(firstTimeMode == Settings.ContactsFirstTimeMode.Merge,
                firstTimeMode == Settings.ContactsFirstTimeMode.LotusOverwrites,
                firstTimeMode == Settings.ContactsFirstTimeMode.GoogleOverwrites);
        settings.save();
    }

    /** One run as the main window starts it; the listener counts the calls. */
    private void sync() {
        // Cleared so calls holds only this run's counts, which the assertions after each run rely
        // on.
        calls.clear();
        Synchronizer synchronizer = new Synchronizer(Synchronizer.SyncType.ContAndMail, Synchronizer.SyncInitiator.Button, null);
        synchronizer.setListener((IMainFormListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { IMainFormListener.class }, new InvocationHandler() {
                    // Answers every listener method with null. Increment methods are keyed by name
                    // alone; onSyncFinished and setPendingError are keyed by name plus their first
                    // argument, for example onSyncFinished[COMPLETED].
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        String name = method.getName();
                        if (name.startsWith("increment") || name.equals("onSyncFinished") || name.equals("setPendingError")) {
                            String key = name.startsWith("increment") ? name : name + "[" + args[0] + "]";
                            calls.put(key, calls.containsKey(key) ? calls.get(key) + 1 : 1);
                        }
                        return null;
                    }
                }));
        // Runs on the test thread, so the checks that follow see the finished run.
        synchronizer.run();
        // The failure message lists every call counted, which shows what the run reported instead.
        assertEquals("listener calls " + calls, Integer.valueOf(1), calls.get("onSyncFinished[COMPLETED]"));
    }

    /** names.nsf through the program's Notes session (a fresh Settings, as the session checks the user). */
    private static Database addressBook() throws Exception {
        return LotusHelper.getDatabase(LotusHelper.openSession("secret", new Settings()), "", "names.nsf");
    }

    /**
     * Scans the People view in view order and returns null when no document there has this UNID.
     */
    private static Document person(Database db, String unid) throws Exception {
        View people = db.getView("People");
        for (Document doc = people.getFirstDocument(); doc != null; doc = people.getNextDocument(doc)) {
            if (doc.getUniversalID().equals(unid)) {
                return doc;
            }
        }
        return null;
    }

    private static Document byName(Database db, String fullName) throws Exception {
        View people = db.getView("People");
        for (Document doc = people.getFirstDocument(); doc != null; doc = people.getNextDocument(doc)) {
            // getItemValue returns a Vector of the item's values, so this matches one whole value,
            // not part of a name.
            if (doc.getItemValue("FullName").contains(fullName)) {
                return doc;
            }
        }
        return null;
    }

    /**
     * Returns the first Google contact whose full name equals fullName exactly, or null. Contacts
     * with no name or no full name are skipped.
     */
    private ContactEntry google(String fullName) {
        for (ContactEntry entry : env.server.contacts().contacts()) {
            if (entry.getName() != null && entry.getName().getFullName() != null && entry.getName().getFullName().getValue().equals(fullName)) {
                return entry;
            }
        }
        return null;
    }

    private static ContactEntry contact(String fullName, String address) {
        ContactEntry entry = new ContactEntry();
        Name name = new Name();
        if (fullName != null)
            name.setFullName(new FullName(fullName, null));
        // The Name is set even when fullName is null, so callers can add given and family names
        // through getName().
        entry.setName(name);
        entry.addEmailAddress(email(address));
        return entry;
    }

    private static Email email(String address) {
        Email email = new Email();
        email.setAddress(address);
        email.setRel("http://schemas.google.com/g/2005#work");
        email.setPrimary(true);
        return email;
    }
}
