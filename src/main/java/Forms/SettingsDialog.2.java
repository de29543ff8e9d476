package Forms;

import Syncronization.MailHeaders;
import Syncronization.Settings.Settings;
import Syncronization.Sync.SyncWorker;

import Utils.CommonUtils;
import Utils.LotusHelper;
import Utils.activation.ActivationManager;
import Utils.activation.TrialPeriod;
import Utils.errors.SyncException;
import Utils.google.auth.AuthException;
import Utils.google.auth.OAuthCallbacks;
import Utils.google.auth.OAuthFlow;

import Forms.Utils.CalendarOptionsPanel;
import Forms.Utils.ContactsOptionsPanel;
import Forms.base.OwnedDialog;

import com.google.api.client.auth.oauth2.Credential;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Window;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.plaf.basic.BasicTabbedPaneUI;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import lotus.domino.NotesException;
import lotus.domino.Session;

public class SettingsDialog extends OwnedDialog {
    private JTree jtreeSettings;
    private JCheckBox optionCheck;
    public JTabbedPane tabs;
    public JRadioButton mailGoogleRadio;
    public JCheckBox calendarDeleteCheck;
    public JCheckBox notesSyncCheck;
    public JCheckBox contactsCrossDeleteCheckBox;
    public JButton impBrowseBtn;
    public JRadioButton mailNotesRadio;
    public JRadioButton calendarNotesRadio;
    public JRadioButton calendarGoogleRadio;
    public JRadioButton calendarPrivacyRadio;
    public JRadioButton contactsNotesRadio;
    public JTextField exportPathField;
    public JTextField addressBookPathField;
    public JRadioButton addressBookLocalRadio;
    public JRadioButton addressBookMainRadio;
    public JRadioButton addressBookDefaultRadio;
    public JPanel contactsPanel;
    public JPanel addressBookPathPanel;
    public JPanel calendarPanel;
    public JPanel contactsOptionsPanel;
    private JCheckBox autoSyncCheck;
    private JSpinner autoSyncMinutesSpinner;
    private JCheckBox autorunCheck;
    public JPasswordField passwordField;
    private JRadioButton mailLocalRadio;
    private JRadioButton mailServerRadio;
    private JTextField lotusServerField;
    private JCheckBox allFoldersCheck;
    private JButton buttonBrowse;
    private JSpinner syncDaysSpinner;
    private JCheckBox syncEncryptedCheck;
    private JCheckBox markAsReadAlwaysCheck;
    private JTextField lotusDbPathField;
    private JPanel proxyPanel;
    private JCheckBox useProxyCheck;
    public JComboBox folderCombo;
    private JCheckBox addToInboxCheck;
    private JPanel notesOptionsPanel;
    private JCheckBox syncReadToLotusCheck;
    private JSpinner calendarDaysSpinner;
    private JCheckBox deleteLotusEmailsCheck;
    private JButton googleVerifyButton;
    private JTextField googleEmailField;
    private JCheckBox checkUpdateOnStartCheck;
    private JCheckBox checkUpdateDailyCheck;

    // License settings
    public JLabel activationDescriptionLabel;
    public JTextField activationKeyField;
    private JButton activateButton;
    private JPanel expiryNotifyPanel;
    private JCheckBox activationCheck;
    private JSpinner activationDaysSpinner;
    private JTextField activationCodeField;
    private JCheckBox checkProxyAuth;
    private JTextField fieldProxyUser;
    private JPasswordField proxyPasswordField;
    private JTextField proxyHostField;
    private JTextField proxyPortField;
    private JCheckBox useSystemProxyCheck;
    private JCheckBox checkTreeFlat;
    private JLabel lotusUserLabel;
    private JCheckBox minimizeOnStartCheck;
    private JCheckBox defaultOAuthCheck;
    private JTextField clientIdField;
    private JTextField clientSecretField;
    private JCheckBox attachmentsCheck;
    private JCheckBox checkDelay;
    public JCheckBox ignoreSslCheckBox;

    private ArrayList<DefaultMutableTreeNode> googleNodes;
    private ArrayList<DefaultMutableTreeNode> calendarNodes;
    private ArrayList<DefaultMutableTreeNode> contactsNodes;

    private Settings settings;
    private DefaultMutableTreeNode mGoogleMail;
    private DefaultMutableTreeNode mCalendarNode;
    private DefaultMutableTreeNode mContactsNode;
    public ArrayList<JPanel> panelList;

    private SettingsSnapshot accountVerifier;
    private String lastUserName;
    private int lastFolderCount;
    private CalendarOptionsPanel imapHelper;
    private ContactsOptionsPanel popHelper;

    final class DigitsOnlyFilter extends DocumentFilter {
        @Override
        public final void insertString(DocumentFilter.FilterBypass fb, int offset, String string, AttributeSet attr) throws BadLocationException {
            // Strips every non-digit from typed or pasted text, so "12a3" is inserted as "123"; a
            // fully non-digit string inserts nothing.
            fb.insertString(offset, string.replaceAll("\\D++", ""), attr);
        }

        @Override
        public final void replace(DocumentFilter.FilterBypass fb, int offset, int length, String text, AttributeSet attrs) throws BadLocationException {
            fb.replace(offset, length, text.replaceAll("\\D++", ""), attrs);
        }
    }

    public final class SettingsSnapshot {
        private Settings settings;
        String account;

        /**
         * Captures the IMAP user at creation; authorizeGoogle replaces account with the name
         * accepted in the browser.
         */
        SettingsSnapshot(Window owner, Settings dlg) {
            this.settings = dlg;
            this.account = this.settings.getImapUser();
        }

        /**
         * Case-insensitive, so changing only the letter case of the email does not require
         * verification again.
         */
        final boolean isUnchanged() { return account.equalsIgnoreCase(settings.getImapUser()); }
    }

    private void buildSettingsTree() {
        DefaultMutableTreeNode mRoot = new DefaultMutableTreeNode(new OptionNode("", 0, ""));
        DefaultMutableTreeNode mGeneralNode = new DefaultMutableTreeNode(new OptionNode("General", 0, "res/05.GeneralOptions-Var2-24x24.png"));
        mGeneralNode.add(new DefaultMutableTreeNode(new OptionNode("Network", 1, "res/network_24x24.png")));
        mGeneralNode.add(new DefaultMutableTreeNode(new OptionNode("IBM Notes ID", 2, "res/06.LotusNotesOptions-Var2-24x24.png")));
        mGeneralNode.add(new DefaultMutableTreeNode(new OptionNode("Google Account", 3, "res/07.GoogleOptions-Var2-24x24.png")));
        mGeneralNode.add(new DefaultMutableTreeNode(new OptionNode("Updates", 4, "res/Update.png")));
        mGeneralNode.add(new DefaultMutableTreeNode(new OptionNode("Activation", 5, "res/activation_icona.png")));
        mRoot.add(mGeneralNode);
        mGoogleMail = new DefaultMutableTreeNode(new OptionNode("Mail", 6, "res/letter_24x24.png"));

        DefaultMutableTreeNode mNotesMail = new DefaultMutableTreeNode(new OptionNode("IBM Notes", 7, "res/06.LotusNotesOptions-Var2-24x24.png"));
        DefaultMutableTreeNode mGoogleMail2 = new DefaultMutableTreeNode(new OptionNode("Google", 8, "res/07.GoogleOptions-Var2-24x24.png"));
        mGoogleMail.add(mNotesMail);
        mGoogleMail.add(mGoogleMail2);
        mRoot.add(mGoogleMail);
        googleNodes.add(mNotesMail);
        googleNodes.add(mGoogleMail2);

        // The calendar node is built but not attached to the root
        mCalendarNode = new DefaultMutableTreeNode(new OptionNode("Calendar", 9, "res/calendar.png"));
        calendarNodes.add(new DefaultMutableTreeNode(new OptionNode("IBM Notes", 10, "res/06.LotusNotesOptions-Var2-24x24.png")));
        calendarNodes.add(new DefaultMutableTreeNode(new OptionNode("Google", 11, "res/07.GoogleOptions-Var2-24x24.png")));
        calendarNodes.add(new DefaultMutableTreeNode(new OptionNode("Privacy", 12, "res/privacy.png")));
        for (DefaultMutableTreeNode dmtn : calendarNodes) {
            mCalendarNode.add(dmtn);
        }

        mContactsNode = new DefaultMutableTreeNode(new OptionNode("Contacts", 13, "res/Contacts.png"));
        contactsNodes.add(new DefaultMutableTreeNode(new OptionNode("IBM Notes", 14, "res/06.LotusNotesOptions-Var2-24x24.png")));
        contactsNodes.add(new DefaultMutableTreeNode(new OptionNode("Filtering", 15, "res/Contacts.png")));
        for (DefaultMutableTreeNode dmtn : contactsNodes) {
            mContactsNode.add(dmtn);
        }
        mRoot.add(mContactsNode);

        DefaultTreeModel treeModel = new DefaultTreeModel(mRoot);
        jtreeSettings.setModel(treeModel);

        // getRowCount grows as rows expand, so this loop also opens children that become visible
        // during the pass.
        int ii = 0;
        while (ii < jtreeSettings.getRowCount()) {
            jtreeSettings.expandRow(ii);
            ii++;
        }
        // The root carries an empty label, so it is hidden and the General, Mail and Contacts
        // nodes show as top-level rows.
        jtreeSettings.setRootVisible(false);

        // Hides the tab headers; pages are switched from the tree
        final class HiddenTabsUI extends BasicTabbedPaneUI {
            @Override
            protected int calculateTabHeight(int tabPlacement, int tabIndex, int fontHeight) {
                return 0;
            }

            @Override
            protected void paintTabArea(Graphics g, int tabPlacement, int selectedIndex) {

            }

            @Override
            protected void paintContentBorder(Graphics g, int tabPlacement, int selectedIndex) {

            }
        }
        tabs.setUI(new HiddenTabsUI());

        final class IconTreeCellRenderer extends DefaultTreeCellRenderer {
            @Override
            public final Component getTreeCellRendererComponent(final JTree tree, final Object value, final boolean sel, final boolean expanded, final boolean leaf, final int row, final boolean hasFocus) {
                super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
                DefaultMutableTreeNode treeNode = (DefaultMutableTreeNode) value;
                // Every node in the model must carry an OptionNode user object, or this cast
                // fails.
                OptionNode objectValue = (OptionNode) treeNode.getUserObject();
                setIcon(objectValue.icon);
                return this;
            }

        }

        jtreeSettings.setCellRenderer(new IconTreeCellRenderer());
        // A row height of zero lets each row size itself to its renderer, fitting the 24x24 icons.
        jtreeSettings.setRowHeight(0);
    }

    private boolean isSettingsValid(Settings dlg) {
        boolean valid = false;
        try {
            // Each failed check shows a message, focuses the offending control and breaks out of
            // this block, leaving valid false; fields set before the break stay set on dlg.
            validation:
            {
                dlg.setMailSyncEnabled(checkTreeFlat.isSelected());

                dlg.setAutoSync(autoSyncCheck.isSelected());
                dlg.setAutoSyncInterval("" + autoSyncMinutesSpinner.getValue());
                dlg.setAutoStart(autorunCheck.isSelected());

                dlg.setMinimizeOnStart(minimizeOnStartCheck.isSelected());
                dlg.setCheckForUpdateWhenStarted(checkUpdateOnStartCheck.isSelected());
                dlg.setCheckForUpdateDaily(checkUpdateDailyCheck.isSelected());

                dlg.setUseProxy(useProxyCheck.isSelected());

                if (folderCombo.getItemCount() <= 0) {
                    JOptionPane.showMessageDialog(this, "Refresh list of Google folders.", "Warning", JOptionPane.WARNING_MESSAGE, null);
                    folderCombo.requestFocus();
                    break validation;
                }
                String folderName = (String) folderCombo.getSelectedItem();
                if (!checkInputText(folderCombo, folderName, "Select Google folder to sync IBM Notes emails.")) {
                    break validation;
                }
                // Choosing a different Google folder (case-insensitive) flags the previous start
                // date for reset.
                if (!folderName.equalsIgnoreCase( dlg.getSelectedFolderName() )) {
                    dlg.setNeedResetPrevStartDate(true);
                }
                // Folder entries may be stored as "name|value"
                String selected = folderName;
                for (String s : dlg.getFolders()) {
                    // Appending "|" keeps "Work" from matching an entry such as "Workshop|x"; the
                    // first matching entry wins.
                    if (s.startsWith( folderName + "|" )) {
                        selected = s.substring(folderName.length() + 1);
                        break;
                    }
                }
                dlg.setSelectedFolder(selected);

                String nt_pass = new String(passwordField.getPassword());
                // The entered Notes password is compared against lastUserName, so saving is
                // blocked until that field matches the password text exactly (case-sensitive); an
                // empty field matches only an empty lastUserName.
                if (!lastUserName.equals( nt_pass )) {
                    JOptionPane.showMessageDialog(this, "Please verify entered IBM Notes password.", "Warning", JOptionPane.WARNING_MESSAGE, null);
                    passwordField.requestFocus();
                    break validation;
                }

                dlg.setLotusPassword(nt_pass);
                dlg.setLotusLocalDb(mailLocalRadio.isSelected());
                dlg.setLotusServer(lotusServerField.getText());

                dlg.setLotusFilePath(lotusDbPathField.getText());
                if (mailServerRadio.isSelected()) {
                    boolean ok = checkInputText(lotusServerField, lotusServerField.getText(), "Enter IBM Notes server.");
                    if (!ok) {
                        break validation;
                    }
                }
                if (!checkInputText(lotusDbPathField, lotusDbPathField.getText(), "Enter IBM Notes database path.")) {
                    break validation;
                }

                dlg.setSyncFoldersAll(allFoldersCheck.isSelected());
                if (dlg.folderList != null) {
                    // A reset is flagged only when the stored list exists and lacks some newly
                    // chosen folder; removing folders alone does not flag it.
                    if (dlg.getSyncFoldersList() != null && !dlg.getSyncFoldersList().containsAll(dlg.folderList)) {
                        dlg.setNeedResetPrevStartDate(true);
                    }
                    // A copy is stored so later edits to folderList do not change the saved list.
                    dlg.setSyncFoldersList(new ArrayList<String>(dlg.folderList));
                } else {
                    dlg.setSyncFoldersList( (ArrayList<String>) null );
                }

                {
                    boolean defaultOAuth = defaultOAuthCheck.isSelected();
                    dlg.setDefaultOAuth(defaultOAuth);
                    // With default OAuth on, the client ID and secret fields are not required but
                    // their text is still stored.
                    if (defaultOAuth || checkInputText(clientIdField, clientIdField.getText(), "Enter Google client ID.")) {
                        dlg.setStoredGoogleClientId(clientIdField.getText());
                    } else {
                        break validation;
                    }
                    if (defaultOAuth || checkInputText(clientSecretField, clientSecretField.getText(), "Enter Google client secret.")) {
                        dlg.setStoredGoogleClientSecret(clientSecretField.getText());
                    } else {
                        break validation;
                    }
                    if (!checkInputText(googleEmailField, googleEmailField.getText(), "Enter Google email.")) break validation;
                    dlg.setImapUser(googleEmailField.getText());
                }
                // accountVerifier keeps the account seen when it was built or last authorized;
                // after setImapUser above, a different email (case-insensitive) means the new
                // account was never verified.
                if (!accountVerifier.isUnchanged()) {
                    JOptionPane.showMessageDialog(this, "Verify Google credentials.", "Warning", JOptionPane.WARNING_MESSAGE, null);
                    googleVerifyButton.requestFocus();
                    break validation;
                }

                // Assumes the spinner model holds Integer values; another number type would throw
                // ClassCastException here.
                int val1 = (Integer) syncDaysSpinner.getValue();
                // Only widening the day range flags a reset; lowering it keeps the previous start
                // date.
                if (val1 > dlg.getSyncOldEmailsDays()) {
                    dlg.setNeedResetPrevStartDate(true);
                }
                dlg.setSyncOldEmailsDays("" + syncDaysSpinner.getValue());

                dlg.setPutMessageToInbox(addToInboxCheck.isSelected());
                dlg.setSyncLotusEncryptedMails(syncEncryptedCheck.isSelected());
                dlg.setMarkAsReadAlways(markAsReadAlwaysCheck.isSelected());
                dlg.setSyncReadMark(checkDelay.isSelected());
                if (checkDelay.isSelected()) {
                    // The read-mark day count is stored only when its checkbox is on; otherwise
                    // the earlier value on dlg is kept.
                    dlg.setSyncReadMarkDays( (Integer) calendarDaysSpinner.getValue() );
                }
                dlg.setSyncReadMarkToLotus(syncReadToLotusCheck.isSelected());
                dlg.setDeleteGoogleEmails(attachmentsCheck.isSelected());
                dlg.setDeleteLotusEmails(deleteLotusEmailsCheck.isSelected());
                dlg.setLotusBuildVersion(lastFolderCount);

                dlg.setNotifyAboutExpiring(activationCheck.isSelected());
                dlg.setNotifyAboutExpiringDays( (Integer) activationDaysSpinner.getValue() );
                valid = true;
            }
        } catch (GeneralSecurityException ex) {
            valid = false;
            LOG.warn("Can't push fields: " + CommonUtils.getErrorMessage(ex), ex);
        }
        // These saves run even when validation broke out early or threw, so the panel values reach
        // dlg regardless; only the return value tells the caller whether dlg is complete.
        imapHelper.save( dlg );
        popHelper.save( dlg );
        saveRemainingFields(dlg);
        return valid;
    }

    /**
     * Returns null when any check fails, after the user has already been warned.
     */
    public final Settings buildSettings() throws ParseException, SyncException, IOException, GeneralSecurityException {
        Settings dlg = new Settings();
        if (!isSettingsValid(dlg)) {
            return null;
        }
        return dlg;
    }

    private void updateScheduleControls() {
        autoSyncMinutesSpinner.setEnabled(autoSyncCheck.isSelected());
    }

    private void updateProxyControls() {
        ContactsOptionsPanel.setEnabledRecursively(proxyPanel, useProxyCheck.isSelected(), null, panelList);

        if (useProxyCheck.isSelected()) {
            boolean isManual = !useSystemProxyCheck.isSelected();
            proxyHostField.setEnabled(isManual);
            proxyPortField.setEnabled(isManual);

            boolean isAuth = checkProxyAuth.isSelected();
            fieldProxyUser.setEnabled(isAuth);
            proxyPasswordField.setEnabled(isAuth);
        }

    }

    private static Settings ensureSettings(Settings dlg, Component parent) {
        if (dlg != null) return dlg;

        try {
            return new Settings();
        } catch (Throwable ex) {
            LOG.error(CommonUtils.getErrorMessage(ex), ex);
            JOptionPane.showMessageDialog(parent, CommonUtils.getErrorMessage(ex), "Error", JOptionPane.ERROR_MESSAGE);
        }
        return null;
    }

    public static Session openNotesSession(Component parent, Settings settings, String password, boolean showSuccess) {
        Session session = null;
        try {
            session = LotusHelper.createSession(password, settings, true);
            if (showSuccess) {
                JOptionPane.showMessageDialog(parent, "Successfully connected to your IBM Notes.", "Verifying", JOptionPane.INFORMATION_MESSAGE, null);
            }
            return session;
        } catch (Throwable ex) {
            // The error text must contain "41728" past its first character; in that case the
            // dialog is acknowledged and the process exits with status 0 instead of returning
            // null.
            if (ex instanceof NotesException && CommonUtils.getErrorMessage(ex).indexOf("41728") > 0) {
                JOptionPane.showMessageDialog(parent, "Can't open IBM Notes session, please click OK and restart this application.", "Warning", JOptionPane.WARNING_MESSAGE, null);
                System.exit(0);
            }
            // session is still null whenever createSession threw, so this branch runs only if the
            // success dialog itself failed.
            if (session != null) {
                try {
                    LOG.debug("Common Username: " + session.getCommonUserName());
                } catch (NotesException ignore) {
                }
            }
            String message = CommonUtils.getErrorMessage(ex);
            // A Notes error containing this text is shown to the user as a wrong password.
            if (message.contains("CS_WRITE_DISABLE_IMPLICIT_SCHEDULING")) {
                message = "IBM Notes ID password you entered is incorrect.";
            }
            JOptionPane.showMessageDialog(parent, message, "Verifying", JOptionPane.ERROR_MESSAGE, null);
            return null;
        }
    }

    private void showNotesOptions() {
        markAsReadAlwaysCheck.setVisible(false);
        notesOptionsPanel.setVisible(true);
    }

    private void updateAuthFields() {
        mailLocalRadio.setEnabled(true);
        mailServerRadio.setEnabled(true);
        lotusServerField.setEnabled(mailServerRadio.isSelected());
        lotusDbPathField.setEnabled(true);
        allFoldersCheck.setEnabled(true);
        buttonBrowse.setEnabled(!allFoldersCheck.isSelected());
    }

    private void loadSettings(Settings dlg) {
        if (!dlg.getLotusUserAbbr().isEmpty()) {
            lotusUserLabel.setText(dlg.getLotusUserAbbr());
        }

        // A serial key and license key are kept only as a pair: if either is empty, both are
        // cleared.
        if (dlg.getSerialKey().length() <= 0) {
            dlg.setLicKey("");
        }
        if (dlg.getLicKey().length() <= 0) {
            dlg.setSerialKey("");
        }

        showActivationStatus(dlg, activationDescriptionLabel);
        // The code shown is an MD5 hex of the canonical Notes user name, or empty when no name is
        // known.
        activationCodeField.setText(getPasswordHash(dlg));

        activationKeyField.setText(dlg.getSerialKey().trim());
        validateActivationKey();

        activationCheck.setSelected(dlg.isNotifyAboutExpiring());
        activationDaysSpinner.setValue(dlg.getNotifyAboutExpiringDays());
        refreshExpiry();
    }

    static String getPasswordHash(Settings dlg) {
        try {
            if (CommonUtils.isNullOrEmpty(dlg.getLotusUserCanon())) {
                return "";
            }
            return ActivationManager.md5Hex(dlg.getLotusUserCanon(), true);
        } catch (NoSuchAlgorithmException e) {
            LOG.error(CommonUtils.getErrorMessage(e), e);
            return "";
        }
    }

    static void showActivationStatus(Settings s, JLabel activationDescriptionLabel) {
        String value;

        if (s.isLicenseMissing()) {
            // checkLicense returning true here means the trial has run out.
            if (s.checkLicense()) {
                value = "Trial period expired...";
            } else {
                value = "Trial period will expire in " + TrialPeriod.remainingDays(s) + " days.";
            }
        } else {
            Date lastDate = s.getLicenseDate();
            Date today = CommonUtils.getTodayMidnight();
            // A missing date or one at or beyond maxDate is treated as an unlimited activation.
            if (lastDate == null || lastDate.getTime() >= Settings.maxDate.getTime()) {
                value = "Software is already activated.";
            } else if (lastDate.getTime() < today.getTime()) {
                value = "Product key expired on " + CommonUtils.formatDateShort(lastDate) + ".";
            } else {
                value = "Software is activated until " + CommonUtils.formatDateShort(lastDate) + ".";
            }
        }
        activationDescriptionLabel.setText(value);
    }

    private void validateActivationKey() {
        try {
            // Any exception while checking the serial leaves the button in its previous state.
            activateButton.setEnabled(ActivationManager.isValidSerial(activationKeyField.getText().trim()));
        } catch (Exception e) {
            // ignore
        }
    }

    private void refreshExpiry() {
        final JCheckBox check = activationCheck;
        boolean enabled = check.isSelected();
        ContactsOptionsPanel.setEnabledRecursively(expiryNotifyPanel, enabled, check, panelList);
        applyKey();
    }

    // The expiry notification panel is shown only for licenses with a limited term
    private void applyKey() {
        Date lic = settings.getLicenseDate();
        // Bounds are exclusive: minDate or maxDate themselves count as no fixed term.
        boolean needPanel = lic != null &&
           lic.getTime() > Settings.minDate.getTime() &&
           lic.getTime() < Settings.maxDate.getTime();

        if (expiryNotifyPanel.isVisible() == needPanel) {
            return;
        }
        expiryNotifyPanel.setVisible(needPanel);
    }

    public static Credential authorizeGoogle(final Window owner, final Settings settings, final SettingsSnapshot snapshot, boolean doWeb) throws AuthException, IOException {
        return OAuthFlow.authorize(settings, doWeb, true, new OAuthCallbacks.Verifier() {
            @Override
            public final boolean verify(String oldName, String newName) {
                try {
                    // Toggling always-on-top brings the owner window to the front after the
                    // browser sign-in.
                    owner.setAlwaysOnTop(true);
                    owner.setAlwaysOnTop(false);
                } catch (Throwable ignore) { /* empty */ }

                // When an account was already set, a different browser account is rejected; with
                // no previous account any name is accepted.
                if (!CommonUtils.isNullOrEmpty(oldName) && !oldName.equalsIgnoreCase(newName)) {
                    JOptionPane.showMessageDialog(owner, String.format("You are trying to synchronize Google account %s,\n" +
                       "but the account accepted in the browser is %s.\n" +
                       "Please try again: log out from the current browser account,\n" +
                       "log in with account %s and allow Awesync.Mail to synchronize.", oldName, newName, oldName), "Warning", JOptionPane.WARNING_MESSAGE);
                    return false;
                }

                if (snapshot != null) {
                    snapshot.account = newName;
                }

                return true;
            }
        });
    }

    public static void updateGoogleFolders(SyncWorker worker, Settings s, JComboBox folderCombo, boolean permitSync) throws Exception {
        // Folder list is read before syncFolders so the combo can be filled from both old and new
        // lists.
        String[] arr = s.getFolders();
        String[] folders = worker.listFolders();

        MailHeaders.syncFolders( worker, s, folders, permitSync );

        if (folderCombo != null) {
            fillFolderCombo(s.getFolders(), arr, folderCombo);
        }
        LOG.debug("SettingsForm.updateSettingsGoogleFolders. prevFolders: " + CommonUtils.join(arr, ", ")
           + " newFolders: " + CommonUtils.join(folders, ", "));
    }
}
