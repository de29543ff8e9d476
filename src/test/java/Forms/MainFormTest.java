/*
 * Saves signed-in settings that sync the example Notes mail file and contacts into a newly created
 * Gmail label, then builds the main window on the event thread. One test starts the sync by
 * clicking the button; the other only enables auto-sync and lets the form's timer start it.
 * waitForCompletion polls the private statusField until it shows the completion text or a deadline
 * passes. The counters shown on the window are then read by reflection and compared with the
 * messages and contacts the server holds.
 */
package Forms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;

import Syncronization.Settings.Settings;
import Utils.TestEnv;

/**
 * The main window as the program builds it (no system tray needed) and a sync started with its
 * "Sync Now!" button or its auto-sync timer, against the Notes and Google stand-ins.
 */
public class MainFormTest {
    @Rule
    public final TestEnv env = new TestEnv();
    /**
     * Assigned on the event thread inside each test and disposed in tearDown; it stays null if a
     * test fails before the form is built.
     */
    private MainForm form;

    @After
    public void tearDown() throws Exception {
        if (form != null) {
            SwingUtilities.invokeAndWait(new Runnable() {
                public void run() {
                    form.dispose();
                }
            });
        }
    }

    @Test
    public void syncNowPushesMailsAndContactsAndReportsOnTheWindow() throws Exception {
        syncSettings().save();

        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                form = new MainForm(false);
                form.syncButton.doClick();
            }
        });
        // waitForCompletion returns at the deadline without failing, so a sync that never ends
        // surfaces as a wrong status in the next assertion.
        waitForCompletion(60000);

        assertEquals("Synchronization complete.", text("statusField"));
        assertEquals("Sync Now!", form.syncButton.getText());
        assertEquals(5, env.server.gmail().messages().size());
        // The server holds five messages after this single run, and the label must report the same
        // five as added.
        assertEquals("5", text("addedGoogleLabel"));
        assertTrue(env.server.contacts().contacts().size() > 0);
        // Comparing with the server's own count ties the label to the contacts actually created,
        // without fixing their number.
        assertEquals(String.valueOf(env.server.contacts().contacts().size()), text("addedGoogleContactsLabel"));
    }

    @Test
    public void autoSyncRunsFromItsTimerWithNoButtonPressed() throws Exception {
        Settings settings = syncSettings();
        settings.setAutoSync(true);
        // With a one-minute interval and the 30-second tick, the 90-second wait below covers three
        // ticks.
        settings.setAutoSyncInterval("1");
        settings.save();

        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                form = new MainForm(false);
            }
        });
        // the timer ticks every 30 seconds
        waitForCompletion(90000);

        assertEquals("Synchronization complete.", text("statusField"));
        assertEquals(5, env.server.gmail().messages().size());
    }

    /** Signed-in settings for mail and contacts into the "IBM Notes" label, as the settings dialog stores them (unsaved). */
    private Settings syncSettings() throws Exception {
        Settings settings = env.signedInSettings();
        settings.setLotusLocalDb(true);
        settings.setLotusFilePath("mail/jdoe.nsf");
        settings.setContSyncEnabled(true);
        // the target label as the settings dialog stores it
        String labelId = env.server.gmail().createLabel("IBM Notes");
        // Folders are stored as "name|id" pairs, while the selected folder is stored by id alone,
        // so the created label is both listed and chosen.
        settings.setFolders(new String[] { "IBM Notes|" + labelId });
        settings.setSelectedFolder(labelId);
        return settings;
    }

    private void waitForCompletion(long millis) throws Exception {
        long deadline = System.currentTimeMillis() + millis;
        // Polls every 200 ms, and text() reads the Swing component from this test thread.
        while (!"Synchronization complete.".equals(text("statusField")) && System.currentTimeMillis() < deadline) {
            Thread.sleep(200);
        }
    }

    private String text(String fieldName) throws Exception {
        Field field = MainForm.class.getDeclaredField(fieldName);
        field.setAccessible(true);
        Object component = field.get(form);
        // The status is a JTextField and the counters are JLabels; a field of any other type would
        // throw ClassCastException.
        return component instanceof JLabel ? ((JLabel) component).getText() : ((JTextField) component).getText();
    }
}
