/*
 * Builds a modal window listing restorable items for one RestoreType and restores the selected
 * ones when Restore is clicked. The constructor fills two parallel lists: items holds the path or
 * UNID to act on and rows holds the text shown, so a selected row index picks its item directly.
 * Lotus and Cont restores run on the event thread, importing DXL files into Notes or contact XML
 * files into Google. Google starts a Synchronizer on its own thread, and a RestoreListener reports
 * its outcome back into the status label. Listing and restore errors are logged and shown in that
 * label rather than closing the window.
 */
package Forms;

import Contacts.ContactHelper;

import Syncronization.Settings.Settings;
import Syncronization.Synchronizer;

import Forms.base.OwnedDialog;

import Utils.CommonUtils;
import Utils.LotusHelper;

import interfaces.IMainFormListener;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import lotus.domino.Database;
import lotus.domino.Document;
import lotus.domino.DocumentCollection;
import lotus.domino.Session;

import org.apache.log4j.Logger;

/**
 * Lists what can be restored and restores the chosen items: Notes mails from their DXL backups
 * into the Notes mail database (Lotus), Notes mails pushed to Gmail again (Google), or Google
 * contacts from their XML backups (Cont).
 */
@SuppressWarnings("serial")
public final class RestoreForm extends OwnedDialog {
    private static final Logger logger = Logger.getLogger("mainlogger");

    public enum RestoreType {
        Lotus, Google, Cont
    }

    private final Settings settings;
    private final RestoreType type;
    /** Per list row: the backup file's path, or for Google the Notes mail's UNID. */
    private final ArrayList<String> items = new ArrayList<String>();
    /**
     * Kept index-aligned with items: every row is added in the same step as its item.
     */
    private final DefaultListModel<String> rows = new DefaultListModel<String>();
    final JList<String> itemList = new JList<String>(rows);
    final JButton restoreButton = new JButton("Restore");
    final JLabel statusLabel = new JLabel(" ");

    public RestoreForm(Window owner, Settings settings, RestoreType type) {
        super(owner, type == RestoreType.Lotus ? "Restore IBM Notes Emails" : type == RestoreType.Google ? "Restore Google Emails" : "Restore Contacts");
        this.settings = settings;
        this.type = type;
        setModal(true);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        setIconImages(SettingsDialog.loadIconImages());

        JLabel promptLabel = new JLabel(type == RestoreType.Lotus ? "Backed-up IBM Notes mails to put back into the mail database:"
                : type == RestoreType.Google ? "IBM Notes mails to push to Gmail again:" : "Backed-up Google contacts to put back:");
        JScrollPane listScrollPane = new JScrollPane(itemList);
        listScrollPane.setPreferredSize(new Dimension(500, 300));
        JPanel listPanel = new JPanel(new BorderLayout(0, 5));
        listPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 5, 10));
        listPanel.add(promptLabel, BorderLayout.NORTH);
        listPanel.add(listScrollPane, BorderLayout.CENTER);
        listPanel.add(statusLabel, BorderLayout.SOUTH);

        restoreButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                restore();
            }
        });
        setContent(listPanel, restoreButton, createCloseButton("Close", false));

        // A failure while listing leaves the window open with whatever rows were added so far and
        // the error in the status label.
        try {
            if (type == RestoreType.Google) {
                listNotesMails();
            }
            else {
                // Lotus reads .dxl files from the Lotus backup directory; Cont reads .xml files
                // from Contacts, then the path separator, then Google.
                listBackups(Settings.getBackupDir(type == RestoreType.Lotus ? "Lotus" : "Contacts" + Settings.getPathSeparator() + "Google"),
                        type == RestoreType.Lotus ? ".dxl" : ".xml");
            }
        }
        catch (Exception e) {
            logger.error(CommonUtils.getErrorMessage(e), e);
            statusLabel.setText("Error: " + CommonUtils.getErrorMessage(e));
        }
    }

    /** The backup files, newest first. */
    private void listBackups(String dir, final String extension) {
        File[] files = new File(dir).listFiles();
        // Sorts newest first: for a file modified at 100 and one at 200, Long.compare(200, 100) is
        // positive, so the file modified at 200 comes first.
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                return Long.compare(b.lastModified(), a.lastModified());
            }
        });
        for (File file : files) {
            // Filtering after sorting keeps the newest-first order in both lists; files with other
            // endings get no row.
            if (file.getName().endsWith(extension)) {
                items.add(file.getPath());
                rows.addElement(CommonUtils.formatDateTime(new Date(file.lastModified())) + "   " + file.getName());
            }
        }
    }

    /** The mails of the Notes mail database, with their dates and subjects. */
    private void listNotesMails() throws Exception {
        try {
            Session session = LotusHelper.openSession(settings.getLotusPassword(), settings);
            // A local database is opened with an empty server name; otherwise the configured
            // server is used.
            Database database = LotusHelper.getDatabase(session, settings.isLotusLocalDb() ? "" : settings.getLotusServer(), settings.getLotusFilePath());
            DocumentCollection docs = database.getAllDocuments();
            Document doc = docs.getFirstDocument();
            while (doc != null) {
                items.add(doc.getUniversalID());
                rows.addElement(CommonUtils.formatDateTime(LotusHelper.getMessageDate(doc)) + "   " + LotusHelper.getItemText(doc, "Subject"));
                // The next document is fetched before the current one is recycled, so the
                // collection walk never continues from a released object.
                Document next = docs.getNextDocument();
                doc.recycle();
                doc = next;
            }
        }
        finally {
            // Closes the session whether or not the walk failed.
            LotusHelper.closeSession(false);
        }
    }

    private void restore() {
        // Maps each selected row index to its item; with nothing selected the list is empty and
        // each branch runs with zero items.
        ArrayList<String> chosen = new ArrayList<String>();
        for (int index : itemList.getSelectedIndices()) {
            chosen.add(items.get(index));
        }
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        try {
            if (type == RestoreType.Lotus) {
                for (String path : chosen) {
                    LotusHelper.importDxlFromFile(path, settings);
                }
                // The session is closed once, after all imports; if an import throws, the rest are
                // skipped, this line is not reached and the catch shows the error.
                LotusHelper.closeSession(false);
                statusLabel.setText(chosen.size() + " mail(s) put back into IBM Notes.");
            }
            else if (type == RestoreType.Google) {
                // a sync run on its own thread that pushes only the chosen mails; it reports to the
                // listener when done
                Synchronizer synchronizer = new Synchronizer(Synchronizer.SyncType.ContAndMail, Synchronizer.SyncInitiator.TrayItem, this);
                synchronizer.setRestoreUnids(chosen);
                // A new RestoreListener is made for each click, so its pushed count starts at zero
                // for each run.
                synchronizer.setListener(new RestoreListener());
                // The button stays disabled until onSyncFinished re-enables it, so a second run
                // cannot be started over this one.
                restoreButton.setEnabled(false);
                statusLabel.setText("Pushing " + chosen.size() + " mail(s) to Gmail...");
                new Thread(synchronizer).start();
            }
            else {
                ContactHelper.importContactsFromFiles(chosen, settings);
                statusLabel.setText(chosen.size() + " contact(s) put back into Google.");
            }
        }
        catch (Exception e) {
            logger.error(CommonUtils.getErrorMessage(e), e);
            statusLabel.setText("Error: " + CommonUtils.getErrorMessage(e));
        }
        finally {
            // For Google the cursor resets as soon as the thread starts, since the push itself
            // runs off the event thread.
            setCursor(Cursor.getDefaultCursor());
        }
    }

    /** Counts the mails a Google restore pushed and shows how the run ended. */
    final class RestoreListener implements IMainFormListener {
        /**
         * Adds and updates both count as pushed, so each added mail and each updated mail adds
         * one.
         */
        private int pushed = 0;
        private String error = null;

        @Override
        public synchronized void incrementGoogleMailsAdded() {
            pushed++;
        }

        @Override
        public synchronized void incrementGoogleMailsUpdated() {
            pushed++;
        }

        @Override
        public void setPendingError(String pendingError) {
            error = pendingError;
        }

        @Override
        public void clearPendingError() {
            error = null;
        }

        @Override
        public synchronized void onSyncFinished(SyncStatus status) {
            // The text is built on the calling thread from the counts so far. For example,
            // COMPLETED after 3 adds and 1 update gives "4 mail(s) pushed to Gmail.". Any other
            // status gives "Restore ended with " plus the status, then ": " plus the pending
            // error, or just "." when none is set.
            final String text = status == SyncStatus.COMPLETED ? pushed + " mail(s) pushed to Gmail."
                    : "Restore ended with " + status + (error != null ? ": " + error : ".");
            // Swing components are touched only on the event thread, so the label and button
            // updates are queued there.
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    statusLabel.setText(text);
                    restoreButton.setEnabled(true);
                }
            });
        }

        // Progress, steps and the sync's other counters: the form shows only the outcome.
        @Override
        public void setProgress(int percentage) {
        }

        @Override
        public void showSyncStatus(SyncStatus status) {
        }

        @Override
        public void resetSyncState() {
        }

        @Override
        public void showPendingError() {
        }

        @Override
        public void showWarning(String message) {
        }

        /**
         * Deleted mails are not counted; only adds and updates reach the message.
         */
        @Override
        public void incrementGoogleMailsDeleted() {
        }

        @Override
        public void incrementIbmMailsUpdated() {
        }

        @Override
        public void incrementIbmMailsDeleted() {
        }

        @Override
        public void incrementGoogleContactsAdded() {
        }

        @Override
        public void incrementGoogleContactsUpdated() {
        }

        @Override
        public void incrementGoogleContactsDeleted() {
        }

        @Override
        public void incrementIbmContactsAdded() {
        }

        @Override
        public void incrementIbmContactsUpdated() {
        }

        @Override
        public void incrementIbmContactsDeleted() {
        }
    }
}
