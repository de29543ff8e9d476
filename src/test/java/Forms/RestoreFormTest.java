/*
 * Saves signed-in settings with the example Notes mail file and a selected Gmail label, then
 * checks three restore kinds through RestoreForm. A Notes mail exported as DXL and then removed
 * comes back into the database. A Notes mail is pushed to Gmail. A Google contact that was backed
 * up and deleted on the server is added again. restoreFirst builds the form on the event thread,
 * selects the first row containing a given text, clicks Restore, waits for the button to be
 * enabled again and reads the status label back on the event thread.
 */
package Forms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import javax.swing.SwingUtilities;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

import com.google.gdata.data.contacts.ContactEntry;
import com.google.gdata.data.extensions.FullName;
import com.google.gdata.data.extensions.Name;

import Contacts.ContactHelper;
import Syncronization.Settings.Settings;
import Utils.LotusHelper;
import Utils.TestEnv;
import lotus.domino.Database;
import lotus.domino.Document;
import lotus.domino.Session;

/**
 * Each restore as the tray items open it: the form lists what can be restored, and Restore puts
 * the chosen item back.
 */
public class RestoreFormTest {
    @Rule
    public final TestEnv env = new TestEnv();
    /**
     * Saved in setUp so that the form, which receives this object, and the Notes sessions opened
     * by the tests use the same mail file path.
     */
    private Settings settings;

    @Before
    public void setUp() throws Exception {
        settings = env.signedInSettings();
        settings.setLotusLocalDb(true);
        settings.setLotusFilePath("mail/jdoe.nsf");
        // the target label as the settings dialog stores it
        String labelId = env.server.gmail().createLabel("IBM Notes");
        settings.setFolders(new String[] { "IBM Notes|" + labelId });
        settings.setSelectedFolder(labelId);
        settings.save();
    }

    @Test
    public void notesMailComesBackFromItsDxlBackup() throws Exception {
        Session session = LotusHelper.openSession("secret", settings);
        Database db = LotusHelper.getDatabase(session, "", "mail/jdoe.nsf");
        Document doc = db.getAllDocuments().getFirstDocument();
        // The UNID is kept because the document is removed below, and the restore row is found by
        // the UNID followed by ".dxl".
        String unid = doc.getUniversalID();
        // what a sync does before it deletes a mail that was deleted in Gmail
        LotusHelper.exportDxlToFile(session, doc);
        doc.remove(true);
        // The session is closed before the form runs and reopened afterwards to look up the
        // restored document.
        LotusHelper.closeSession(false);

        String status = restoreFirst(RestoreForm.RestoreType.Lotus, unid + ".dxl");

        assertEquals("1 mail(s) put back into IBM Notes.", status);
        session = LotusHelper.openSession("secret", settings);
        db = LotusHelper.getDatabase(session, "", "mail/jdoe.nsf");
        assertTrue(LotusHelper.isDocumentValid(LotusHelper.getDocumentByUnid(db, unid, true)));
    }

    @Test
    public void notesMailIsPushedToGmailAgain() throws Exception {
        // The row is matched by its subject text; exactly one message on the server afterwards
        // shows that only the chosen mail was pushed.
        String status = restoreFirst(RestoreForm.RestoreType.Google, "Agenda for Monday");

        assertEquals("1 mail(s) pushed to Gmail.", status);
        assertEquals(1, env.server.gmail().messages().size());
        assertEquals("<agenda.2@acme.example>", env.server.gmail().messages().get(0).messageId);
    }

    @Test
    public void googleContactComesBackFromItsBackup() throws Exception {
        Name name = new Name();
        name.setFullName(new FullName("Carol White", null));
        ContactEntry entry = new ContactEntry();
        entry.setName(name);
        // The entry returned by the server carries the id that the deletion below uses.
        entry = env.server.contacts().addContact(entry);
        // what a sync does before it deletes a Google contact
        ContactHelper.backupContact(entry);
        env.server.contacts().deleteContact(entry.getId());
        assertTrue(env.server.contacts().contacts().isEmpty());

        // ".xml" selects the first backup row with that text; the assertions then expect it to be
        // the backup of the contact deleted above.
        String status = restoreFirst(RestoreForm.RestoreType.Cont, ".xml");

        assertEquals("1 contact(s) put back into Google.", status);
        assertEquals(1, env.server.contacts().contacts().size());
        assertEquals("Carol White", env.server.contacts().contacts().get(0).getName().getFullName().getValue());
    }

    /**
     * Opens the form, chooses the first row that contains text, restores it and returns the status
     * once the restore has ended (a Google restore runs on its own thread).
     */
    private String restoreFirst(final RestoreForm.RestoreType type, final String text) throws Exception {
        // A one-element array lets the anonymous Runnable assign the form, since a captured local
        // variable must be final.
        final RestoreForm[] form = new RestoreForm[1];
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                form[0] = new RestoreForm(null, settings, type);
                for (int i = 0; i < form[0].itemList.getModel().getSize(); i++) {
                    // When no row contains the text, nothing is selected and the click still runs;
                    // the assertion below then fails with the searched text.
                    if (form[0].itemList.getModel().getElementAt(i).contains(text)) {
                        form[0].itemList.setSelectedIndex(i);
                        break;
                    }
                }
                form[0].restoreButton.doClick();
            }
        });
        try {
            assertTrue("listed: " + text, form[0].itemList.getSelectedIndex() >= 0);
            // Polls at most 600 times at 100 ms, about 60 seconds, and treats a re-enabled button
            // as the end of the restore; at the limit it moves on without failing.
            for (int i = 0; i < 600 && !form[0].restoreButton.isEnabled(); i++) {
                Thread.sleep(100);
            }
            // The FutureTask reads the label on the event thread, and get() returns at once
            // because invokeAndWait has already run the task.
            FutureTask<String> status = new FutureTask<String>(new Callable<String>() {
                public String call() {
                    return form[0].statusLabel.getText();
                }
            });
            SwingUtilities.invokeAndWait(status);
            return status.get();
        }
        finally {
            // The finally block disposes the form even when the listing assertion fails.
            form[0].dispose();
        }
    }
}
