/*
 * Opens SettingsDialog without waiting on its modal setVisible. The dialog's private fields are
 * then driven by reflection on the event thread, clicking buttons and filling values, and the
 * result is checked through a fresh Settings read from disk. A Swing timer started in setUp looks
 * every 100 ms for showing windows that contain a JOptionPane; it records each pane's message in
 * the shared list and disposes the window, so tests can assert the exact sequence of message
 * boxes. waitFor and waitForWindow poll from the test thread for up to 20 seconds. tearDown stops
 * the timer and disposes every window.
 */
package Forms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

import Forms.base.NewFolderDialog;
import Syncronization.Settings.Settings;
import Utils.NetUtils;
import Utils.TestEnv;
import standin.StandInServer;

/**
 * The settings dialog as MainForm opens it, driven on the event thread under a virtual display;
 * the message boxes it shows are closed by a timer that records their text.
 */
public class SettingsDialogTest {
    @Rule
    public final TestEnv env = new TestEnv();
    private SettingsDialog dialog;
    /**
     * Synchronized because the timer adds entries on the event thread while the test thread reads
     * them.
     */
    private final List<String> messages = Collections.synchronizedList(new ArrayList<String>());
    private Timer closer;

    @Before
    public void setUp() throws Exception {
        // A modal message box runs a nested event loop, so this Swing timer still fires on the
        // event thread while the doClick that showed the box is blocked; disposing the box lets
        // that click return.
        closer = new Timer(100, new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                for (Window w : Window.getWindows()) {
                    // Only showing windows are searched, so a box disposed on an earlier tick is
                    // not recorded twice.
                    JOptionPane pane = w.isShowing() ? find(w, JOptionPane.class) : null;
                    if (pane != null) {
                        messages.add(String.valueOf(pane.getMessage()));
                        w.dispose();
                    }
                }
            }
        });
        closer.start();
    }

    @After
    public void tearDown() throws Exception {
        // Disposing every window, including a settings dialog left open by a test, ends its modal
        // loop, so the setVisible call queued by open() returns.
        closer.stop();
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                for (Window w : Window.getWindows())
                    w.dispose();
            }
        });
    }

    @Test
    public void valuesOfTwoPagesAreSavedOnOk() throws Exception {
        Settings settings = env.signedInSettings();
        // Two labels are stored as "name|id" pairs and Label_2 is selected by its id, which the
        // saved settings must still report after OK.
        settings.setFolders(new String[] {"Archive|Label_1", "IBM Notes|Label_2"});
        settings.setSelectedFolder("Label_2");
        settings.save();
        open();
        click("verifyUsernameButton");
        // The Notes password check is the first box shown, and the assertion after OK expects no
        // other box in this test.
        assertEquals("Entered IBM Notes password is correct, IBM Notes user name is John Doe.", messages.get(0));
        onEdt(new Runnable() {
            public void run() {
                ((AbstractButton) field("autoSyncCheck")).doClick();
                ((JSpinner) field("autoSyncMinutesSpinner")).setValue(30);
                ((AbstractButton) field("useProxyCheckbox")).doClick();
                ((JTextField) field("proxyServerField")).setText("proxy.example");
                ((JTextField) field("proxyPortField")).setText("3128");
            }
        });
        click("okButton");

        assertFalse(dialog.isVisible());
        // One message in total means the OK click itself showed no box.
        assertEquals(1, messages.size());
        Settings saved = new Settings();
        assertTrue(saved.isAutoSync());
        assertEquals(30, saved.getAutoSyncInterval());
        assertTrue(saved.isUseProxy());
        assertEquals("proxy.example", saved.getProxyServer());
        assertEquals(3128, saved.getProxyPort());
        assertTrue(saved.isLotusLocalDb());
        assertEquals("mail/jdoe.nsf", saved.getLotusFilePath());
        assertEquals("Label_2", saved.getSelectedFolderName());
    }

    @Test
    public void okWithAnInvalidValueKeepsTheDialogOpenAndSavesNothing() throws Exception {
        Settings settings = settingsWithMailFile();
        settings.save();
        open();
        onEdt(new Runnable() {
            public void run() {
                ((AbstractButton) field("autoSyncCheck")).doClick();
                ((JTextField) field("googleEmailField")).setText("");
            }
        });
        // An empty Google email refuses OK: the dialog stays visible and the prompt is the only
        // message shown.
        click("okButton");
        assertTrue(dialog.isVisible());
        assertEquals(Collections.singletonList("Enter Google email."), messages);

        // Cancel after a refused OK leaves the file as saved before: auto-sync still off and the
        // account unchanged.
        click("cancelButton");
        assertFalse(dialog.isVisible());
        Settings saved = new Settings();
        assertFalse(saved.isAutoSync());
        assertEquals(env.server.getAccount(), saved.getImapUser());
    }

    @Test
    public void verifyAndRefreshListTheGmailLabelsAndCreateFolderAddsOne() throws Exception {
        Settings settings = settingsWithMailFile();
        settings.save();
        // This label exists before the dialog lists labels, so the first successful verify lists
        // exactly this one.
        env.server.gmail().createLabel(Settings.getLotusLabel());
        open();
        setEmail("");
        // Verifying with an empty email gives the prompt, and the test then sets the real account
        // and verifies again.
        click("googleVerifyButton");
        waitFor("Enter Google email.");
        setEmail(env.server.getAccount());
        click("googleVerifyButton");
        waitFor("Entered Google credentials are valid.");
        assertEquals(Collections.singletonList(Settings.getLotusLabel()), comboItems());

        env.server.gmail().createLabel("Receipts");
        click("refreshFoldersButton");
        // waitFor(null) waits only for the check to end, since a refresh shows no message box.
        waitFor(null);
        assertEquals(Arrays.asList(Settings.getLotusLabel(), "Receipts"), comboItems());

        // invokeLater rather than invokeAndWait, because the new-folder dialog is modal and the
        // click would not return until it closes.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                ((AbstractButton) field("createFolderButton")).doClick();
            }
        });
        final NewFolderDialog folderDialog = waitForWindow(NewFolderDialog.class);
        onEdt(new Runnable() {
            public void run() {
                ((JTextField) get(folderDialog, "nameField")).setText("2024");
                ((JComboBox<?>) get(folderDialog, "parentCombo")).setSelectedItem("Receipts");
                // Confirming with parent "Receipts" and name "2024" must create the label that the
                // server stores as "Receipts/2024".
                folderDialog.getRootPane().getDefaultButton().doClick();
            }
        });
        // The label is created away from this thread, so the server's label names are polled for
        // up to 20 seconds.
        long end = System.currentTimeMillis() + 20000;
        while (!env.server.gmail().labels().containsValue("Receipts/2024") && System.currentTimeMillis() < end)
            Thread.sleep(100);
        assertTrue(env.server.gmail().labels().containsValue("Receipts/2024"));
        // Only the two verify messages appear, so neither the refresh nor the folder creation
        // showed a box.
        assertEquals(Arrays.asList("Enter Google email.", "Entered Google credentials are valid."), messages);
    }

    @Test
    public void aChangedAccountRefusedOnOkIsVerifiedAndThenSaved() throws Exception {
        Settings settings = settingsWithMailFile();
        // A stored account that differs from the one entered below makes OK demand a verification
        // first.
        settings.setImapUser("old@example.com");
        settings.save();
        open();
        setEmail(env.server.getAccount());
        // This OK is refused with "Verify Google credentials.", and the dialog stays open.
        click("okButton");
        assertTrue(dialog.isVisible());
        click("googleVerifyButton");
        waitFor("Entered Google credentials are valid.");
        // After a successful verify the same OK is accepted and the new account is saved.
        click("okButton");

        assertFalse(dialog.isVisible());
        assertEquals(Arrays.asList("Verify Google credentials.", "Entered Google credentials are valid."), messages);
        assertEquals(env.server.getAccount(), new Settings().getImapUser());
    }

    @Test
    public void checkNowReportsANewerVersionOnlyAndRecordsTheCheckDate() throws Exception {
        new Settings().save();
        open();
        // The first check goes to the services URL already set for the test and reports installed
        // version 1.0 as the latest.
        click("checkUpdateNowButton");
        // A second server reporting 1.0.1 is started and the services URL property is pointed at
        // it, so the next check finds a newer version.
        StandInServer newer = StandInServer.start(0, "1.0.1");
        System.setProperty(NetUtils.SERVICES_URL_PROPERTY, newer.getBaseUrl());
        try {
            click("checkUpdateNowButton");
        } finally {
            newer.stop();
        }

        assertEquals(Arrays.asList("You have the latest version of " + AboutForm.PRODUCT_NAME + " (1.0).",
                "A new version of " + AboutForm.PRODUCT_NAME + " is available: 1.0.1 (installed: 1.0)."), messages);
        // The dialog's own Settings object, read by reflection, must record a last check within
        // the past minute.
        assertTrue(System.currentTimeMillis() - ((Settings) field("settings")).getCheckForUpdateLast().getTime() < 60000);
    }

    /** Signed-in settings with the example mail file, as the IBM Notes ID page stores them (unsaved). */
    private Settings settingsWithMailFile() throws Exception {
        Settings settings = env.signedInSettings();
        settings.setLotusLocalDb(true);
        settings.setLotusFilePath("mail/jdoe.nsf");
        return settings;
    }

    /**
     * The dialog is built and packed on the event thread, so its fields exist before any click.
     */
    private void open() throws Exception {
        onEdt(new Runnable() {
            public void run() {
                dialog = new SettingsDialog(null);
                dialog.pack();
            }
        });
        // setVisible blocks until the modal dialog closes, so it is queued, not waited for.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                dialog.setVisible(true);
            }
        });
        // Blocks until the dialog is showing, so later clicks reach a visible dialog.
        waitForWindow(SettingsDialog.class);
    }

    private void click(final String name) throws Exception {
        onEdt(new Runnable() {
            public void run() {
                ((AbstractButton) field(name)).doClick();
            }
        });
    }

    private List<String> comboItems() throws Exception {
        final List<String> items = new ArrayList<String>();
        onEdt(new Runnable() {
            public void run() {
                JComboBox<?> combo = (JComboBox<?>) field("folderCombo");
                for (int i = 0; i < combo.getItemCount(); i++)
                    items.add((String) combo.getItemAt(i));
            }
        });
        return items;
    }

    private void setEmail(final String email) throws Exception {
        onEdt(new Runnable() {
            public void run() {
                ((JTextField) field("googleEmailField")).setText(email);
            }
        });
    }

    /** Waits for the message (if any) and for the Google check to end: the dialog then clears the running check. */
    private void waitFor(String message) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        // Starts with a non-null value, so the loop runs at least once and reads validationAction
        // before treating the check as ended.
        final Object[] running = {dialog};
        // Loops until the awaited message is recorded (or none is awaited) and validationAction is
        // null, or until 20 seconds pass, reading the field on the event thread each round.
        while (!((message == null || messages.contains(message)) && running[0] == null) && System.currentTimeMillis() < end) {
            Thread.sleep(100);
            onEdt(new Runnable() {
                public void run() {
                    running[0] = field("validationAction");
                }
            });
        }
        // The assertion covers only the message and uses the recorded message list as its failure
        // text.
        assertTrue(messages.toString(), message == null || messages.contains(message));
    }

    /**
     * Collects, every 100 ms on the event thread, the showing windows of the given type. If
     * several are found the first is returned; if none appears within 20 seconds, found.get(0)
     * throws IndexOutOfBoundsException.
     */
    private <T extends Window> T waitForWindow(final Class<T> type) throws Exception {
        final List<T> found = new ArrayList<T>();
        long end = System.currentTimeMillis() + 20000;
        while (found.isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(100);
            onEdt(new Runnable() {
                public void run() {
                    for (Window w : Window.getWindows())
                        if (w.isShowing() && type.isInstance(w))
                            found.add(type.cast(w));
                }
            });
        }
        return found.get(0);
    }

    private Object field(String name) {
        return get(dialog, name);
    }

    /**
     * Reads a field declared on the owner's own class, so inherited fields are not found. Any
     * reflective failure becomes an unchecked IllegalStateException, which lets Runnables call it.
     * It is package-private, and LogViewerTest reuses it.
     */
    static Object get(Object owner, String name) {
        try {
            Field f = owner.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(owner);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Depth-first search: returns the component itself if it matches, otherwise the first match
     * among its descendants in child order, or null.
     */
    private static <T> T find(Component c, Class<T> type) {
        if (type.isInstance(c))
            return type.cast(c);
        if (c instanceof Container)
            for (Component child : ((Container) c).getComponents()) {
                T hit = find(child, type);
                if (hit != null)
                    return hit;
            }
        return null;
    }

    /**
     * An exception thrown inside the Runnable reaches the caller wrapped in an
     * InvocationTargetException.
     */
    private static void onEdt(Runnable r) throws Exception {
        SwingUtilities.invokeAndWait(r);
    }
}
