/*
 * Builds and runs a modal settings dialog in which a tree on the left picks one of sixteen pages
 * kept in a tab pane whose tab strip is hidden. The pages edit one Settings object: schedule,
 * proxy, IBM Notes login, Google OAuth account, updates, license activation, mail, calendar and
 * contacts. The constructor lays out every control, builds the page tree, creates the dialog's
 * Settings, copies its values into the controls, hands the calendar and contacts pages to their
 * own option panels and then wires the listeners. The Verify buttons open an IBM Notes session, or
 * run a Google authorization on a validated copy of the settings, and record the verified password
 * or the accepted account so that later checks can compare against them. On OK, isSettingsValid
 * writes the controls back into the dialog's Settings and stops at the first missing or unverified
 * value; only then are startup registration and saving done, while Cancel, Escape and the close
 * box dispose without saving.
 */
package Forms;

import Syncronization.Settings.Settings;
import Utils.CommonUtils;
import Contacts.ContactUtil;
import Forms.base.OwnedDialog;
import Forms.Utils.AuthenticationAction;
import Forms.Utils.CalendarOptionsPanel;
import Forms.Utils.ContactsOptionsPanel;
import java.awt.Component;
import java.awt.Desktop;
import java.awt.Image;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;
import Syncronization.MailHeaders;
import Syncronization.Sync.SyncWorker;
import Utils.LotusHelper;
import Utils.activation.ActivationManager;
import Utils.activation.TrialPeriod;
import Utils.errors.SyncException;
import Utils.google.oauth.AuthException;
import Utils.verification.Verifier;
import Utils.google.oauth.OAuthFlow;
import com.google.api.client.auth.oauth2.Credential;
import java.awt.Graphics;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.util.Date;
import javax.swing.plaf.basic.BasicTabbedPaneUI;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import lotus.domino.NotesException;
import lotus.domino.Session;
import Syncronization.FilePushTask;
import Syncronization.FolderList;
import Syncronization.GoogleSyncThread;
import Syncronization.Synchronizer;
import Utils.UpdateChecker;
import Utils.StartupRegistration;
import Forms.Utils.TreeUtils;
import Forms.base.FolderSelectionDialog;
import Forms.base.NewFolderDialog;
import Forms.base.OAuthHelpDialog;
import Forms.base.OwnedWindowSetter;
import java.awt.Cursor;
import java.awt.Toolkit;
import java.net.URL;
import java.text.DateFormat;
import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.text.JTextComponent;
import lotus.domino.Database;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagLayout;
import java.awt.Insets;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextPane;
import javax.swing.UIManager;
import javax.swing.border.Border;

import org.apache.log4j.PropertyConfigurator;
import org.apache.log4j.Logger;

/**
 * Settings dialog window.
 * 
 */
public class SettingsDialog extends OwnedDialog {
  /**
   * Content pane. The top row pairs the page tree with the framed tab pane, and the bottom row
   * holds the About, OK and Cancel buttons.
   */
  private JPanel mainPanel;
  private JButton okButton;
  private JButton cancelButton;
  /**
   * Tree of settings pages, not of mail folders. Each node's user object is an OptionNode, and its
   * tabIndex names the tab page shown when that node is selected.
   */
  private JTree folderTree;
  private JCheckBox contactsSyncCheck;
  private JRadioButton contactsOneWayRadio;
  private JRadioButton contactsLatestWinsRadio;
  private JRadioButton contactsGoogleWinsRadio;
  private JRadioButton contactsNotesWinsRadio;
  private JPanel contactsConflictPanel;
  /**
   * Holds one page per tab, added in the order that every OptionNode index relies on. Its tab
   * strip is hidden, so the tree selection is the only way to move between pages.
   */
  public JTabbedPane tabs;
  private JLabel contactsModeLabel;
  private JCheckBox contactsRemovedCheck;
  public JCheckBox skipEmptyContactsCheck;
  public JRadioButton contactsReplaceFromNotesRadio;
  public JRadioButton contactsReplaceFromGoogleRadio;
  public JRadioButton contactsMergeRadio;
  public JCheckBox moveToMyContactsCheck;
  public JCheckBox syncAllContactsCheck;
  public JCheckBox syncUncategorizedCheck;
  public JCheckBox syncUnknownCategoriesCheck;
  public JButton retrieveCategoriesButton;
  public JRadioButton addressBookMainRadio;
  public JRadioButton addressBookDefaultRadio;
  public JRadioButton addressBookManualRadio;
  public JRadioButton addressBookServerRadio;
  public JRadioButton addressBookLocalRadio;
  public JTextField hostField;
  public JTextField addressBookDatabaseField;
  public JRadioButton syncAsCategoriesRadio;
  public JRadioButton syncAsGroupsRadio;
  public JRadioButton syncAsBothRadio;
  private JRadioButton contactsNotesToGoogleRadio;
  private JRadioButton contactsGoogleToNotesRadio;
  private JRadioButton contactsAlwaysOverwriteRadio;
  private JRadioButton contactsNewerOverwriteRadio;
  private JPanel contactsDirectionPanel;
  private JPanel contactsOverwritePanel;
  public JPanel contactsPanel;
  private JRadioButton contactsTwoWayRadio;
  public JPanel addressBookPathPanel;
  public JPanel categoriesTab;
  public JPanel categoryListPanel;
  public JPanel categoryChecksPanel;
  private JCheckBox contactsRestoreCheck;
  public JPanel firstRunPanel;
  private JCheckBox autoSyncCheck;
  /**
   * Created with the default JSpinner number model, which has no lower or upper bound, so zero or
   * negative intervals can be entered and are stored as typed.
   */
  private JSpinner autoSyncMinutesSpinner;
  private JCheckBox autorunCheck;
  public JPasswordField passwordField;
  private JButton verifyUsernameButton;
  private JRadioButton mailLocalRadio;
  private JRadioButton mailServerRadio;
  private JTextField lotusServerField;
  private JCheckBox allFoldersCheck;
  private JButton selectFoldersButton;
  /**
   * Day count of older mail to synchronize. It is disabled in trial mode, and raising it above the
   * stored value makes isSettingsValid set the reset flag.
   */
  private JSpinner syncDaysSpinner;
  private JCheckBox encryptedSyncCheck;
  private JCheckBox markReadCheck;
  private JTextField lotusDbPathField;
  private JPanel proxySettingsPanel;
  private JCheckBox useProxyCheckbox;
  public JComboBox folderCombo;
  private JButton refreshFoldersButton;
  private JButton createFolderButton;
  private JCheckBox addToInboxCheck;
  private JPanel notesOptionsPanel;
  private JCheckBox notesUnreadMarksCheck;
  private JLabel unreadForLabel;
  private JSpinner unreadDaysSpinner;
  private JLabel googleUnreadDaysLabel;
  private JCheckBox notesDeletionsCheck;
  private JButton googleVerifyButton;
  private JTextField googleEmailField;
  private JButton checkUpdateNowButton;
  private JLabel lastCheckedLabel;
  private JCheckBox checkUpdateStartupCheck;
  private JCheckBox checkUpdateDailyCheck;
    // License settings
  public JLabel activationDescriptionLabel;
  public JTextField activationKeyField;
  private JButton activateButton;
  private JButton buyNowButton;
  private JPanel expiryNotifyPanel;
  private JCheckBox expiryNotifyCheck;
  private JSpinner activationDaysSpinner;
  private JTextField activationCodeField;
  private JButton aboutButton;
  private JCheckBox proxyAuthCheck;
  private JTextField proxyUserField;
  private JPasswordField proxyPasswordField;
  private JTextField proxyServerField;
  private JTextField proxyPortField;
  private JCheckBox checkHttps;
  private JCheckBox useSystemProxyCheck;
  private JCheckBox mailEnabledCheck;
  private JLabel passwordHintLabel;
  private JCheckBox minimizeOnStartCheck;
  private JCheckBox useDefaultOAuthCheck;
  private JButton oauthHelpButton;
  private JLabel clientIdLabel;
  private JTextField clientIdField;
  private JLabel clientSecretLabel;
  private JTextField clientSecretField;
  private JCheckBox googleDeletionsCheck;
  private JCheckBox googleUnreadMarksCheck;
  private JCheckBox calendarSyncCheck;
  private JRadioButton calendarOneWayRadio;
  private JRadioButton calendarTwoWayRadio;
  private JPanel calendarDirectionPanel;
  private JRadioButton calendarNotesToGoogleRadio;
  private JRadioButton calendarGoogleToNotesRadio;
  private JPanel calendarOverwritePanel;
  private JRadioButton calendarAlwaysOverwriteRadio;
  private JRadioButton calendarNewerOverwriteRadio;
  private JCheckBox restoreEventsCheck;
  private JPanel calendarConflictPanel;
  private JRadioButton calendarLatestWinsRadio;
  private JRadioButton calendarNotesWinsRadio;
  private JRadioButton calendarGoogleWinsRadio;
  private JLabel calendarModeLabel;
  private JCheckBox calendarRemovedCheck;
  public JTextField calendarSyncFromField;
  public JTextField calendarSyncToField;
  public JTextField calendarServerField;
  public JTextField calendarDatabasePathField;
  public JCheckBox storeCalendarNameCheck;
  public JRadioButton calendarLocalRadio;
  public JRadioButton calendarServerRadio;
  public JCheckBox excludeICalendarFeedCheck;
  public JRadioButton calendarDefaultDbRadio;
  public JRadioButton calendarManualRadio;
  public JPanel calendarPathPanel;
  public JButton retrieveCalendarsButton;
  public JList calendarList;
  public JComboBox defaultCalendarCombo;
  public JComboBox moveToCalendarCombo;
  public JPanel calendarTab;
  private JLabel trialLabel;
    /**
     * The IBM Notes and Google mail page nodes. applyTreeSelection detaches them from mailNode or
     * attaches them again, so this list keeps them alive while they are out of the tree.
     */
    private ArrayList<DefaultMutableTreeNode> mailNodes;
    /**
     * Calendar page nodes for tabs 10 to 12. They are children of calendarNode and are handed to
     * CalendarOptionsPanel together with it.
     */
    private ArrayList<DefaultMutableTreeNode> calendarNodes;
    /**
     * Contacts page nodes for tabs 14 and 15. They are children of contactsNode and are handed to
     * ContactsOptionsPanel.
     */
    private ArrayList<DefaultMutableTreeNode> contactsNodes;
    /**
     * The dialog's own working Settings. The constructor loads the controls from it, and OK
     * validates into it and saves it; Google verification and folder creation work on copies of it
     * instead.
     */
    private Settings settings;
    /**
     * Parent of the mail page nodes, built by buildSettingsTree. It stays in the tree while its
     * children are added and removed.
     */
    private DefaultMutableTreeNode mailNode;
    private DefaultMutableTreeNode calendarNode;
    private DefaultMutableTreeNode contactsNode;
    /**
     * List panel items
     */
    public ArrayList<JPanel> panelList;
    /**
     * Remembers the Google account seen at load time or accepted by the last browser
     * authorization. OK refuses to save while the email field names a different account.
     */
    private SettingsSnapshot accountVerifier;
    /**
     * The Notes password that last opened a session, or the stored one after loading. OK requires
     * the password field to equal it exactly, and a failed verify clears it.
     */
    private String verifiedPassword;
    /**
     * IBM Notes build number. It stays 0 until the stored value is loaded or a password verify
     * reads the installed build, and refreshNotesState uses it to choose which read-mark option is
     * visible.
     */
    private int lotusBuildVersion;
    /**
     * Created after the mail fields are loaded. isSettingsValid calls its saveSettings for every
     * validation, whether it passes or not.
     */
    private CalendarOptionsPanel calendarOptions;
    private ContactsOptionsPanel contactsOptions;
    /**
     * Static, so every instance of this dialog shares one Google validation. toggleValidation
     * starts a validation when this is null and cancels the running one otherwise.
     */
    private static AuthenticationAction validationAction;
    /**
     * Cache filled by the first successful loadIconImages call. It stays null after a failed load,
     * so the next call reads the images again.
     */
    private static ArrayList<Image> iconImages = null;
    /**
     * Log4j logger named "mainlogger"; configureLogging sets up log4j from a properties file.
     */
    private static Logger LOGGER = Logger.getLogger("mainlogger");

    /**
     * Configures log4j from log4j.properties in the process working directory (the user.dir
     * property), not from the classpath, so the logging setup depends on the directory the program
     * is started from.
     */
    public static void configureLogging() {
        File log4jProperties = new File(System.getProperty("user.dir"), "log4j.properties");
        PropertyConfigurator.configure(log4jProperties.getAbsolutePath());
    }

    /**
     * Builds the layout, fills every control from a freshly created Settings and wires the
     * listeners. Errors in the main loading steps are logged and shown in a message box instead of
     * stopping construction, so the dialog can open partly filled.
     */
    public SettingsDialog(Window owner) {
        super(owner, "Settings");
        // Must run first. Every control field stays null until this creates it, and the tree
        // building and loading below use those fields.
        $$$setupUI$$$();
        mailNodes = new ArrayList<>();
        calendarNodes = new ArrayList<>();
        contactsNodes = new ArrayList<>();
        this.settings = null;
        mailNode = null;
        calendarNode = null;
        contactsNode = null;
        // Created before buildSettingsTree, because each OptionNode adds the header panel it
        // retitles to this list.
        panelList = new ArrayList<>();
        verifiedPassword = "";
        // Stays 0 only if loading the stored build number below fails, and 0 keeps the older mail
        // option visible.
        lotusBuildVersion = 0;

        // An exception escaping this block skips the rest of it, including the listeners
        // registered inside it, and is then logged and shown. The listeners attached after the
        // block are added either way.
        try
        {
	        // Supplies seven sizes, from 16 to 128 pixels, so the platform can choose one for the
	        // title bar and the task switcher. The images are read once and shared by all dialogs.
	        setIconImages(loadIconImages());
	        // Builds the page tree, sets mailNode, calendarNode, contactsNode and their node
	        // lists, and retitles the page headers. The option panels created below take these
	        // nodes, so this call must come before them.
	        buildSettingsTree();

	        ((AbstractDocument)calendarSyncFromField.getDocument()).setDocumentFilter(new DigitsOnlyFilter());
	        ((AbstractDocument)calendarSyncToField.getDocument()).setDocumentFilter(new DigitsOnlyFilter());

	        // The dialog builds its own Settings rather than taking one from the caller. If this
	        // constructor throws, nothing else in the outer block runs.
	        this.settings = new Settings();
	        // A failure while copying values into the controls ends only this inner block. The
	        // option panels, proxy fields and listeners below are still set up.
	        try
	        {
	            // Replaces the plain title passed to the super constructor.
	            setTitle("NoteBridge.Mail Settings");
	            // Taken now, before the user can edit the email field, so the snapshot holds the
	            // stored Google account that OK compares against.
	            this.accountVerifier = new SettingsSnapshot(this, this.settings);
	            // The box is checked when auto sync is stored as on or is forced. In the forced
	            // case, saving from this dialog therefore writes it as on.
	            this.autoSyncCheck.setSelected(this.settings.isAutoSync() || this.settings.isAutoSyncForced());
	            this.autoSyncMinutesSpinner.setValue(this.settings.getAutoSyncInterval());
	            // Runs after the box and spinner are loaded, so the minutes spinner is enabled
	            // only when the stored value is on.
	            updateScheduleControls();
	            this.autorunCheck.setSelected(this.settings.isAutoStart());
	            this.minimizeOnStartCheck.setSelected(this.settings.isMinimizeOnStart());
	            this.checkUpdateStartupCheck.setSelected(this.settings.isCheckForUpdateWhenStarted());
	            this.checkUpdateDailyCheck.setSelected(this.settings.isCheckForUpdateDaily());
	            // A last update check at or before Settings.minDate is shown as "never"; the date
	            // itself uses the medium style of the default locale.
	            this.lastCheckedLabel.setText(this.settings.getCheckForUpdateLast().getTime() <= Settings.minDate.getTime() ? "never"
	                    : SimpleDateFormat.getDateInstance(DateFormat.MEDIUM).format(this.settings.getCheckForUpdateLast()));
	            this.useDefaultOAuthCheck.setSelected(this.settings.isDefaultOAuth());
	            // Runs after the default-OAuth box is loaded, so the client ID and secret fields
	            // start enabled or disabled to match it.
	            updateOAuthFields();
	            this.clientIdField.setText(this.settings.getStoredGoogleClientId());
	            this.clientSecretField.setText(this.settings.getStoredGoogleClientSecret());
	            this.googleEmailField.setText(this.settings.getImapUser());
	            // No previous list is passed, so no selection is remapped, and the stored entry is
	            // selected on the next line. If that entry is not among the items, JComboBox
	            // ignores it and the first item added stays selected.
	            fillFolderCombo(this.settings.getFolders(), null, this.folderCombo);
	            this.folderCombo.setSelectedItem(this.settings.getSelectedFolderEntry());
	            this.passwordField.setText(this.settings.getLotusPassword());
	            // Treating the stored password as already verified lets OK pass without a new
	            // verify, as long as the password field is left unchanged.
	            this.verifiedPassword = this.settings.getLotusPassword();
	            this.lotusServerField.setText(this.settings.getLotusServer());
	            this.lotusDbPathField.setText(this.settings.getLotusFilePath());
	            // Both radios are set from the one flag, so exactly one of the grouped pair ends
	            // up selected.
	            this.mailLocalRadio.setSelected(this.settings.isLotusLocalDb());
	            this.mailServerRadio.setSelected(!this.settings.isLotusLocalDb());
	            this.allFoldersCheck.setSelected(this.settings.isSyncFoldersAll());
	            // Working copy of the chosen mail folders. isSettingsValid compares it with the
	            // stored list and writes it back on OK.
	            this.settings.folderList = this.settings.getSyncFoldersList();
	            // Enables Select Folders only when the All Folders box just loaded is unchecked.
	            updateBrowseButton();
	            this.syncDaysSpinner.setValue(this.settings.getSyncOldEmailsDays());
	            // In trial mode the stored day count is shown but cannot be changed, and the trial
	            // label set next explains why.
	            if (this.settings.isLicenseMissing()) {
	                this.syncDaysSpinner.setEnabled(false);
	            }
	            this.trialLabel.setText(!this.settings.isLicenseMissing() ? "" : " (Cannot be changed in trial mode)");
	            this.addToInboxCheck.setSelected(this.settings.isPutMessageToInbox());
	            this.encryptedSyncCheck.setSelected(this.settings.isSyncLotusEncryptedMails());
	            this.markReadCheck.setSelected(this.settings.isMarkAsReadAlways());
	            this.notesUnreadMarksCheck.setSelected(this.settings.isSyncReadMarkToLotus());
	            this.googleUnreadMarksCheck.setSelected(this.settings.isSyncReadMark());
	            this.unreadDaysSpinner.setValue(this.settings.getSyncReadMarkDays());
	            // Runs after both the unread-marks check and the day count are loaded so the enabled
	            // state matches the stored settings.
	            updateUnreadDaysControls();
	            this.googleDeletionsCheck.setSelected(this.settings.isDeleteGoogleEmails());
	            this.notesDeletionsCheck.setSelected(this.settings.isDeleteLotusEmails());
	            // Runs after the location radios are loaded, so the server field is enabled only
	            // for a server database.
	            updateMailDatabaseFields();
	            this.lotusBuildVersion = this.settings.getLotusBuildVersion();
	            // Uses the build number just loaded to show either the IBM Notes unread-marks
	            // option or "Mark synchronized email as read".
	            refreshNotesState();
	            this.mailEnabledCheck.setSelected(this.settings.isMailSyncEnabled());
	            // Fills the activation page. The activation key document listener is attached
	            // further down, so loadSettings validates the key itself here.
	            loadSettings(this.settings);
	            // Runs last in this block because it depends on the mail sync option set just
	            // above.
	            applyTreeSelection();
	        }
	        catch (Exception e)
	        {
	              LOGGER.error(CommonUtils.getErrorMessage(e), e);
	              JOptionPane.showMessageDialog(this, CommonUtils.getErrorMessage(e), "Error", JOptionPane.ERROR_MESSAGE);
	        }
	        try
	        {
	            // Receives the shared Settings, the calendar tree nodes and every calendar mode
	            // control, and isSettingsValid later calls its saveSettings. It has its own try so
	            // that a failure here does not stop the contacts page or the proxy loading.
	            this.calendarOptions = new CalendarOptionsPanel(this.settings, this, folderTree, calendarNode, calendarNodes, 
	            		this.calendarSyncCheck, this.calendarOneWayRadio, this.calendarTwoWayRadio, this.calendarDirectionPanel, 
	            		this.calendarNotesToGoogleRadio, this.calendarGoogleToNotesRadio, this.calendarOverwritePanel, 
	            		this.calendarAlwaysOverwriteRadio, this.calendarNewerOverwriteRadio, this.restoreEventsCheck, 
	            		this.calendarConflictPanel, this.calendarLatestWinsRadio, this.calendarNotesWinsRadio, this.calendarGoogleWinsRadio, 
	            		this.calendarModeLabel, this.calendarRemovedCheck);
	        }
	        catch (Exception e)
	        {
	              LOGGER.error(CommonUtils.getErrorMessage(e), e);
	              JOptionPane.showMessageDialog(this, CommonUtils.getErrorMessage(e), "Error", JOptionPane.ERROR_MESSAGE);
	        }
	        try
	        {
	            // Same arrangement for the contacts page, with the contacts nodes and controls.
	            // The separate try lets either option panel fail alone.
	            this.contactsOptions = new ContactsOptionsPanel(this.settings, this, folderTree, contactsNode, contactsNodes, 
	            		this.contactsSyncCheck, this.contactsOneWayRadio, this.contactsTwoWayRadio, this.contactsDirectionPanel, 
	            		this.contactsNotesToGoogleRadio, this.contactsGoogleToNotesRadio, this.contactsOverwritePanel, 
	            		this.contactsAlwaysOverwriteRadio, this.contactsNewerOverwriteRadio, this.contactsRestoreCheck, 
	            		this.contactsConflictPanel, this.contactsLatestWinsRadio, this.contactsNotesWinsRadio, this.contactsGoogleWinsRadio, 
	            		this.contactsModeLabel, this.contactsRemovedCheck);
	        }
	        catch (Exception e)
	        {
	             LOGGER.error(CommonUtils.getErrorMessage(e), e);
	             JOptionPane.showMessageDialog(this, CommonUtils.getErrorMessage(e), "Error", JOptionPane.ERROR_MESSAGE);
	        }
	        
	        // This first updateProxyControls runs with only the use-proxy box loaded. The second
	        // call below repeats it once the system-proxy and authentication boxes hold their
	        // stored values.
	        this.useProxyCheckbox.setSelected(this.settings.isUseProxy());
	        updateProxyControls();
	        // The operating-system proxy option is offered only on Windows. On other systems it is
	        // unchecked and hidden, so applyProxyFields stores false for it.
	        if (ContactUtil.currentOperatingSystem() == Settings.CurrentOS.System.WINDOWS) {
	            this.useSystemProxyCheck.setSelected(this.settings.isUseIE());
	        } else {
	            this.useSystemProxyCheck.setSelected(false);
	            this.useSystemProxyCheck.setVisible(false);
	        }
	        // Checked when the stored protocol is "https" in any letter case. applyProxyFields
	        // writes back lowercase "https" or "http".
	        this.checkHttps.setSelected(this.settings.getProxyServiceProtocol().equalsIgnoreCase("https"));
	        this.proxyServerField.setText(this.settings.getProxyServer());
	        // The port is stored as an int and shown as text. applyProxyFields passes the trimmed
	        // text back, and this field has no digit filter.
	        this.proxyPortField.setText(Integer.toString(this.settings.getProxyPort()));
	        this.proxyAuthCheck.setSelected(this.settings.isUseProxyAuth());
	        this.proxyUserField.setText(this.settings.getProxyUsername());
	          try
	          {
	              // Reading the stored proxy password can fail. The failure is logged as a
	              // warning, and the field keeps its empty default.
	              this.proxyPasswordField.setText(this.settings.getProxyPassword());
	          }
	          catch (Exception ex)
	          {
	                LOGGER.warn("Can't set password: " + CommonUtils.getErrorMessage(ex), ex);
	          }
	        // All proxy boxes now hold their stored values, so the server, port, user and password
	        // fields get their final enabled state.
	        updateProxyControls();
	        // Done before the selection listener is attached, so this does not switch tabs. With
	        // the root hidden, row 0 is the General node, whose page 0 is already the selected
	        // tab.
	        folderTree.setSelectionRow(0);
	        setContentPane(mainPanel);
	        // Modal, so setVisible blocks the caller until dispose runs from OK, Cancel, Escape or
	        // the close box.
	        setModal(true);
	        // Enter in a control that does not consume Enter presses OK, which validates and
	        // saves.
	        getRootPane().setDefaultButton(okButton);
	        // OK validates and saves through saveAndClose. On failure the dialog stays open, with
	        // focus on the control that failed.
	        okButton.addActionListener(new ActionListener()
	        {
	          public void actionPerformed(ActionEvent e)
	          {
	            SettingsDialog.saveAndClose(SettingsDialog.this);
	          }
	        });
	        // Cancel disposes without validating or saving the controls.
	        cancelButton.addActionListener(new ActionListener()
	        {
	          public void actionPerformed(ActionEvent e)
	          {
	            SettingsDialog.closeDialog(SettingsDialog.this);
	          }
	        });

	        // With DO_NOTHING_ON_CLOSE, closing the window goes only through the
	        // windowClosing handler below, which routes to closeDialog.
	        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
	        addWindowListener(new WindowAdapter()
	        {
	          public void windowClosing(WindowEvent e)
	          {
	            SettingsDialog.closeDialog(SettingsDialog.this);
	          }
	        });

	        // Escape cancels from any focused control inside the main panel.
	        mainPanel.registerKeyboardAction(new ActionListener()
	        {
	          public void actionPerformed(ActionEvent e)
	          {
	            SettingsDialog.closeDialog(SettingsDialog.this);
	          }
	        }
	        , KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);

	        // Switches the visible page whenever the tree selection changes.
	        folderTree.addTreeSelectionListener(new TreeSelectionListener()
	        {
	          public void valueChanged(TreeSelectionEvent treeSelectionEvent)
	          {
	              TreePath currentSelection;
	              // A null lead path means the selection was cleared, and the current page then
	              // stays.
	              if ((currentSelection = treeSelectionEvent.getNewLeadSelectionPath()) != null)
	              {
	            	// Every node's user object must be an OptionNode. Any other object here throws
	            	// ClassCastException.
	            	DefaultMutableTreeNode currentNode = (DefaultMutableTreeNode)currentSelection.getPathComponent(currentSelection.getPathCount() - 1);
	                SettingsDialog.OptionNode tabSection = (SettingsDialog.OptionNode)currentNode.getUserObject();
	                // tabIndex is the page's position in the tab pane. For example, the Updates
	                // node carries 4 and shows the fifth page.
	                SettingsDialog.this.tabs.setSelectedIndex(tabSection.tabIndex);
	              }
	            }
	        });
	        // Keeps the minutes spinner enabled only while auto sync is checked.
	        autoSyncCheck.addActionListener(new ActionListener()
	        {
	          public void actionPerformed(ActionEvent e)
	          {
	            SettingsDialog.this.updateScheduleControls();
	          }
	        });
	        // Enables or disables the whole proxy panel together with the use-proxy box.
	        useProxyCheckbox.addActionListener(new ActionListener()
	        {
	          public void actionPerformed(ActionEvent e)
	          {
	            SettingsDialog.this.updateProxyControls();
	          }
	        });
	        // Checks for an update with the proxy values as currently entered, not the stored
	        // ones.
	        checkUpdateNowButton.addActionListener(new ActionListener()
	        {
	          public void actionPerformed(ActionEvent e)
	          {
	        	SettingsDialog.checkForUpdateNow(SettingsDialog.this, e, SettingsDialog.this.settings);
	          }
	        });
	        // Verify runs the Google validation and confirms success in a message. Pressing it
	        // again while a validation runs cancels that validation.
	        googleVerifyButton.addActionListener(new ActionListener()
	        {
	          public void actionPerformed(ActionEvent e)
	          {
	            SettingsDialog.verifyGoogleWithMessage(SettingsDialog.this);
	          }
	        });
	        // Passes the typed password and the clicked button; the button gets focus back if the
	        // session cannot be opened.
	        verifyUsernameButton.addActionListener(new ActionListener()
	        {
	          public void actionPerformed(ActionEvent e)
	          {
	            SettingsDialog.verifyNotesPassword(SettingsDialog.this, new String(SettingsDialog.this.passwordField.getPassword()), (Component)e.getSource());
	          }
	        });

	        // A ChangeListener fires on every model change of the radio, including pressed, armed
	        // and rollover. This update only sets enabled states, so the repeated calls are
	        // harmless.
	        mailLocalRadio.addChangeListener(new ChangeListener()
	        {
	          public void stateChanged(ChangeEvent e)
	          {
	        	SettingsDialog.this.updateMailDatabaseFields();
	          }
	        });
	        mailServerRadio.addChangeListener(new ChangeListener()
	        {
	          public void stateChanged(ChangeEvent e)
	          {
	            SettingsDialog.this.updateMailDatabaseFields();
	          }
	        });
	        // Checking All Folders makes the folder selection button unavailable.
	        allFoldersCheck.addActionListener(new ActionListener()
	        {
	          public void actionPerformed(ActionEvent e)
	          {
	            SettingsDialog.this.updateBrowseButton();
	          }
	        });
	        // Opens the IBM Notes folder list for choosing which folders to sync.
	        selectFoldersButton.addActionListener(new ActionListener()
	        {
	          public void actionPerformed(ActionEvent e)
	          {
	            SettingsDialog.showFolders(SettingsDialog.this, e);
	          }
	        });
	        markReadCheck.addActionListener(new ActionListener()
	        {
	          public void actionPerformed(ActionEvent e)
	          {
	          }
	        });
	        // Refresh runs the same Google validation as Verify and reloads the folder combo, but
	        // shows no message on success.
	        refreshFoldersButton.addActionListener(new ActionListener()
	        {
	          public void actionPerformed(ActionEvent e)
	          {
	            SettingsDialog.verifyGoogleQuietly(SettingsDialog.this);
	          }
	        });
	        // Creates a Google folder after validating a copy of the settings and signing in.
	        createFolderButton.addActionListener(new ActionListener()
	        {
	          public void actionPerformed(ActionEvent e)
	          {
	            SettingsDialog.createGoogleFolder(SettingsDialog.this, SettingsDialog.this.settings);
	          }
	        });
	        // Shows the unread-days controls only while unread marks are synchronized to Google.
	        googleUnreadMarksCheck.addActionListener(new ActionListener()
	        {
	          public void actionPerformed(ActionEvent e)
	          {
	            SettingsDialog.this.updateUnreadDaysControls();
	          }
	        });
	        // Calls noAction, so toggling this box changes only its own state until the settings
	        // are saved.
	        notesDeletionsCheck.addActionListener(new ActionListener()
	        {
	          public void actionPerformed(ActionEvent e)
	          {
	            SettingsDialog.noAction(SettingsDialog.this);
	          }
	        });
	        activateButton.addActionListener(new ActionListener()
	        {
	          public void actionPerformed(ActionEvent e)
	          {
	        	// Copies the entered proxy fields into the dialog's settings first.
	        	// applyProxyFields returns true on every path shown, so activation then goes
	        	// ahead.
	        	if (!applyProxyFields(SettingsDialog.this.settings)) return;
	                // activateLicense reports each failure in its own message box and returns
	                // false, so on failure nothing below runs.
	                if (activateLicense(SettingsDialog.this.settings, SettingsDialog.this, SettingsDialog.this.activationKeyField))
	                {
	                  // After a successful activation, the Activate button state, the status text
	                  // and the expiry box's visibility are refreshed from the new license.
	                  SettingsDialog.this.validateActivationKey();
	                  showActivationStatus(SettingsDialog.this.settings, SettingsDialog.this.activationDescriptionLabel);
	                  SettingsDialog.this.applyKey();
	                }
	          }
	        });
	        // Opens the order page in the browser, or shows its address when no browser can be
	        // started.
	        buyNowButton.addActionListener(new ActionListener()
	        {
	          public void actionPerformed(ActionEvent e)
	          {
	            SettingsDialog.openOrderPage();
	          }
	        }
	        );
	        // Enables the spinner and labels of the expiry box only while its check box is
	        // checked.
	        expiryNotifyCheck.addActionListener(new ActionListener()
	        {
	          public void actionPerformed(ActionEvent e)
	          {
	            SettingsDialog.this.refreshExpiry();
	          }
	        }
	        );
	        // Opens the About window, owned by this dialog.
	        aboutButton.addActionListener(new ActionListener()
	        {
	          public void actionPerformed(ActionEvent e)
	          {
	           SettingsDialog.openDialog(SettingsDialog.this, SettingsDialog.this.settings);
	          }
	        });
        }
        catch (Exception ex)
        {
              // Reached when anything in the block fails outside the inner catches, for example
              // when Settings cannot be created. The listeners below are still attached.
              LOGGER.error(CommonUtils.getErrorMessage(ex), ex);
              JOptionPane.showMessageDialog(this, "Error: " + CommonUtils.getErrorMessage(ex), "Error", JOptionPane.ERROR_MESSAGE);
        }
        // These listeners are attached outside the block above, so they work even when loading
        // failed.
        useSystemProxyCheck.addActionListener(new ActionListener()
        {
          public void actionPerformed(ActionEvent e)
          {
            SettingsDialog.this.updateProxyControls();
          }
        });
        // A ChangeListener also runs when the check box is set from code, not only on a click, so
        // the user and password fields stay in step after any change.
        proxyAuthCheck.addChangeListener(new ChangeListener()
        {
          public void stateChanged(ChangeEvent e)
          {
            SettingsDialog.this.updateProxyControls();
          }
        });
        // Adds or removes the mail pages in the tree as mail sync is toggled.
        mailEnabledCheck.addActionListener(new ActionListener()
        {
          public void actionPerformed(ActionEvent e)
          {
            SettingsDialog.this.applyTreeSelection();
          }
        });
        // Every insert, removal or attribute change in the key field re-checks the key, so
        // Activate stays enabled only while the trimmed text is a valid serial.
        activationKeyField.getDocument().addDocumentListener(new DocumentListener()
        {
          public void insertUpdate(DocumentEvent e)
          {
            SettingsDialog.this.validateActivationKey();
          }
          public void removeUpdate(DocumentEvent e)
          {
            SettingsDialog.this.validateActivationKey();
          }
          public void changedUpdate(DocumentEvent e)
          {
            SettingsDialog.this.validateActivationKey();
          }
        });
        // Opens the OAuth help dialog with no text or link of its own, owned by this dialog.
        oauthHelpButton.addActionListener(new ActionListener()
        {
          public void actionPerformed(ActionEvent e)
          {
            SettingsDialog.showHtmlDialog(null, null, SettingsDialog.this);
          }
        });
        // Switches the client ID and secret fields between enabled and disabled with the default
        // box.
        useDefaultOAuthCheck.addActionListener(new ActionListener()
        {
          public void actionPerformed(ActionEvent e)
          {
            SettingsDialog.this.updateOAuthFields();
          }
        });
    }

    /**
     * Opens the order page with the desktop browser. Any failure, including a platform without
     * desktop support where getDesktop throws, falls back to a message box that shows the address.
     */
    static void openOrderPage() {
        String ORDER_URL = "http://www.notebridge.example/order";
        try {
        	Desktop.getDesktop().browse(new URI(ORDER_URL));
        }
        catch (Exception ex1) {
            // Message type 1 is JOptionPane.INFORMATION_MESSAGE.
            JOptionPane.showMessageDialog(null, "Please open the following URL to buy a key: \n\n" + ORDER_URL, "Buy Now", 1);
        }
    }


  /**
   * Builds the whole component tree with the GridLayoutManager library. Each GridConstraints gives
   * row, column, row span, column span, anchor, fill, horizontal and vertical size policy, then
   * minimum, preferred and maximum size, where -1 or null means the default.
   */
  private void $$$setupUI$$$() {
    mainPanel = new JPanel();
    // Two rows by two columns with 10-pixel insets. The tree and the pages share row 0, and the
    // button bar spans row 1.
    mainPanel.setLayout(new GridLayoutManager(2, 2, new Insets(10, 10, 10, 10), 5, 0, false, false));
    mainPanel.setOpaque(true);
    final JPanel panel1 = new JPanel();
    panel1.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
    mainPanel.add(panel1, new GridConstraints(0, 0, 1, 1, 0, 3, 0, 3, null, null, null));
    final JPanel panel2 = new JPanel();
    panel2.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
    panel2.setOpaque(false);
    panel1.add(panel2, new GridConstraints(0, 0, 1, 1, 0, 3, 3, 3, null, null, null));
    final JScrollPane scrollPane1 = new JScrollPane();
    // The tree sits in a scroll pane that can both grow and shrink with the dialog in each
    // direction.
    panel2.add(scrollPane1, new GridConstraints(0, 0, 1, 1, 0, 3, 7, 7, null, null, null));
    folderTree = new JTree();
    folderTree.setFocusable(true);
    folderTree.putClientProperty("JTree.lineStyle", "");
    scrollPane1.setViewportView(folderTree);
    final JPanel panel3 = new JPanel();
    panel3.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
    mainPanel.add(panel3, new GridConstraints(0, 1, 1, 1, 0, 3, 3, 3, null, null, null));
    // Frames the page area with an etched border and no title.
    panel3.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), null, 0, 0, null, null));
    // Tabs are titled "0", "1", ... in add order. OptionNode relies on that order to locate each
    // page, so inserting or reordering tabs shifts every index used by callers.
    tabs = new JTabbedPane();
    panel3.add(tabs, new GridConstraints(0, 0, 1, 1, 0, 3, 3, 3, null, null, null));
    // An empty titled border, so the tab pane draws no border of its own inside the etched frame.
    tabs.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEmptyBorder(), null, 0, 0, null, null));

    // Page 0, General. Like every page, it starts with a header panel, then the page body, then a
    // Spacer that takes up spare height so the controls stay at the top.
    final JPanel panel4 = new JPanel();
    panel4.setLayout(new GridLayoutManager(3, 1, new Insets(5, 5, 5, 5), -1, -1, false, false));
    panel4.setEnabled(true);
    panel4.setName("tab0");
    // The tab title is only the index as text, because the strip that would show it is hidden.
    tabs.addTab("0", null, panel4, null);
    // Header layout used by every page: the page name with an icon on the left, a bold title on
    // the right and a separator underneath.
    final JPanel panel5 = new JPanel();
    panel5.setLayout(new BorderLayout(-1, 10));
    panel4.add(panel5, new GridConstraints(0, 0, 1, 1, 0, 3, 3, 0, null, null, null));
    // -16777216 is 0xFF000000, opaque black, used as the title colour of a border whose title is
    // empty.
    panel5.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0), "", 0, 0, null, new Color(-16777216)));
    final JLabel label1 = new JLabel();
    Font label1Font = label1.getFont();
    label1.setFont(new Font(label1Font.getName(), Font.BOLD, 14));
    // "Placeholder" marks the right-hand label that OptionNode searches for and replaces with the
    // tree node's title.
    label1.setText("Placeholder");
    // 11 is SwingConstants.TRAILING, so the title sits at the right edge in a left-to-right
    // layout.
    label1.setHorizontalAlignment(11);
    label1.setHorizontalTextPosition(11);
    panel5.add(label1, BorderLayout.EAST);
    final JSeparator separator1 = new JSeparator();
    // 0 is SwingConstants.HORIZONTAL.
    separator1.setOrientation(0);
    panel5.add(separator1, BorderLayout.SOUTH);
    // The centre Spacer fills the gap between the left and right labels.
    panel5.add(new Spacer(), BorderLayout.CENTER);
    final JLabel label2 = new JLabel();
    label2.setText("General");
    // The resource must exist on the classpath; if it is missing, getResource returns null and the
    // ImageIcon constructor throws, so the dialog cannot be built. OptionNode later replaces this
    // generic icon.
    label2.setIcon(new ImageIcon(getClass().getResource("/res/Contacts.png")));
    panel5.add(label2, BorderLayout.WEST);
    final JPanel panel6 = new JPanel();
    // Body grid of three rows and four columns with 5-pixel vertical gaps: auto sync with its
    // spinner and unit, then autorun, then minimize on start.
    panel6.setLayout(new GridLayoutManager(3, 4, new Insets(5, 0, 0, 0), -1, 5, false, false));
    panel4.add(panel6, new GridConstraints(1, 0, 1, 1, 0, 3, 3, 3, null, null, null));
    autoSyncCheck = new JCheckBox();
    autoSyncCheck.setText("Auto sync every");
    autoSyncCheck.setMnemonic('A');
    // The displayed mnemonic index picks which occurrence of the letter is underlined; index 0
    // underlines the leading "A".
    autoSyncCheck.setDisplayedMnemonicIndex(0);
    panel6.add(autoSyncCheck, new GridConstraints(0, 0, 1, 1, 8, 0, 3, 0, null, null, null));
    panel6.add(new Spacer(), new GridConstraints(0, 3, 1, 1, 0, 1, 6, 1, null, null, null));
    final JLabel label3 = new JLabel();
    label3.setText("minute(s)");
    panel6.add(label3, new GridConstraints(0, 2, 1, 1, 8, 0, 0, 0, null, null, null));
    autoSyncMinutesSpinner = new JSpinner();
    // The spinner is kept between 40 and 50 pixels wide, and the -1 heights leave the height to
    // the spinner's own preference.
    panel6.add(autoSyncMinutesSpinner, new GridConstraints(0, 1, 1, 1, 8, 1, 1, 0, new Dimension(40, -1), new Dimension(50, -1), new Dimension(50, -1)));
    autorunCheck = new JCheckBox();
    autorunCheck.setText("Autorun on computer startup");
    autorunCheck.setMnemonic('N');
    // Index 6 underlines the "n" at the end of "Autorun" instead of an earlier letter.
    autorunCheck.setDisplayedMnemonicIndex(6);
    // A design default only; the constructor overwrites it with the stored autostart value.
    autorunCheck.setSelected(true);
    panel6.add(autorunCheck, new GridConstraints(1, 0, 1, 4, 8, 0, 3, 0, null, null, null));
    minimizeOnStartCheck = new JCheckBox();
    minimizeOnStartCheck.setText("Miminize when started");
    panel6.add(minimizeOnStartCheck, new GridConstraints(2, 0, 1, 4, 8, 0, 3, 0, null, null, null));
    // Vertical size policy 6 lets this Spacer both grow and want to grow, so it takes the page's
    // leftover height.
    panel4.add(new Spacer(), new GridConstraints(2, 0, 1, 1, 0, 2, 1, 6, null, null, null));

    // Page 1, Network. Row 1 holds the use-proxy box, and row 2 holds the proxy details panel that
    // this box enables.
    final JPanel panel7 = new JPanel();
    panel7.setLayout(new GridLayoutManager(4, 1, new Insets(5, 5, 5, 5), -1, -1, false, false));
    tabs.addTab("1", null, panel7, null);
    final JPanel panel8 = new JPanel();
    panel8.setLayout(new BorderLayout(-1, 10));
    panel7.add(panel8, new GridConstraints(0, 0, 1, 1, 0, 3, 3, 3, null, null, null));
    panel8.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0), "", 0, 0, null, new Color(-16777216)));
    final JLabel label4 = new JLabel();
    Font label4Font = label4.getFont();
    label4.setFont(new Font(label4Font.getName(), Font.BOLD, 14));
    label4.setText("Placeholder");
    label4.setHorizontalAlignment(11);
    label4.setHorizontalTextPosition(11);
    panel8.add(label4, BorderLayout.EAST);
    final JSeparator separator2 = new JSeparator();
    separator2.setOrientation(0);
    panel8.add(separator2, BorderLayout.SOUTH);
    panel8.add(new Spacer(), BorderLayout.CENTER);
    final JLabel label5 = new JLabel();
    label5.setText("Network");
    label5.setIcon(new ImageIcon(getClass().getResource("/res/Contacts.png")));
    panel8.add(label5, BorderLayout.WEST);
    proxySettingsPanel = new JPanel();
    // Six rows: secure connection, system proxy, server with port, proxy authentication, user and
    // password.
    proxySettingsPanel.setLayout(new GridLayoutManager(6, 4, new Insets(5, 0, 0, 0), -1, 5, false, false));
    panel7.add(proxySettingsPanel, new GridConstraints(2, 0, 1, 1, 0, 3, 3, 3, null, null, null));
    useSystemProxyCheck = new JCheckBox();
    useSystemProxyCheck.setText("Use Operating System proxy settings");
    useSystemProxyCheck.setMnemonic('O');
    useSystemProxyCheck.setDisplayedMnemonicIndex(4);
    // A design default only; the constructor sets it from storage, or unchecks and hides it on
    // systems other than Windows.
    useSystemProxyCheck.setSelected(true);
    proxySettingsPanel.add(useSystemProxyCheck, new GridConstraints(1, 0, 1, 4, 8, 0, 3, 0, null, null, null));
    final JLabel label6 = new JLabel();
    label6.setVisible(true);
    label6.setText("Proxy server:");
    label6.setDisplayedMnemonic('X');
    // Index 3 underlines the "x" of "Proxy", matching the 'X' mnemonic.
    label6.setDisplayedMnemonicIndex(3);
    proxySettingsPanel.add(label6, new GridConstraints(2, 0, 1, 1, 8, 0, 0, 0, null, null, null));
    proxyServerField = new JTextField();
    proxySettingsPanel.add(proxyServerField, new GridConstraints(2, 1, 1, 1, 8, 1, 6, 0, null, new Dimension(112, 20), null));
    proxyPortField = new JTextField();
    // Design value that the constructor overwrites with the stored port.
    proxyPortField.setText("8080");
    proxySettingsPanel.add(proxyPortField, new GridConstraints(2, 3, 1, 1, 8, 1, 0, 0, null, new Dimension(50, -1), new Dimension(50, -1)));
    final JLabel label7 = new JLabel();
    label7.setText(":");
    label7.setHorizontalTextPosition(0);
    proxySettingsPanel.add(label7, new GridConstraints(2, 2, 1, 1, 0, 0, 1, 0, null, new Dimension(2, -1), null));
    final JLabel label8 = new JLabel();
    label8.setVisible(true);
    label8.setText("Proxy authentication:");
    proxySettingsPanel.add(label8, new GridConstraints(3, 0, 1, 1, 8, 0, 0, 0, null, null, null));
    proxyAuthCheck = new JCheckBox();
    proxyAuthCheck.setVisible(true);
    proxyAuthCheck.setText("Use proxy authentication");
    proxyAuthCheck.setMnemonic('A');
    // Index 10 underlines the "a" at the start of "authentication".
    proxyAuthCheck.setDisplayedMnemonicIndex(10);
    proxySettingsPanel.add(proxyAuthCheck, new GridConstraints(3, 1, 1, 1, 8, 0, 3, 0, null, new Dimension(112, 22), null));
    final JLabel label9 = new JLabel();
    label9.setVisible(true);
    label9.setText("Proxy user:");
    label9.setDisplayedMnemonic('U');
    label9.setDisplayedMnemonicIndex(6);
    proxySettingsPanel.add(label9, new GridConstraints(4, 0, 1, 1, 8, 0, 0, 0, null, null, null));
    proxyUserField = new JTextField();
    proxyUserField.setVisible(true);
    proxySettingsPanel.add(proxyUserField, new GridConstraints(4, 1, 1, 1, 8, 1, 6, 0, null, new Dimension(112, 20), null));
    final JLabel label10 = new JLabel();
    label10.setVisible(true);
    label10.setText("Proxy password:");
    label10.setDisplayedMnemonic('P');
    label10.setDisplayedMnemonicIndex(6);
    proxySettingsPanel.add(label10, new GridConstraints(5, 0, 1, 1, 8, 0, 0, 0, null, null, null));
    proxyPasswordField = new JPasswordField();
    proxyPasswordField.setVisible(true);
    proxySettingsPanel.add(proxyPasswordField, new GridConstraints(5, 1, 1, 1, 8, 1, 6, 0, null, new Dimension(112, 22), null));
    checkHttps = new JCheckBox();
    checkHttps.setVisible(true);
    // Placed in the proxy panel, so it is enabled only while a proxy is used.
    checkHttps.setText("Use secure connection (SSL) to SyncBridge web service");
    checkHttps.setMnemonic('S');
    checkHttps.setDisplayedMnemonicIndex(4);
    proxySettingsPanel.add(checkHttps, new GridConstraints(0, 0, 1, 4, 8, 0, 3, 0, null, null, null));
    panel7.add(new Spacer(), new GridConstraints(3, 0, 1, 1, 0, 2, 1, 6, null, null, null));
    final JPanel panel9 = new JPanel();
    panel9.setLayout(new GridLayoutManager(1, 1, new Insets(5, 0, 0, 0), -1, 5, false, false));
    panel7.add(panel9, new GridConstraints(1, 0, 1, 1, 0, 3, 3, 3, null, null, null));
    useProxyCheckbox = new JCheckBox();
    useProxyCheckbox.setText("Use proxy");
    useProxyCheckbox.setMnemonic('X');
    // Index 7 underlines the "x" in "proxy".
    useProxyCheckbox.setDisplayedMnemonicIndex(7);
    panel9.add(useProxyCheckbox, new GridConstraints(0, 0, 1, 1, 8, 0, 3, 0, null, null, null));

    // Page 2, IBM Notes ID: the password field, its Verify button and a hint line above them.
    final JPanel panel10 = new JPanel();
    panel10.setLayout(new GridLayoutManager(3, 1, new Insets(5, 5, 5, 5), -1, -1, false, false));
    panel10.setName("tab2");
    tabs.addTab("2", null, panel10, null);
    final JPanel panel11 = new JPanel();
    panel11.setLayout(new BorderLayout(-1, 10));
    panel10.add(panel11, new GridConstraints(0, 0, 1, 1, 0, 3, 3, 0, null, null, null));
    panel11.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0), "", 0, 0, null, new Color(-16777216)));
    final JLabel label11 = new JLabel();
    Font label11Font = label11.getFont();
    label11.setFont(new Font(label11Font.getName(), Font.BOLD, 14));
    label11.setText("Placeholder");
    label11.setHorizontalAlignment(11);
    label11.setHorizontalTextPosition(11);
    panel11.add(label11, BorderLayout.EAST);
    final JSeparator separator3 = new JSeparator();
    separator3.setOrientation(0);
    panel11.add(separator3, BorderLayout.SOUTH);
    panel11.add(new Spacer(), BorderLayout.CENTER);
    final JLabel label12 = new JLabel();
    label12.setText("IBM Notes id");
    label12.setIcon(new ImageIcon(getClass().getResource("/res/Contacts.png")));
    panel11.add(label12, BorderLayout.WEST);
    panel10.add(new Spacer(), new GridConstraints(2, 0, 1, 1, 0, 2, 1, 6, null, null, null));
    final JPanel panel12 = new JPanel();
    panel12.setLayout(new GridLayoutManager(3, 3, new Insets(5, 0, 0, 0), -1, 5, false, false));
    panel10.add(panel12, new GridConstraints(1, 0, 1, 1, 0, 3, 3, 7, null, null, null));
    final JLabel label13 = new JLabel();
    label13.setText("Username:");
    panel12.add(label13, new GridConstraints(0, 0, 1, 1, 8, 0, 0, 0, null, null, null));
    verifyUsernameButton = new JButton();
    verifyUsernameButton.setText("Verify");
    verifyUsernameButton.setMnemonic('V');
    verifyUsernameButton.setDisplayedMnemonicIndex(0);
    // Verify sits in row 1, to the right of the password field.
    panel12.add(verifyUsernameButton, new GridConstraints(1, 2, 1, 1, 4, 0, 3, 0, null, null, null));
    passwordField = new JPasswordField();
    panel12.add(passwordField, new GridConstraints(1, 1, 1, 1, 8, 1, 7, 0, null, null, null));
    final JLabel label14 = new JLabel();
    label14.setText("Password:");
    label14.setDisplayedMnemonic('W');
    label14.setDisplayedMnemonicIndex(4);
    panel12.add(label14, new GridConstraints(1, 0, 1, 1, 8, 0, 0, 0, null, null, null));
    panel12.add(new Spacer(), new GridConstraints(2, 1, 1, 1, 0, 2, 1, 6, null, null, null));
    passwordHintLabel = new JLabel();
    // Replaced with the Notes user name once it is known, either by loadSettings or after a
    // successful verify.
    passwordHintLabel.setText("Please define and verify password first");
    panel12.add(passwordHintLabel, new GridConstraints(0, 1, 1, 2, 8, 0, 0, 0, null, null, null));

    // Page 3, Google Account: an OAuth settings box above a credentials box.
    final JPanel panel13 = new JPanel();
    panel13.setLayout(new GridLayoutManager(4, 1, new Insets(5, 5, 5, 5), -1, -1, false, false));
    panel13.setName("tab3");
    tabs.addTab("3", null, panel13, null);
    final JPanel panel14 = new JPanel();
    panel14.setLayout(new BorderLayout(-1, 10));
    panel13.add(panel14, new GridConstraints(0, 0, 1, 1, 0, 3, 3, 3, null, null, null));
    panel14.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0), "", 0, 0, null, new Color(-16777216)));
    final JLabel label15 = new JLabel();
    Font label15Font = label15.getFont();
    label15.setFont(new Font(label15Font.getName(), Font.BOLD, 14));
    label15.setText("Placeholder");
    label15.setHorizontalAlignment(11);
    label15.setHorizontalTextPosition(11);
    panel14.add(label15, BorderLayout.EAST);
    final JSeparator separator4 = new JSeparator();
    separator4.setOrientation(0);
    panel14.add(separator4, BorderLayout.SOUTH);
    panel14.add(new Spacer(), BorderLayout.CENTER);
    final JLabel label16 = new JLabel();
    label16.setText("Google Account");
    label16.setIcon(new ImageIcon(getClass().getResource("/res/Contacts.png")));
    panel14.add(label16, BorderLayout.WEST);
    panel13.add(new Spacer(), new GridConstraints(3, 0, 1, 1, 0, 2, 1, 6, null, null, null));
    final JPanel panel15 = new JPanel();
    panel15.setLayout(new GridLayoutManager(4, 2, new Insets(0, 0, 0, 0), -1, 10, false, false));
    panel15.setToolTipText("");
    panel13.add(panel15, new GridConstraints(1, 0, 1, 1, 0, 3, 3, 3, null, null, null));
    // OAuth client settings: the default box with its help button, then the client ID and the
    // client secret.
    panel15.setBorder(BorderFactory.createTitledBorder(null, "OAuth Settings", 0, 0, null, null));
    final JPanel panel16 = new JPanel();
    panel16.setLayout(new GridLayoutManager(1, 3, new Insets(0, 0, 0, 0), -1, -1, false, false));
    panel15.add(panel16, new GridConstraints(0, 0, 1, 2, 0, 3, 3, 3, null, null, null));
    useDefaultOAuthCheck = new JCheckBox();
    useDefaultOAuthCheck.setText("Use default");
    useDefaultOAuthCheck.setMnemonic('U');
    useDefaultOAuthCheck.setDisplayedMnemonicIndex(0);
    panel16.add(useDefaultOAuthCheck, new GridConstraints(0, 0, 1, 1, 8, 0, 3, 0, null, null, null));
    panel16.add(new Spacer(), new GridConstraints(0, 1, 1, 1, 0, 1, 6, 1, null, null, null));
    oauthHelpButton = new JButton();
    oauthHelpButton.setText("?");
    oauthHelpButton.setMnemonic('?');
    oauthHelpButton.setDisplayedMnemonicIndex(0);
    // The help button shares the row with the default box and is pushed right by the Spacer.
    panel16.add(oauthHelpButton, new GridConstraints(0, 2, 1, 1, 0, 1, 3, 0, null, null, null));
    clientIdLabel = new JLabel();
    clientIdLabel.setText("Client ID:");
    clientIdLabel.setDisplayedMnemonic('C');
    clientIdLabel.setDisplayedMnemonicIndex(0);
    panel15.add(clientIdLabel, new GridConstraints(1, 0, 1, 1, 8, 0, 0, 0, null, null, null));
    clientIdField = new JTextField();
    // A preferred width of 150 keeps the field usable when the dialog is narrow.
    panel15.add(clientIdField, new GridConstraints(1, 1, 1, 1, 8, 1, 6, 0, null, new Dimension(150, -1), null));
    clientSecretLabel = new JLabel();
    clientSecretLabel.setText("Client secret:");
    clientSecretLabel.setDisplayedMnemonic('S');
    clientSecretLabel.setDisplayedMnemonicIndex(7);
    panel15.add(clientSecretLabel, new GridConstraints(2, 0, 1, 1, 8, 0, 0, 0, null, null, null));
    clientSecretField = new JTextField();
    panel15.add(clientSecretField, new GridConstraints(2, 1, 1, 1, 8, 1, 6, 0, null, new Dimension(150, -1), null));
    final JPanel panel17 = new JPanel();
    panel17.setLayout(new GridLayoutManager(5, 2, new Insets(5, 0, 0, 0), -1, 5, false, false));
    panel13.add(panel17, new GridConstraints(2, 0, 1, 1, 0, 3, 3, 3, null, null, null));
    // Credentials box: the Google email field with a Verify button beneath it.
    panel17.setBorder(BorderFactory.createTitledBorder(null, "Credentials", 0, 0, null, null));
    final JLabel label17 = new JLabel();
    label17.setText("Google email:");
    label17.setDisplayedMnemonic('G');
    label17.setDisplayedMnemonicIndex(0);
    panel17.add(label17, new GridConstraints(1, 0, 1, 1, 8, 0, 0, 0, null, null, null));
    final JLabel label18 = new JLabel();
    label18.setVisible(false);
    label18.setText("Password:");
    label18.setDisplayedMnemonic('P');
    label18.setDisplayedMnemonicIndex(0);
    panel17.add(label18, new GridConstraints(2, 0, 1, 1, 8, 0, 0, 0, null, null, null));
    googleEmailField = new JTextField();
    panel17.add(googleEmailField, new GridConstraints(1, 1, 1, 1, 8, 1, 6, 0, null, null, null));
    final JPanel panel18 = new JPanel();
    panel18.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), -1, -1, false, false));
    panel17.add(panel18, new GridConstraints(3, 1, 1, 1, 0, 3, 3, 3, null, null, null));
    panel18.add(new Spacer(), new GridConstraints(0, 0, 1, 1, 0, 1, 6, 1, null, null, null));
    googleVerifyButton = new JButton();
    googleVerifyButton.setText("Verify");
    googleVerifyButton.setMnemonic('I');
    googleVerifyButton.setDisplayedMnemonicIndex(3);
    panel18.add(googleVerifyButton, new GridConstraints(0, 1, 1, 1, 0, 0, 3, 0, null, null, null));
    final JPasswordField passwordField1 = new JPasswordField();
    passwordField1.setVisible(false);
    panel17.add(passwordField1, new GridConstraints(2, 1, 1, 1, 8, 1, 6, 0, null, null, null));
    panel17.add(new Spacer(), new GridConstraints(0, 1, 1, 1, 0, 2, 1, 6, new Dimension(-1, 10), null, null));

    // Page 4, Updates: two automatic-check boxes, the date of the last check and a check-now
    // button.
    final JPanel panel19 = new JPanel();
    panel19.setLayout(new GridLayoutManager(3, 1, new Insets(5, 5, 5, 5), -1, -1, false, false));
    panel19.setName("tab4");
    tabs.addTab("4", null, panel19, null);
    final JPanel panel20 = new JPanel();
    panel20.setLayout(new BorderLayout(-1, 10));
    panel19.add(panel20, new GridConstraints(0, 0, 1, 1, 0, 3, 3, 3, null, null, null));
    panel20.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0), "", 0, 0, null, new Color(-16777216)));
    final JLabel label19 = new JLabel();
    Font label19Font = label19.getFont();
    label19.setFont(new Font(label19Font.getName(), Font.BOLD, 14));
    label19.setText("Placeholder");
    label19.setHorizontalAlignment(11);
    label19.setHorizontalTextPosition(11);
    panel20.add(label19, BorderLayout.EAST);
    final JSeparator separator5 = new JSeparator();
    separator5.setOrientation(0);
    panel20.add(separator5, BorderLayout.SOUTH);
    panel20.add(new Spacer(), BorderLayout.CENTER);
    final JLabel label20 = new JLabel();
    label20.setText("Updates");
    label20.setIcon(new ImageIcon(getClass().getResource("/res/Contacts.png")));
    panel20.add(label20, BorderLayout.WEST);
    final JPanel panel21 = new JPanel();
    panel21.setLayout(new GridLayoutManager(6, 2, new Insets(5, 0, 0, 0), -1, 5, false, false));
    panel19.add(panel21, new GridConstraints(1, 0, 1, 1, 0, 3, 3, 3, null, null, null));
    final JLabel label21 = new JLabel();
    label21.setText("Last checked on:");
    label21.setHorizontalAlignment(11);
    // Anchor 4 (east) right-aligns this label beside the date.
    panel21.add(label21, new GridConstraints(3, 0, 1, 1, 4, 0, 3, 3, null, null, null));
    checkUpdateStartupCheck = new JCheckBox();
    checkUpdateStartupCheck.setText("Check for Update when started");
    checkUpdateStartupCheck.setMnemonic('C');
    checkUpdateStartupCheck.setDisplayedMnemonicIndex(0);
    panel21.add(checkUpdateStartupCheck, new GridConstraints(0, 0, 1, 2, 8, 0, 3, 0, null, null, null));
    checkUpdateDailyCheck = new JCheckBox();
    checkUpdateDailyCheck.setText("Check for Update Daily");
    checkUpdateDailyCheck.setMnemonic('H');
    checkUpdateDailyCheck.setDisplayedMnemonicIndex(1);
    panel21.add(checkUpdateDailyCheck, new GridConstraints(1, 0, 1, 2, 8, 0, 3, 0, null, null, null));
    checkUpdateNowButton = new JButton();
    checkUpdateNowButton.setHorizontalTextPosition(0);
    checkUpdateNowButton.setHideActionText(false);
    checkUpdateNowButton.setText("Check for Update Now");
    checkUpdateNowButton.setMnemonic('E');
    checkUpdateNowButton.setDisplayedMnemonicIndex(2);
    panel21.add(checkUpdateNowButton, new GridConstraints(5, 0, 1, 2, 0, 0, 3, 0, null, null, null));
    lastCheckedLabel = new JLabel();
    // Replaced in the constructor with "never" or with the stored date.
    lastCheckedLabel.setText("not yet");
    panel21.add(lastCheckedLabel, new GridConstraints(3, 1, 1, 1, 8, 0, 4, 0, null, null, null));
    panel19.add(new Spacer(), new GridConstraints(2, 0, 1, 1, 0, 2, 1, 6, null, null, null));

    // Page 5, Activation: status line, read-only activation code, product key, Activate and Buy
    // Now buttons, and the expiry notification box.
    final JPanel panel22 = new JPanel();
    panel22.setLayout(new GridLayoutManager(4, 1, new Insets(5, 5, 5, 5), -1, -1, false, false));
    panel22.setName("tab5");
    tabs.addTab("5", null, panel22, null);
    final JPanel panel23 = new JPanel();
    panel23.setLayout(new BorderLayout(-1, 10));
    panel22.add(panel23, new GridConstraints(0, 0, 1, 1, 0, 3, 3, 3, null, null, null));
    panel23.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0), "", 0, 0, null, new Color(-16777216)));
    final JLabel label22 = new JLabel();
    Font label22Font = label22.getFont();
    label22.setFont(new Font(label22Font.getName(), Font.BOLD, 14));
    label22.setText("Placeholder");
    label22.setHorizontalAlignment(11);
    label22.setHorizontalTextPosition(11);
    panel23.add(label22, BorderLayout.EAST);
    final JSeparator separator6 = new JSeparator();
    separator6.setOrientation(0);
    panel23.add(separator6, BorderLayout.SOUTH);
    panel23.add(new Spacer(), BorderLayout.CENTER);
    final JLabel label23 = new JLabel();
    label23.setText("Activation");
    label23.setIcon(new ImageIcon(getClass().getResource("/res/Contacts.png")));
    panel23.add(label23, BorderLayout.WEST);
    final JPanel panel24 = new JPanel();
    panel24.setLayout(new GridLayoutManager(6, 2, new Insets(5, 0, 0, 0), -1, 5, false, false));
    // The body spans two rows of the page grid.
    panel22.add(panel24, new GridConstraints(1, 0, 2, 1, 0, 3, 3, 3, null, null, null));
    final JLabel label24 = new JLabel();
    label24.setText("Activation code:");
    panel24.add(label24, new GridConstraints(1, 0, 1, 1, 8, 0, 0, 0, null, null, null));
    final JLabel label25 = new JLabel();
    label25.setText("Product key:");
    label25.setDisplayedMnemonic('D');
    label25.setDisplayedMnemonicIndex(3);
    panel24.add(label25, new GridConstraints(2, 0, 1, 1, 8, 0, 0, 0, null, null, null));
    final JPanel panel25 = new JPanel();
    panel25.setLayout(new GridLayoutManager(1, 3, new Insets(0, 0, 0, 0), -1, -1, false, false));
    panel24.add(panel25, new GridConstraints(3, 0, 1, 2, 0, 3, 3, 3, null, null, null));
    activateButton = new JButton();
    activateButton.setText("Activate");
    activateButton.setMnemonic('T');
    activateButton.setDisplayedMnemonicIndex(2);
    panel25.add(activateButton, new GridConstraints(0, 0, 1, 1, 0, 0, 3, 0, null, null, null));
    panel25.add(new Spacer(), new GridConstraints(0, 2, 1, 1, 0, 1, 6, 1, null, null, null));
    buyNowButton = new JButton();
    buyNowButton.setEnabled(true);
    buyNowButton.setText("Buy Now");
    buyNowButton.setMnemonic('N');
    buyNowButton.setDisplayedMnemonicIndex(4);
    panel25.add(buyNowButton, new GridConstraints(0, 1, 1, 1, 0, 1, 3, 0, null, null, null));
    activationDescriptionLabel = new JLabel();
    activationDescriptionLabel.setEnabled(true);
    activationDescriptionLabel.setText("Activation Description");
    // Status line across both columns, rewritten by showActivationStatus.
    panel24.add(activationDescriptionLabel, new GridConstraints(0, 0, 1, 2, 8, 0, 3, 3, null, null, null));
    expiryNotifyPanel = new JPanel();
    expiryNotifyPanel.setLayout(new GridLayoutManager(1, 5, new Insets(0, 0, 0, 0), -1, -1, false, false));
    // applyKey shows this box only for a license with a limited term.
    panel24.add(expiryNotifyPanel, new GridConstraints(4, 0, 2, 2, 0, 3, 3, 3, null, null, null));
    expiryNotifyPanel.setBorder(BorderFactory.createTitledBorder(null, "Notify for expiring product key", 0, 0, null, new Color(-16777216)));
    expiryNotifyCheck = new JCheckBox();
    expiryNotifyCheck.setText("Yes");
    expiryNotifyCheck.setMnemonic('Y');
    expiryNotifyCheck.setDisplayedMnemonicIndex(0);
    expiryNotifyPanel.add(expiryNotifyCheck, new GridConstraints(0, 0, 1, 1, 8, 0, 3, 0, null, null, null));
    final JLabel label26 = new JLabel();
    label26.setText("for");
    expiryNotifyPanel.add(label26, new GridConstraints(0, 1, 1, 1, 8, 0, 0, 0, null, null, null));
    activationDaysSpinner = new JSpinner();
    expiryNotifyPanel.add(activationDaysSpinner, new GridConstraints(0, 2, 1, 1, 8, 0, 1, 0, new Dimension(40, -1), new Dimension(50, -1), new Dimension(50, -1)));
    final JLabel label27 = new JLabel();
    label27.setText("days before expiring");
    expiryNotifyPanel.add(label27, new GridConstraints(0, 3, 1, 1, 8, 0, 0, 0, null, null, null));
    expiryNotifyPanel.add(new Spacer(), new GridConstraints(0, 4, 1, 1, 0, 1, 6, 1, null, null, null));
    activationCodeField = new JTextField();
    // Read-only; loadSettings fills it from getPasswordHash.
    activationCodeField.setEditable(false);
    panel24.add(activationCodeField, new GridConstraints(1, 1, 1, 1, 8, 1, 6, 0, null, null, null));
    activationKeyField = new JTextField();
    activationKeyField.setEnabled(true);
    // Editing this field re-validates the key through the document listener attached in the
    // constructor.
    panel24.add(activationKeyField, new GridConstraints(2, 1, 1, 1, 8, 1, 6, 0, null, null, null));
    panel22.add(new Spacer(), new GridConstraints(3, 0, 1, 1, 0, 2, 1, 6, null, null, null));

    // Page 6, Mail. It holds only the switch that adds or removes the mail sub-pages in the tree.
    final JPanel panel26 = new JPanel();
    panel26.setLayout(new GridLayoutManager(3, 1, new Insets(5, 5, 5, 5), -1, -1, false, false));
    panel26.setName("tab9");
    tabs.addTab("6", null, panel26, null);
    final JPanel panel27 = new JPanel();
    panel27.setLayout(new BorderLayout(-1, 10));
    panel26.add(panel27, new GridConstraints(0, 0, 1, 1, 0, 3, 3, 0, null, null, null));
    panel27.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0), "", 0, 0, null, new Color(-16777216)));
    final JLabel label28 = new JLabel();
    Font label28Font = label28.getFont();
    label28.setFont(new Font(label28Font.getName(), Font.BOLD, 14));
    label28.setText("Placeholder");
    label28.setHorizontalAlignment(11);
    label28.setHorizontalTextPosition(11);
    panel27.add(label28, BorderLayout.EAST);
    final JSeparator separator7 = new JSeparator();
    separator7.setOrientation(0);
    panel27.add(separator7, BorderLayout.SOUTH);
    panel27.add(new Spacer(), BorderLayout.CENTER);
    final JLabel label29 = new JLabel();
    label29.setText("Mail");
    label29.setIcon(new ImageIcon(getClass().getResource("/res/Contacts.png")));
    panel27.add(label29, BorderLayout.WEST);
    final JPanel panel28 = new JPanel();
    panel28.setLayout(new GridLayoutManager(1, 1, new Insets(5, 0, 0, 0), -1, 5, false, false));
    panel26.add(panel28, new GridConstraints(1, 0, 1, 1, 0, 3, 3, 3, null, null, null));
    mailEnabledCheck = new JCheckBox();
    mailEnabledCheck.setHorizontalAlignment(10);
    mailEnabledCheck.setName("");
    mailEnabledCheck.setText("Enable email synchronization");
    mailEnabledCheck.setMnemonic('E');
    mailEnabledCheck.setDisplayedMnemonicIndex(0);
    mailEnabledCheck.setOpaque(false);
    panel28.add(mailEnabledCheck, new GridConstraints(0, 0, 1, 1, 8, 0, 3, 0, null, null, null));
    panel26.add(new Spacer(), new GridConstraints(2, 0, 1, 1, 0, 2, 1, 6, null, null, null));

    // Page 7, Mail IBM Notes: the mail database location and the mail options.
    final JPanel panel29 = new JPanel();
    panel29.setLayout(new GridLayoutManager(3, 2, new Insets(5, 5, 5, 5), -1, -1, false, false));
    panel29.setName("tab10");
    tabs.addTab("7", null, panel29, null);
    final JPanel panel30 = new JPanel();
    panel30.setLayout(new BorderLayout(-1, 10));
    panel29.add(panel30, new GridConstraints(0, 0, 1, 2, 0, 3, 3, 3, null, null, null));
    panel30.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0), "", 0, 0, null, new Color(-16777216)));
    final JLabel label30 = new JLabel();
    Font label30Font = label30.getFont();
    label30.setFont(new Font(label30Font.getName(), Font.BOLD, 14));
    label30.setText("Placeholder");
    label30.setHorizontalAlignment(11);
    label30.setHorizontalTextPosition(11);
    panel30.add(label30, BorderLayout.EAST);
    final JSeparator separator8 = new JSeparator();
    separator8.setOrientation(0);
    panel30.add(separator8, BorderLayout.SOUTH);
    panel30.add(new Spacer(), BorderLayout.CENTER);
    final JLabel label31 = new JLabel();
    label31.setText("Mail IBM Notes");
    label31.setIcon(new ImageIcon(getClass().getResource("/res/Contacts.png")));
    panel30.add(label31, BorderLayout.WEST);
    panel29.add(new Spacer(), new GridConstraints(2, 0, 1, 1, 0, 2, 1, 6, null, null, null));
    final JPanel panel31 = new JPanel();
    panel31.setLayout(new GridLayoutManager(2, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
    panel29.add(panel31, new GridConstraints(1, 0, 1, 2, 0, 3, 3, 3, null, null, null));
    final JPanel panel32 = new JPanel();
    panel32.setLayout(new GridLayoutManager(3, 2, new Insets(5, 5, 5, 5), -1, 5, false, false));
    panel31.add(panel32, new GridConstraints(0, 0, 1, 1, 0, 3, 3, 3, null, null, null));
    // Mail path box: location radios, server field and database path field.
    panel32.setBorder(BorderFactory.createTitledBorder(null, "Mail path", 0, 0, null, null));
    final JLabel label32 = new JLabel();
    label32.setText("Database location:");
    panel32.add(label32, new GridConstraints(0, 0, 1, 1, 9, 0, 0, 0, null, null, null));
    final JPanel panel33 = new JPanel();
    panel33.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), -1, -1, false, false));
    panel32.add(panel33, new GridConstraints(0, 1, 1, 1, 0, 3, 3, 3, null, null, null));
    mailServerRadio = new JRadioButton();
    mailServerRadio.setText("Server");
    mailServerRadio.setMnemonic('S');
    mailServerRadio.setDisplayedMnemonicIndex(0);
    // Server comes first in the row, and Local Workstation second.
    panel33.add(mailServerRadio, new GridConstraints(0, 0, 1, 1, 8, 0, 3, 0, null, null, null));
    mailLocalRadio = new JRadioButton();
    mailLocalRadio.setText("Local Workstation");
    mailLocalRadio.setMnemonic('L');
    mailLocalRadio.setDisplayedMnemonicIndex(0);
    panel33.add(mailLocalRadio, new GridConstraints(0, 1, 1, 1, 8, 0, 3, 0, null, null, null));
    final JLabel label33 = new JLabel();
    label33.setText("Server:");
    label33.setDisplayedMnemonic('V');
    label33.setDisplayedMnemonicIndex(3);
    panel32.add(label33, new GridConstraints(1, 0, 1, 1, 8, 0, 0, 0, null, null, null));
    lotusServerField = new JTextField();
    panel32.add(lotusServerField, new GridConstraints(1, 1, 1, 1, 8, 1, 6, 0, null, new Dimension(150, -1), null));
    final JLabel label34 = new JLabel();
    label34.setText("Database path:");
    label34.setDisplayedMnemonic('B');
    label34.setDisplayedMnemonicIndex(4);
    panel32.add(label34, new GridConstraints(2, 0, 1, 1, 8, 0, 0, 0, null, null, null));
    lotusDbPathField = new JTextField();
    panel32.add(lotusDbPathField, new GridConstraints(2, 1, 1, 1, 8, 1, 6, 0, null, new Dimension(150, -1), null));
    final JPanel panel34 = new JPanel();
    // Mail options: folders, day count, encrypted mail, mark as read, unread marks and deletions.
    panel34.setLayout(new GridLayoutManager(6, 2, new Insets(5, 5, 5, 5), -1, 5, false, false));
    panel31.add(panel34, new GridConstraints(1, 0, 1, 1, 0, 3, 3, 3, null, null, null));
    panel34.setBorder(BorderFactory.createTitledBorder(null, "Mail options", 0, 0, null, null));
    final JLabel label35 = new JLabel();
    label35.setText("Folders to sync:");
    panel34.add(label35, new GridConstraints(0, 0, 1, 1, 8, 0, 0, 0, null, null, null));
    final JPanel panel35 = new JPanel();
    panel35.setLayout(new GridLayoutManager(1, 4, new Insets(0, 0, 0, 0), -1, -1, false, false));
    panel34.add(panel35, new GridConstraints(0, 1, 1, 1, 0, 3, 3, 3, null, null, null));
    allFoldersCheck = new JCheckBox();
    allFoldersCheck.setText("All Folders");
    allFoldersCheck.setMnemonic('A');
    allFoldersCheck.setDisplayedMnemonicIndex(0);
    panel35.add(allFoldersCheck, new GridConstraints(0, 0, 1, 1, 8, 0, 3, 0, null, null, null));
    panel35.add(new Spacer(), new GridConstraints(0, 1, 1, 1, 8, 0, 1, 1, new Dimension(10, -1), null, null));
    selectFoldersButton = new JButton();
    selectFoldersButton.setText("Select Folders");
    selectFoldersButton.setMnemonic('T');
    selectFoldersButton.setDisplayedMnemonicIndex(5);
    panel35.add(selectFoldersButton, new GridConstraints(0, 2, 1, 1, 0, 1, 3, 0, null, null, null));
    panel35.add(new Spacer(), new GridConstraints(0, 3, 1, 1, 0, 1, 6, 1, null, null, null));
    final JLabel label36 = new JLabel();
    label36.setText("Sync emails for:");
    label36.setDisplayedMnemonic('E');
    label36.setDisplayedMnemonicIndex(5);
    panel34.add(label36, new GridConstraints(1, 0, 1, 1, 8, 0, 0, 0, null, null, null));
    final JPanel panel36 = new JPanel();
    panel36.setLayout(new GridLayoutManager(1, 4, new Insets(0, 0, 0, 0), -1, -1, false, false));
    panel34.add(panel36, new GridConstraints(1, 1, 1, 1, 0, 3, 3, 3, null, null, null));
    syncDaysSpinner = new JSpinner();
    // Fixed between 40 and 50 pixels wide, like the other day spinners.
    panel36.add(syncDaysSpinner, new GridConstraints(0, 0, 1, 1, 8, 0, 1, 0, new Dimension(40, -1), new Dimension(50, -1), new Dimension(50, -1)));
    final JLabel label37 = new JLabel();
    label37.setText("days");
    panel36.add(label37, new GridConstraints(0, 1, 1, 1, 8, 0, 0, 0, null, null, null));
    panel36.add(new Spacer(), new GridConstraints(0, 3, 1, 1, 0, 1, 6, 1, null, null, null));
    trialLabel = new JLabel();
    // Design text; the constructor sets it empty or to the trial notice.
    trialLabel.setText("Trial text");
    panel36.add(trialLabel, new GridConstraints(0, 2, 1, 1, 8, 0, 0, 0, null, null, null));
    encryptedSyncCheck = new JCheckBox();
    // setLabel is the old alias of setText, so both lines set the same text.
    encryptedSyncCheck.setLabel("Synchronize encrypted emails to Google");
    encryptedSyncCheck.setText("Synchronize encrypted emails to Google");
    encryptedSyncCheck.setMnemonic('Z');
    encryptedSyncCheck.setDisplayedMnemonicIndex(9);
    panel34.add(encryptedSyncCheck, new GridConstraints(2, 0, 1, 2, 8, 0, 3, 0, null, null, null));
    markReadCheck = new JCheckBox();
    markReadCheck.setText("Mark synchronized email as read");
    markReadCheck.setMnemonic('M');
    markReadCheck.setDisplayedMnemonicIndex(0);
    panel34.add(markReadCheck, new GridConstraints(3, 0, 1, 2, 8, 0, 3, 0, null, null, null));
    final JPanel panel37 = new JPanel();
    // Seven columns: the unread-marks box spans three, followed by "for", the days spinner, "days"
    // and a Spacer.
    panel37.setLayout(new GridLayoutManager(1, 7, new Insets(0, 0, 0, 0), -1, -1, false, false));
    panel34.add(panel37, new GridConstraints(4, 0, 1, 2, 0, 3, 3, 3, null, null, null));
    unreadForLabel = new JLabel();
    unreadForLabel.setVisible(true);
    unreadForLabel.setText("for");
    panel37.add(unreadForLabel, new GridConstraints(0, 3, 1, 1, 8, 0, 0, 0, null, null, null));
    panel37.add(new Spacer(), new GridConstraints(0, 6, 1, 1, 0, 1, 6, 1, null, null, null));
    unreadDaysSpinner = new JSpinner();
    unreadDaysSpinner.setVisible(true);
    panel37.add(unreadDaysSpinner, new GridConstraints(0, 4, 1, 1, 8, 0, 1, 0, new Dimension(40, -1), new Dimension(50, -1), new Dimension(50, -1)));
    googleUnreadDaysLabel = new JLabel();
    googleUnreadDaysLabel.setVisible(true);
    googleUnreadDaysLabel.setText("days");
    panel37.add(googleUnreadDaysLabel, new GridConstraints(0, 5, 1, 1, 8, 0, 0, 0, null, null, null));
    googleUnreadMarksCheck = new JCheckBox();
    googleUnreadMarksCheck.setText("Syncronize unread marks to Google");
    googleUnreadMarksCheck.setMnemonic('U');
    googleUnreadMarksCheck.setDisplayedMnemonicIndex(11);
    panel37.add(googleUnreadMarksCheck, new GridConstraints(0, 0, 1, 3, 8, 0, 3, 0, null, null, null));
    googleDeletionsCheck = new JCheckBox();
    googleDeletionsCheck.setText("Synchronize deletions to Google");
    googleDeletionsCheck.setMnemonic('Y');
    googleDeletionsCheck.setDisplayedMnemonicIndex(1);
    panel34.add(googleDeletionsCheck, new GridConstraints(5, 0, 1, 2, 8, 0, 3, 0, null, null, null));

    // Page 8, Mail Google: target folder with Refresh and Create folder, then add to inbox, Notes
    // unread marks and Notes deletions.
    final JPanel panel38 = new JPanel();
    panel38.setLayout(new GridLayoutManager(3, 1, new Insets(5, 5, 5, 5), -1, -1, false, false));
    panel38.setName("tab11");
    tabs.addTab("8", null, panel38, null);
    final JPanel panel39 = new JPanel();
    panel39.setLayout(new BorderLayout(-1, 10));
    panel38.add(panel39, new GridConstraints(0, 0, 1, 1, 0, 3, 3, 3, null, null, null));
    panel39.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0), "", 0, 0, null, new Color(-16777216)));
    final JLabel label38 = new JLabel();
    Font label38Font = label38.getFont();
    label38.setFont(new Font(label38Font.getName(), Font.BOLD, 14));
    label38.setText("Placeholder");
    label38.setHorizontalAlignment(11);
    label38.setHorizontalTextPosition(11);
    panel39.add(label38, BorderLayout.EAST);
    final JSeparator separator9 = new JSeparator();
    separator9.setOrientation(0);
    panel39.add(separator9, BorderLayout.SOUTH);
    panel39.add(new Spacer(), BorderLayout.CENTER);
    final JLabel label39 = new JLabel();
    label39.setText("Mail google");
    label39.setIcon(new ImageIcon(getClass().getResource("/res/Contacts.png")));
    panel39.add(label39, BorderLayout.WEST);
    final JPanel panel40 = new JPanel();
    panel40.setLayout(new GridLayoutManager(1, 1, new Insets(5, 0, 0, 0), -1, 5, false, false));
    panel38.add(panel40, new GridConstraints(1, 0, 1, 1, 0, 3, 3, 3, null, null, null));
    final JPanel panel41 = new JPanel();
    panel41.setLayout(new GridLayoutManager(5, 2, new Insets(0, 0, 0, 0), -1, -1, false, false));
    panel40.add(panel41, new GridConstraints(0, 0, 1, 1, 0, 3, 3, 3, null, null, null));
    addToInboxCheck = new JCheckBox();
    addToInboxCheck.setText("Add emails to Inbox folder in Google");
    addToInboxCheck.setMnemonic('A');
    addToInboxCheck.setDisplayedMnemonicIndex(0);
    panel41.add(addToInboxCheck, new GridConstraints(2, 0, 1, 2, 8, 0, 3, 0, null, null, null));
    final JPanel panel42 = new JPanel();
    panel42.setLayout(new GridLayoutManager(2, 4, new Insets(0, 0, 0, 0), -1, -1, false, false));
    panel41.add(panel42, new GridConstraints(0, 0, 2, 2, 0, 3, 3, 3, null, null, null));
    // A DefaultComboBoxModel is mutable, which fillFolderCombo needs for removeAllItems and
    // addItem.
    folderCombo = new JComboBox();
    final DefaultComboBoxModel defaultComboBoxModel1 = new DefaultComboBoxModel();
    folderCombo.setModel(defaultComboBoxModel1);
    panel42.add(folderCombo, new GridConstraints(0, 1, 1, 2, 8, 1, 2, 0, null, null, null));
    panel42.add(new Spacer(), new GridConstraints(0, 3, 1, 1, 0, 1, 6, 1, null, null, null));
    refreshFoldersButton = new JButton();
    refreshFoldersButton.setHorizontalTextPosition(0);
    refreshFoldersButton.setVerticalAlignment(0);
    refreshFoldersButton.setVerticalTextPosition(0);
    refreshFoldersButton.setText("Refresh");
    refreshFoldersButton.setMnemonic('R');
    refreshFoldersButton.setDisplayedMnemonicIndex(0);
    // Refresh sits under the combo in column 1, and Create folder in column 2.
    panel42.add(refreshFoldersButton, new GridConstraints(1, 1, 1, 1, 0, 0, 1, 0, null, null, null));
    createFolderButton = new JButton();
    createFolderButton.setText("Create folder");
    createFolderButton.setMnemonic('A');
    createFolderButton.setDisplayedMnemonicIndex(3);
    panel42.add(createFolderButton, new GridConstraints(1, 2, 1, 1, 0, 1, 3, 0, null, null, null));
    panel42.add(new Spacer(), new GridConstraints(1, 0, 1, 1, 0, 1, 6, 1, null, null, null));
    final JLabel label40 = new JLabel();
    label40.setText("Target folder to sync: ");
    label40.setDisplayedMnemonic('F');
    label40.setDisplayedMnemonicIndex(7);
    panel42.add(label40, new GridConstraints(0, 0, 1, 1, 8, 0, 0, 0, null, null, null));
    // refreshNotesState swaps this panel with markReadCheck according to the IBM Notes build.
    notesOptionsPanel = new JPanel();
    notesOptionsPanel.setLayout(new GridLayoutManager(1, 3, new Insets(0, 0, 0, 0), -1, -1, false, false));
    panel41.add(notesOptionsPanel, new GridConstraints(3, 0, 1, 2, 0, 3, 3, 3, null, null, null));
    notesUnreadMarksCheck = new JCheckBox();
    notesUnreadMarksCheck.setText("Syncronize unread marks to IBM Notes");
    notesUnreadMarksCheck.setMnemonic('S');
    notesUnreadMarksCheck.setDisplayedMnemonicIndex(0);
    notesOptionsPanel.add(notesUnreadMarksCheck, new GridConstraints(0, 0, 1, 1, 8, 0, 3, 0, null, null, null));
    notesOptionsPanel.add(new Spacer(), new GridConstraints(0, 1, 1, 1, 8, 0, 1, 1, new Dimension(10, -1), new Dimension(10, -1), new Dimension(10, -1)));
    notesOptionsPanel.add(new Spacer(), new GridConstraints(0, 2, 1, 1, 0, 1, 6, 1, null, null, null));
    final JPanel panel43 = new JPanel();
    panel43.setLayout(new GridLayoutManager(1, 6, new Insets(0, 0, 0, 0), -1, -1, false, false));
    panel41.add(panel43, new GridConstraints(4, 0, 1, 2, 0, 3, 3, 3, null, null, null));
    notesDeletionsCheck = new JCheckBox();
    notesDeletionsCheck.setText("Synchronize deletions to IBM Notes");
    notesDeletionsCheck.setMnemonic('Y');
    notesDeletionsCheck.setDisplayedMnemonicIndex(1);
    panel43.add(notesDeletionsCheck, new GridConstraints(0, 0, 1, 1, 8, 0, 3, 0, null, null, null));
    panel43.add(new Spacer(), new GridConstraints(0, 1, 1, 1, 8, 0, 1, 1, new Dimension(10, -1), new Dimension(10, -1), new Dimension(10, -1)));
    final JLabel label41 = new JLabel();
    // Created hidden, like the spinner and label beside it in this row.
    label41.setVisible(false);
    label41.setText("for");
    panel43.add(label41, new GridConstraints(0, 2, 1, 1, 8, 0, 0, 0, null, null, null));
    panel43.add(new Spacer(), new GridConstraints(0, 5, 1, 1, 0, 1, 6, 1, null, null, null));
    final JSpinner spinner1 = new JSpinner();
    spinner1.setVisible(false);
    panel43.add(spinner1, new GridConstraints(0, 3, 1, 1, 8, 0, 1, 0, new Dimension(40, -1), new Dimension(50, -1), new Dimension(50, -1)));
    final JLabel label42 = new JLabel();
    label42.setVisible(false);
    label42.setText("days");
    panel43.add(label42, new GridConstraints(0, 4, 1, 1, 8, 0, 0, 0, null, null, null));
    panel38.add(new Spacer(), new GridConstraints(2, 0, 1, 1, 0, 2, 1, 6, null, null, null));

    // Page 9, Calendar. The first true flag of its GridLayoutManager makes its columns equal in
    // width.
    calendarTab = new JPanel();
    calendarTab.setLayout(new GridLayoutManager(2, 1, new Insets(0, 0, 0, 0), -1, -1, true, false));
    tabs.addTab("9", null, calendarTab, null);
    final JPanel panel44 = new JPanel();
    // Nine rows: header, enable, mode, direction with overwrite, restore, conflict handling, mode
    // label, removed events and timeframe.
    panel44.setLayout(new GridLayoutManager(9, 2, new Insets(5, 5, 5, 5), -1, -1, true, false));
    panel44.setName("tab6");
    calendarTab.add(panel44, new GridConstraints(0, 0, 1, 1, 0, 3, 3, 3, null, null, null));
    final JPanel panel45 = new JPanel();
    panel45.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), -1, -1, false, false));
    panel44.add(panel45, new GridConstraints(2, 0, 1, 2, 0, 3, 3, 3, null, null, null));
    panel45.setBorder(BorderFactory.createTitledBorder(null, "Syncronization mode", 0, 0, null, null));
    calendarTwoWayRadio = new JRadioButton();
    calendarTwoWayRadio.setSelected(false);
    calendarTwoWayRadio.setText("Two-way");
    calendarTwoWayRadio.setMnemonic('T');
    calendarTwoWayRadio.setDisplayedMnemonicIndex(0);
    panel45.add(calendarTwoWayRadio, new GridConstraints(0, 1, 1, 1, 8, 0, 3, 0, null, null, null));
    calendarOneWayRadio = new JRadioButton();
    calendarOneWayRadio.setSelected(false);
    calendarOneWayRadio.setText("One-way");
    calendarOneWayRadio.setMnemonic('O');
    calendarOneWayRadio.setDisplayedMnemonicIndex(0);
    panel45.add(calendarOneWayRadio, new GridConstraints(0, 0, 1, 1, 8, 0, 3, 0, null, null, null));
    calendarConflictPanel = new JPanel();
    calendarConflictPanel.setLayout(new GridLayoutManager(3, 2, new Insets(0, 0, 0, 0), -1, -1, false, false));
    panel44.add(calendarConflictPanel, new GridConstraints(5, 0, 1, 2, 0, 3, 3, 3, null, null, null));
    calendarConflictPanel.setBorder(BorderFactory.createTitledBorder(null, "Conflict handling", 0, 0, null, null));
    calendarLatestWinsRadio = new JRadioButton();
    calendarLatestWinsRadio.setSelected(false);
    calendarLatestWinsRadio.setText("Latest wins");
    calendarLatestWinsRadio.setMnemonic('W');
    calendarLatestWinsRadio.setDisplayedMnemonicIndex(7);
    calendarConflictPanel.add(calendarLatestWinsRadio, new GridConstraints(0, 0, 1, 1, 8, 0, 3, 0, null, null, null));
    calendarConflictPanel.add(new Spacer(), new GridConstraints(0, 1, 1, 1, 0, 1, 6, 1, null, null, null));
    calendarGoogleWinsRadio = new JRadioButton();
    calendarGoogleWinsRadio.setText("Google overwrites Notes");
    calendarGoogleWinsRadio.setMnemonic('I');
    calendarGoogleWinsRadio.setDisplayedMnemonicIndex(13);
    calendarConflictPanel.add(calendarGoogleWinsRadio, new GridConstraints(2, 0, 1, 1, 8, 0, 3, 0, null, null, null));
    calendarNotesWinsRadio = new JRadioButton();
    calendarNotesWinsRadio.setText("Notes overwrites Google");
    calendarNotesWinsRadio.setMnemonic('S');
    calendarNotesWinsRadio.setDisplayedMnemonicIndex(4);
    calendarConflictPanel.add(calendarNotesWinsRadio, new GridConstraints(1, 0, 1, 1, 8, 0, 3, 0, null, null, null));
    calendarDirectionPanel = new JPanel();
    calendarDirectionPanel.setLayout(new GridLayoutManager(2, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
    // Direction takes column 0 of row 3, and the overwrite box takes column 1 of the same row.
    panel44.add(calendarDirectionPanel, new GridConstraints(3, 0, 1, 1, 0, 3, 3, 3, null, null, null));
    calendarDirectionPanel.setBorder(BorderFactory.createTitledBorder(null, "Direction", 0, 0, null, null));
    calendarNotesToGoogleRadio = new JRadioButton();
    calendarNotesToGoogleRadio.setText("Notes to Google");
    calendarNotesToGoogleRadio.setMnemonic('N');
    calendarNotesToGoogleRadio.setDisplayedMnemonicIndex(0);
    calendarDirectionPanel.add(calendarNotesToGoogleRadio, new GridConstraints(0, 0, 1, 1, 8, 0, 3, 0, null, null, null));
    calendarGoogleToNotesRadio = new JRadioButton();
    calendarGoogleToNotesRadio.setText("Google to Notes");
    calendarGoogleToNotesRadio.setMnemonic('G');
    calendarGoogleToNotesRadio.setDisplayedMnemonicIndex(0);
    calendarDirectionPanel.add(calendarGoogleToNotesRadio, new GridConstraints(1, 0, 1, 1, 8, 0, 3, 0, null, null, null));
    calendarOverwritePanel = new JPanel();
    calendarOverwritePanel.setLayout(new GridLayoutManager(2, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
    panel44.add(calendarOverwritePanel, new GridConstraints(3, 1, 1, 1, 0, 3, 3, 3, null, null, null));
    calendarOverwritePanel.setBorder(BorderFactory.createTitledBorder(null, "Conflict handling", 0, 0, null, null));
    calendarAlwaysOverwriteRadio = new JRadioButton();
    calendarAlwaysOverwriteRadio.setText("Always overwrite");
    calendarAlwaysOverwriteRadio.setMnemonic('A');
    calendarAlwaysOverwriteRadio.setDisplayedMnemonicIndex(0);
    calendarOverwritePanel.add(calendarAlwaysOverwriteRadio, new GridConstraints(0, 0, 1, 1, 8, 0, 3, 0, null, null, null));
    calendarNewerOverwriteRadio = new JRadioButton();
    calendarNewerOverwriteRadio.setText("Overwrite with newer data");
    calendarNewerOverwriteRadio.setMnemonic('V');
    calendarNewerOverwriteRadio.setDisplayedMnemonicIndex(1);
    calendarOverwritePanel.add(calendarNewerOverwriteRadio, new GridConstraints(1, 0, 1, 1, 8, 0, 3, 0, null, null, null));
    final JPanel panel46 = new JPanel();
    panel46.setLayout(new GridLayoutManager(1, 1, new Insets(0, 6, 0, 0), -1, -1, false, false));
    panel44.add(panel46, new GridConstraints(1, 0, 1, 2, 0, 3, 3, 3, null, null, null));
    calendarSyncCheck = new JCheckBox();
    calendarSyncCheck.setHorizontalAlignment(10);
    calendarSyncCheck.setName("enableSync");
    calendarSyncCheck.setText("Enable calendar synchronization");
    calendarSyncCheck.setMnemonic('E');
    calendarSyncCheck.setDisplayedMnemonicIndex(0);
    calendarSyncCheck.setOpaque(false);
    panel46.add(calendarSyncCheck, new GridConstraints(0, 0, 1, 1, 8, 0, 3, 0, null, null, null));
    final JPanel panel47 = new JPanel();
    panel47.setLayout(new GridLayoutManager(1, 1, new Insets(5, 5, 5, 0), -1, -1, false, false));
    panel44.add(panel47, new GridConstraints(6, 0, 1, 2, 0, 3, 3, 3, null, null, null));
    calendarModeLabel = new JLabel();
    calendarModeLabel.setText("Sync Mode Placeholder");
    panel47.add(calendarModeLabel, new GridConstraints(0, 0, 1, 1, 8, 0, 0, 0, null, null, null));
    final JPanel panel48 = new JPanel();
    panel48.setLayout(new GridLayoutManager(1, 1, new Insets(0, 6, 0, 0), -1, -1, false, false));
    panel44.add(panel48, new GridConstraints(7, 0, 1, 2, 0, 3, 3, 3, null, null, null));
    calendarRemovedCheck = new JCheckBox();
    calendarRemovedCheck.setText("Syncronize removed events");
    calendarRemovedCheck.setMnemonic('M');
    calendarRemovedCheck.setDisplayedMnemonicIndex(13);
    panel48.add(calendarRemovedCheck, new GridConstraints(0, 0, 1, 1, 8, 0, 3, 0, null, null, null));
    final JPanel panel49 = new JPanel();
    panel49.setLayout(new GridLayoutManager(1, 1, new Insets(0, 6, 0, 0), -1, -1, false, false));
    panel44.add(panel49, new GridConstraints(4, 0, 1, 1, 0, 3, 3, 3, null, null, null));
    restoreEventsCheck = new JCheckBox();
    restoreEventsCheck.setText("Restore removed events");
    restoreEventsCheck.setMnemonic('R');
    restoreEventsCheck.setDisplayedMnemonicIndex(0);
    panel49.add(restoreEventsCheck, new GridConstraints(0, 0, 1, 1, 8, 0, 3, 0, null, null, null));
    final JPanel panel50 = new JPanel();
    panel50.setLayout(new BorderLayout(-1, 10));
    panel44.add(panel50, new GridConstraints(0, 0, 1, 2, 0, 3, 3, 3, null, null, null));
    panel50.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0), "", 0, 0, null, new Color(-16777216)));
    final JLabel label43 = new JLabel();
    Font label43Font = label43.getFont();
    label43.setFont(new Font(label43Font.getName(), Font.BOLD, 14));
    label43.setText("Placeholder");
    label43.setHorizontalAlignment(11);
    label43.setHorizontalTextPosition(11);
    panel50.add(label43, BorderLayout.EAST);
    final JSeparator separator10 = new JSeparator();
    separator10.setOrientation(0);
    panel50.add(separator10, BorderLayout.SOUTH);
    panel50.add(new Spacer(), BorderLayout.CENTER);
    final JLabel label44 = new JLabel();
    label44.setText("Calendar");
    label44.setIcon(new ImageIcon(getClass().getResource("/res/Contacts.png")));
    panel50.add(label44, BorderLayout.WEST);
    final JPanel panel51 = new JPanel();
    panel51.setLayout(new GridLayoutManager(3, 4, new Insets(0, 0, 0, 0), -1, -1, false, false));
    panel51.setName("asd");
    panel51.setToolTipText("");
    panel44.add(panel51, new GridConstraints(8, 0, 1, 2, 0, 3, 3, 3, null, null, null));
    // Sync timeframe: the number of days back and the number of days ahead, where 0 means
    // unlimited.
    panel51.setBorder(BorderFactory.createTitledBorder(null, "Synchronization timeframe", 0, 0, null, null));
    panel51.add(new Spacer(), new GridConstraints(0, 3, 1, 1, 0, 1, 6, 1, null, null, null));
    final JLabel label45 = new JLabel();
    label45.setText("From");
    panel51.add(label45, new GridConstraints(0, 0, 1, 1, 8, 0, 0, 0, null, null, null));
    final JLabel label46 = new JLabel();
    label46.setText("To");
    panel51.add(label46, new GridConstraints(1, 0, 1, 1, 8, 0, 0, 0, null, null, null));
    calendarSyncFromField = new JTextField();
    // 4 is SwingConstants.RIGHT, so the digits line up at the right edge. The constructor installs
    // DigitsOnlyFilter on both day fields.
    calendarSyncFromField.setHorizontalAlignment(4);
    panel51.add(calendarSyncFromField, new GridConstraints(0, 1, 1, 1, 8, 0, 2, 0, null, new Dimension(50, -1), new Dimension(50, -1)));
    calendarSyncToField = new JTextField();
    calendarSyncToField.setHorizontalAlignment(4);
    panel51.add(calendarSyncToField, new GridConstraints(1, 1, 1, 1, 8, 0, 2, 0, null, new Dimension(50, -1), new Dimension(50, -1)));
    final JLabel label47 = new JLabel();
    label47.setText("0 = Unlimited");
    panel51.add(label47, new GridConstraints(2, 1, 1, 3, 8, 0, 0, 0, null, null, null));
    final JLabel label48 = new JLabel();
    label48.setText("Number of days sync from");
    panel51.add(label48, new GridConstraints(0, 2, 1, 1, 8, 0, 0, 0, null, null, null));
    final JLabel label49 = new JLabel();
    label49.setText("Number of days sync to");
    panel51.add(label49, new GridConstraints(1, 2, 1, 1, 8, 0, 0, 0, null, null, null));
    calendarTab.add(new Spacer(), new GridConstraints(1, 0, 1, 1, 0, 2, 1, 6, null, null, null));

    // Page 10, Calendar IBM Notes: calendar location, calendar path and two options.
    final JPanel panel52 = new JPanel();
    panel52.setLayout(new GridLayoutManager(6, 1, new Insets(5, 5, 5, 5), -1, -1, false, false));
    tabs.addTab("10", null, panel52, null);
    final JPanel panel53 = new JPanel();
    panel53.setLayout(new BorderLayout(-1, 10));
    panel52.add(panel53, new GridConstraints(0, 0, 1, 1, 0, 3, 3, 3, null, null, null));
    panel53.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0), "", 0, 0, null, new Color(-16777216)));
    final JLabel label50 = new JLabel();
    Font label50Font = label50.getFont();
    label50.setFont(new Font(label50Font.getName(), Font.BOLD, 14));
    label50.setText("Placeholder");
    label50.setHorizontalAlignment(11);
    label50.setHorizontalTextPosition(11);
    panel53.add(label50, BorderLayout.EAST);
    final JSeparator separator11 = new JSeparator();
    separator11.setOrientation(0);
    panel53.add(separator11, BorderLayout.SOUTH);
    panel53.add(new Spacer(), BorderLayout.CENTER);
    final JLabel label51 = new JLabel();
    label51.setText("Calendar IBM Notes");
    label51.setIcon(new ImageIcon(getClass().getResource("/res/Contacts.png")));
    panel53.add(label51, BorderLayout.WEST);
    panel52.add(new Spacer(), new GridConstraints(5, 0, 1, 1, 0, 2, 1, 6, null, null, null));
    storeCalendarNameCheck = new JCheckBox();
    storeCalendarNameCheck.setLabel("Store Google Calendar name in \"Category\" field");
    storeCalendarNameCheck.setText("Store Google Calendar name in \"Category\" field");
    storeCalendarNameCheck.setMnemonic('C');
    storeCalendarNameCheck.setDisplayedMnemonicIndex(13);
    panel52.add(storeCalendarNameCheck, new GridConstraints(3, 0, 1, 1, 8, 0, 3, 0, null, null, null));
    excludeICalendarFeedCheck = new JCheckBox();
    excludeICalendarFeedCheck.setText("Exclude events created by \"Add iCalendar feed\" in Eclipse-based client");
    excludeICalendarFeedCheck.setMnemonic('E');
    excludeICalendarFeedCheck.setDisplayedMnemonicIndex(0);
    panel52.add(excludeICalendarFeedCheck, new GridConstraints(4, 0, 1, 1, 8, 0, 3, 0, null, null, null));
    final JPanel panel54 = new JPanel();
    panel54.setLayout(new GridLayoutManager(2, 2, new Insets(0, 0, 0, 0), -1, -1, false, false));
    // The two extra arguments are indent 0 and useParentLayout true, so this box's grid lines up
    // with the page grid.
    panel52.add(panel54, new GridConstraints(1, 0, 1, 1, 0, 3, 3, 3, null, null, null, 0, true));
    panel54.setBorder(BorderFactory.createTitledBorder(null, "Calendar location", 0, 0, null, null));
    calendarManualRadio = new JRadioButton();
    calendarManualRadio.setText("Defined Manually");
    calendarManualRadio.setMnemonic('E');
    calendarManualRadio.setDisplayedMnemonicIndex(1);
    panel54.add(calendarManualRadio, new GridConstraints(1, 0, 1, 1, 8, 0, 3, 0, null, null, null));
    calendarDefaultDbRadio = new JRadioButton();
    calendarDefaultDbRadio.setText("Default Mail Database");
    calendarDefaultDbRadio.setMnemonic('D');
    calendarDefaultDbRadio.setDisplayedMnemonicIndex(0);
    panel54.add(calendarDefaultDbRadio, new GridConstraints(0, 0, 1, 1, 8, 0, 3, 0, null, null, null));
    panel54.add(new Spacer(), new GridConstraints(0, 1, 1, 1, 0, 1, 6, 1, null, null, null));
    calendarPathPanel = new JPanel();
    calendarPathPanel.setLayout(new GridLayoutManager(3, 2, new Insets(5, 5, 5, 5), -1, 5, false, false));
    panel52.add(calendarPathPanel, new GridConstraints(2, 0, 1, 1, 0, 3, 3, 3, null, null, null, 0, true));
    calendarPathPanel.setBorder(BorderFactory.createTitledBorder(null, "Calendar path", 0, 0, null, null));
    final JLabel label52 = new JLabel();
    label52.setText("Database location:");
    calendarPathPanel.add(label52, new GridConstraints(0, 0, 1, 1, 9, 0, 0, 0, null, null, null));
    final JPanel panel55 = new JPanel();
    panel55.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), -1, -1, false, false));
    calendarPathPanel.add(panel55, new GridConstraints(0, 1, 1, 1, 0, 3, 3, 3, null, null, null));
    calendarServerRadio = new JRadioButton();
    calendarServerRadio.setText("Server");
    calendarServerRadio.setMnemonic('S');
    calendarServerRadio.setDisplayedMnemonicIndex(0);
    panel55.add(calendarServerRadio, new GridConstraints(0, 0, 1, 1, 8, 0, 3, 0, null, null, null));
    calendarLocalRadio = new JRadioButton();
    calendarLocalRadio.setText("Local Workstation");
    calendarLocalRadio.setMnemonic('L');
    calendarLocalRadio.setDisplayedMnemonicIndex(0);
    panel55.add(calendarLocalRadio, new GridConstraints(0, 1, 1, 1, 8, 0, 3, 0, null, null, null));
    final JLabel label53 = new JLabel();
    label53.setText("Server:");
    label53.setDisplayedMnemonic('V');
    label53.setDisplayedMnemonicIndex(3);
    calendarPathPanel.add(label53, new GridConstraints(1, 0, 1, 1, 8, 0, 0, 0, null, null, null));
    calendarServerField = new JTextField();
    calendarPathPanel.add(calendarServerField, new GridConstraints(1, 1, 1, 1, 8, 1, 6, 0, null, new Dimension(150, -1), null));
    final JLabel label54 = new JLabel();
    label54.setText("Database path:");
    label54.setDisplayedMnemonic('B');
    label54.setDisplayedMnemonicIndex(4);
    calendarPathPanel.add(label54, new GridConstraints(2, 0, 1, 1, 8, 0, 0, 0, null, null, null));
    calendarDatabasePathField = new JTextField();
    calendarPathPanel.add(calendarDatabasePathField, new GridConstraints(2, 1, 1, 1, 8, 1, 6, 0, null, new Dimension(150, -1), null));

    // Page 11, Calendar Google: the calendar list, the default calendar and the handling of a
    // removed calendar.
    final JPanel panel56 = new JPanel();
    panel56.setLayout(new GridLayoutManager(4, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
    tabs.addTab("11", null, panel56, null);
    final JPanel panel57 = new JPanel();
    panel57.setLayout(new BorderLayout(-1, 10));
    panel56.add(panel57, new GridConstraints(0, 0, 1, 1, 0, 3, 3, 3, null, null, null));
    panel57.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0), "", 0, 0, null, new Color(-16777216)));
    final JLabel label55 = new JLabel();
    Font label55Font = label55.getFont();
    label55.setFont(new Font(label55Font.getName(), Font.BOLD, 14));
    label55.setText("Placeholder");
    label55.setHorizontalAlignment(11);
    label55.setHorizontalTextPosition(11);
    panel57.add(label55, BorderLayout.EAST);
    final JSeparator separator12 = new JSeparator();
    separator12.setOrientation(0);
    panel57.add(separator12, BorderLayout.SOUTH);
    panel57.add(new Spacer(), BorderLayout.CENTER);
    final JLabel label56 = new JLabel();
    label56.setText("Calendar Google");
    label56.setIcon(new ImageIcon(getClass().getResource("/res/Contacts.png")));
    panel57.add(label56, BorderLayout.WEST);
    final JPanel panel58 = new JPanel();
    panel58.setLayout(new GridLayoutManager(3, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
    panel56.add(panel58, new GridConstraints(1, 0, 1, 1, 0, 3, 3, 3, null, null, null));
    final JPanel panel59 = new JPanel();
    panel59.setLayout(new GridLayoutManager(2, 2, new Insets(5, 5, 5, 5), -1, 5, false, false));
    panel58.add(panel59, new GridConstraints(0, 0, 1, 1, 0, 3, 3, 3, null, null, null));
    panel59.setBorder(BorderFactory.createTitledBorder(null, "List of Google calendars", 0, 0, null, null));
    retrieveCalendarsButton = new JButton();
    retrieveCalendarsButton.setText("Retrieve Calendars");
    retrieveCalendarsButton.setMnemonic('R');
    retrieveCalendarsButton.setDisplayedMnemonicIndex(0);
    panel59.add(retrieveCalendarsButton, new GridConstraints(0, 1, 1, 1, 0, 1, 3, 0, null, null, null));
    panel59.add(new Spacer(), new GridConstraints(0, 0, 1, 1, 0, 1, 6, 1, null, null, null));
    final JScrollPane scrollPane2 = new JScrollPane();
    // The list fills both columns of its box and can grow in both directions.
    panel59.add(scrollPane2, new GridConstraints(1, 0, 1, 2, 0, 3, 7, 7, null, null, null));
    calendarList = new JList();
    scrollPane2.setViewportView(calendarList);
    final JPanel panel60 = new JPanel();
    panel60.setLayout(new GridLayoutManager(1, 2, new Insets(5, 5, 5, 5), -1, -1, false, false));
    panel58.add(panel60, new GridConstraints(1, 0, 1, 1, 0, 3, 3, 3, null, null, null));
    final JLabel label57 = new JLabel();
    label57.setText("Default calendar:");
    label57.setDisplayedMnemonic('D');
    label57.setDisplayedMnemonicIndex(0);
    panel60.add(label57, new GridConstraints(0, 0, 1, 1, 8, 0, 0, 0, null, null, null));
    defaultCalendarCombo = new JComboBox();
    panel60.add(defaultCalendarCombo, new GridConstraints(0, 1, 1, 1, 8, 1, 2, 0, null, null, null));
    final JPanel panel61 = new JPanel();
    panel61.setLayout(new GridLayoutManager(4, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
    panel58.add(panel61, new GridConstraints(2, 0, 1, 1, 0, 3, 3, 3, null, null, null));
    panel61.setBorder(BorderFactory.createTitledBorder(null, "If synchronized calendar is removed", 0, 0, null, null));
    final JRadioButton doNothingRadio = new JRadioButton();
    doNothingRadio.setText("Do nothing");
    doNothingRadio.setMnemonic('N');
    doNothingRadio.setDisplayedMnemonicIndex(3);
    panel61.add(doNothingRadio, new GridConstraints(0, 0, 1, 1, 8, 0, 3, 0, null, null, null));
    final JRadioButton resyncRadio = new JRadioButton();
    resyncRadio.setText("Resync calendar with another calendar:");
    resyncRadio.setMnemonic('A');
    resyncRadio.setDisplayedMnemonicIndex(21);
    panel61.add(resyncRadio, new GridConstraints(1, 0, 1, 1, 8, 0, 3, 0, null, null, null));
    final JPanel panel62 = new JPanel();
    panel62.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), -1, -1, false, false));
    panel61.add(panel62, new GridConstraints(2, 0, 1, 1, 0, 3, 3, 3, null, null, null));
    moveToCalendarCombo = new JComboBox();
    panel62.add(moveToCalendarCombo, new GridConstraints(0, 1, 1, 1, 8, 1, 2, 0, null, null, null));
    panel62.add(new Spacer(), new GridConstraints(0, 0, 1, 1, 0, 1, 6, 1, null, null, null));
    final JRadioButton removeEventsRadio = new JRadioButton();
    removeEventsRadio.setText("Remove its events from IBM Notes");
    removeEventsRadio.setMnemonic('R');
    removeEventsRadio.setDisplayedMnemonicIndex(0);
    panel61.add(removeEventsRadio, new GridConstraints(3, 0, 1, 1, 8, 0, 3, 0, null, null, null));
    panel56.add(new Spacer(), new GridConstraints(3, 0, 1, 1, 0, 2, 1, 6, null, null, null));
    final JPanel panel63 = new JPanel();
    panel63.setLayout(new GridLayoutManager(1, 1, new Insets(5, 5, 5, 5), -1, 5, false, false));
    panel56.add(panel63, new GridConstraints(2, 0, 1, 1, 0, 3, 3, 3, null, null, null));
    panel63.setBorder(BorderFactory.createTitledBorder(null, "Other options", 0, 0, null, null));
    final JCheckBox checkBox1 = new JCheckBox();
    checkBox1.setText("Make data compatible with Sony device");
    checkBox1.setMnemonic('M');
    checkBox1.setDisplayedMnemonicIndex(0);
    panel63.add(checkBox1, new GridConstraints(0, 0, 1, 1, 8, 0, 3, 0, null, null, null));

    // Page 12, Calendar Privacy: field check boxes for each direction and the default event
    // options.
    final JPanel panel64 = new JPanel();
    panel64.setLayout(new GridLayoutManager(7, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
    tabs.addTab("12", null, panel64, null);
    final JPanel panel65 = new JPanel();
    panel65.setLayout(new BorderLayout(-1, 10));
    panel64.add(panel65, new GridConstraints(0, 0, 1, 1, 0, 3, 3, 3, null, null, null));
    panel65.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0), "", 0, 0, null, new Color(-16777216)));
    final JLabel label58 = new JLabel();
    Font label58Font = label58.getFont();
    label58.setFont(new Font(label58Font.getName(), Font.BOLD, 14));
    label58.setText("Placeholder");
    label58.setHorizontalAlignment(11);
    label58.setHorizontalTextPosition(11);
    panel65.add(label58, BorderLayout.EAST);
    final JSeparator separator13 = new JSeparator();
    separator13.setOrientation(0);
    panel65.add(separator13, BorderLayout.SOUTH);
    panel65.add(new Spacer(), BorderLayout.CENTER);
    final JLabel label59 = new JLabel();
    label59.setText("Calendar Privacy");
    label59.setIcon(new ImageIcon(getClass().getResource("/res/Contacts.png")));
    panel65.add(label59, BorderLayout.WEST);
    final JPanel panel66 = new JPanel();
    panel66.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
    panel64.add(panel66, new GridConstraints(1, 0, 1, 1, 0, 3, 3, 3, null, null, null));
    final JPanel panel67 = new JPanel();
    panel67.setLayout(new GridLayoutManager(1, 1, new Insets(5, 5, 5, 5), -1, 5, false, false));
    panel66.add(panel67, new GridConstraints(0, 0, 1, 1, 0, 3, 3, 3, null, null, null));
    final JTextPane textPane1 = new JTextPane();
    textPane1.setEditable(false);
    textPane1.setEnabled(false);
    textPane1.setText("To disable synchronization of certain fields in the specific direction please disable corresponding check-boxes below.");
    panel67.add(textPane1, new GridConstraints(0, 0, 1, 1, 0, 3, 6, 6, null, new Dimension(150, 20), null));
    panel64.add(new Spacer(), new GridConstraints(6, 0, 1, 1, 0, 2, 1, 6, null, null, null));
    final JPanel panel68 = new JPanel();
    // Equal-width columns keep the field check boxes in a regular grid.
    panel68.setLayout(new GridLayoutManager(3, 2, new Insets(0, 0, 0, 0), -1, -1, true, false));
    panel64.add(panel68, new GridConstraints(2, 0, 1, 1, 0, 3, 3, 3, null, null, null));
    panel68.setBorder(BorderFactory.createTitledBorder(null, "Send these Lotus Notes fields to Google Calendar", 0, 0, null, null));
    final JCheckBox checkBox2 = new JCheckBox();
    checkBox2.setText("What (Subject)");
    panel68.add(checkBox2, new GridConstraints(0, 0, 1, 1, 8, 0, 3, 0, null, null, null));
    final JCheckBox checkBox3 = new JCheckBox();
    checkBox3.setText("Location");
    panel68.add(checkBox3, new GridConstraints(0, 1, 1, 1, 8, 0, 3, 0, null, null, null));
    final JCheckBox checkBox4 = new JCheckBox();
    checkBox4.setText("Description");
    panel68.add(checkBox4, new GridConstraints(1, 0, 1, 1, 8, 0, 3, 0, null, null, null));
    final JCheckBox checkBox5 = new JCheckBox();
    checkBox5.setText("Invitees");
    panel68.add(checkBox5, new GridConstraints(2, 0, 1, 1, 8, 0, 3, 0, null, null, null));
    final JCheckBox checkBox6 = new JCheckBox();
    checkBox6.setText("Rooms");
    panel68.add(checkBox6, new GridConstraints(1, 1, 1, 1, 8, 0, 3, 0, null, null, null));
    final JCheckBox checkBox7 = new JCheckBox();
    checkBox7.setText("Resources");
    panel68.add(checkBox7, new GridConstraints(2, 1, 1, 1, 8, 0, 3, 0, null, null, null));
    final JPanel panel69 = new JPanel();
    panel69.setLayout(new GridLayoutManager(2, 2, new Insets(0, 0, 0, 0), -1, -1, true, false));
    panel64.add(panel69, new GridConstraints(3, 0, 1, 1, 0, 3, 3, 3, null, null, null));
    panel69.setBorder(BorderFactory.createTitledBorder(null, "Send these Google Calendar fields to Lotus Notes", 0, 0, null, null));
    final JCheckBox checkBox8 = new JCheckBox();
    checkBox8.setText("What (Subject)");
    panel69.add(checkBox8, new GridConstraints(0, 0, 1, 1, 8, 0, 3, 0, null, null, null));
    final JCheckBox checkBox9 = new JCheckBox();
    checkBox9.setText("Guests (Invitees)");
    panel69.add(checkBox9, new GridConstraints(0, 1, 1, 1, 8, 0, 3, 0, null, null, null));
    final JCheckBox checkBox10 = new JCheckBox();
    checkBox10.setText("Description");
    panel69.add(checkBox10, new GridConstraints(1, 0, 1, 1, 8, 0, 3, 0, null, null, null));
    final JCheckBox checkBox11 = new JCheckBox();
    checkBox11.setText("Where (Location)");
    panel69.add(checkBox11, new GridConstraints(1, 1, 1, 1, 8, 0, 3, 0, null, null, null));
    final JPanel panel70 = new JPanel();
    panel70.setLayout(new GridLayoutManager(7, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
    panel64.add(panel70, new GridConstraints(4, 0, 1, 1, 0, 3, 3, 3, null, null, null));
    panel70.setBorder(BorderFactory.createTitledBorder(null, "Default options for events in Google Calendar", 0, 0, null, null));
    final JCheckBox checkBox12 = new JCheckBox();
    checkBox12.setText("Event is marked Private");
    panel70.add(checkBox12, new GridConstraints(0, 0, 1, 1, 8, 0, 3, 0, null, null, null));
    final JCheckBox checkBox13 = new JCheckBox();
    checkBox13.setText("Allow SMS notification");
    panel70.add(checkBox13, new GridConstraints(6, 0, 1, 1, 8, 0, 3, 0, null, null, null));
    final JCheckBox checkBox14 = new JCheckBox();
    checkBox14.setText("Synchronize reminder");
    panel70.add(checkBox14, new GridConstraints(5, 0, 1, 1, 8, 0, 3, 0, null, null, null));
    final JCheckBox checkBox15 = new JCheckBox();
    checkBox15.setText("Guest can see guests list");
    panel70.add(checkBox15, new GridConstraints(4, 0, 1, 1, 8, 0, 3, 0, null, null, null));
    final JCheckBox checkBox16 = new JCheckBox();
    checkBox16.setText("Guest can invite others");
    panel70.add(checkBox16, new GridConstraints(3, 0, 1, 1, 8, 0, 3, 0, null, null, null));
    final JCheckBox checkBox17 = new JCheckBox();
    checkBox17.setText("Guest can edit event");
    panel70.add(checkBox17, new GridConstraints(2, 0, 1, 1, 8, 0, 3, 0, null, null, null));
    final JCheckBox checkBox18 = new JCheckBox();
    checkBox18.setText("Use Google default privacy");
    panel70.add(checkBox18, new GridConstraints(1, 0, 1, 1, 8, 0, 3, 0, null, null, null));
    final JPanel panel71 = new JPanel();
    panel71.setLayout(new GridLayoutManager(1, 3, new Insets(0, 0, 0, 0), -1, -1, false, false));
    panel64.add(panel71, new GridConstraints(5, 0, 1, 1, 0, 3, 3, 3, null, null, null));
    panel71.setBorder(BorderFactory.createTitledBorder(null, "Default privacy options for events in Lotus Calendar", 0, 0, null, null));
    final JRadioButton privateRadio = new JRadioButton();
    privateRadio.setText("Private");
    panel71.add(privateRadio, new GridConstraints(0, 0, 1, 1, 8, 0, 3, 0, null, null, null));
    final JRadioButton publicRadio = new JRadioButton();
    publicRadio.setText("Public");
    panel71.add(publicRadio, new GridConstraints(0, 1, 1, 1, 8, 0, 3, 0, null, null, null));
    final JRadioButton googleDefaultRadio = new JRadioButton();
    googleDefaultRadio.setText("Google default");
    panel71.add(googleDefaultRadio, new GridConstraints(0, 2, 1, 1, 8, 0, 3, 0, null, null, null));

    contactsPanel = new JPanel();
    // Eleven rows (equal-width columns): header, enable, mode, direction/overwrite, restore,
    // conflict, mode label, removed, skip-empty, first run, filler.
    contactsPanel.setLayout(new GridLayoutManager(11, 2, new Insets(5, 5, 5, 5), -1, -1, true, false));
    // Page 13, Contacts; its eleven rows are described above.
    tabs.addTab("13", null, contactsPanel, null);
    final JPanel panel72 = new JPanel();
    panel72.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), -1, -1, true, false));
    contactsPanel.add(panel72, new GridConstraints(2, 0, 1, 2, 0, 3, 3, 3, null, null, null));
    panel72.setBorder(BorderFactory.createTitledBorder(null, "Syncronization mode", 0, 0, null, null));
    contactsTwoWayRadio = new JRadioButton();
    contactsTwoWayRadio.setSelected(false);
    contactsTwoWayRadio.setText("Two-way");
    contactsTwoWayRadio.setMnemonic('T');
    contactsTwoWayRadio.setDisplayedMnemonicIndex(0);
    panel72.add(contactsTwoWayRadio, new GridConstraints(0, 1, 1, 1, 8, 0, 3, 0, null, null, null));
    contactsOneWayRadio = new JRadioButton();
    contactsOneWayRadio.setSelected(false);
    contactsOneWayRadio.setText("One-way");
    contactsOneWayRadio.setMnemonic('O');
    contactsOneWayRadio.setDisplayedMnemonicIndex(0);
    panel72.add(contactsOneWayRadio, new GridConstraints(0, 0, 1, 1, 8, 0, 3, 0, null, null, null));
    contactsConflictPanel = new JPanel();
    contactsConflictPanel.setLayout(new GridLayoutManager(3, 2, new Insets(0, 0, 0, 0), -1, -1, false, false));
    contactsPanel.add(contactsConflictPanel, new GridConstraints(5, 0, 1, 2, 0, 3, 3, 3, null, null, null));
    contactsConflictPanel.setBorder(BorderFactory.createTitledBorder(null, "Conflict handling", 0, 0, null, null));
    contactsLatestWinsRadio = new JRadioButton();
    contactsLatestWinsRadio.setSelected(false);
    contactsLatestWinsRadio.setText("Latest wins");
    contactsLatestWinsRadio.setMnemonic('W');
    contactsLatestWinsRadio.setDisplayedMnemonicIndex(7);
    contactsConflictPanel.add(contactsLatestWinsRadio, new GridConstraints(0, 0, 1, 1, 8, 0, 3, 0, null, null, null));
    contactsConflictPanel.add(new Spacer(), new GridConstraints(0, 1, 1, 1, 0, 1, 6, 1, null, null, null));
    contactsGoogleWinsRadio = new JRadioButton();
    contactsGoogleWinsRadio.setText("Google overwrites Notes");
    contactsGoogleWinsRadio.setMnemonic('I');
    contactsGoogleWinsRadio.setDisplayedMnemonicIndex(13);
    contactsConflictPanel.add(contactsGoogleWinsRadio, new GridConstraints(2, 0, 1, 1, 8, 0, 3, 0, null, null, null));
    contactsNotesWinsRadio = new JRadioButton();
    contactsNotesWinsRadio.setText("Notes overwrites Google");
    contactsNotesWinsRadio.setMnemonic('S');
    contactsNotesWinsRadio.setDisplayedMnemonicIndex(4);
    contactsConflictPanel.add(contactsNotesWinsRadio, new GridConstraints(1, 0, 1, 1, 8, 0, 3, 0, null, null, null));
    firstRunPanel = new JPanel();
    firstRunPanel.setLayout(new GridLayoutManager(3, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
    contactsPanel.add(firstRunPanel, new GridConstraints(9, 0, 1, 2, 0, 3, 3, 3, null, null, null));
    firstRunPanel.setBorder(BorderFactory.createTitledBorder(null, "Process contacts on the first run", 0, 0, null, null));
    contactsReplaceFromNotesRadio = new JRadioButton();
    // HTML text lets the long option wrap at the <br>.
    contactsReplaceFromNotesRadio.setLabel("<html>Remove all Google contacts and overwrite with contacts from <br>IBM Notes</html>");
    contactsReplaceFromNotesRadio.setText("<html>Remove all Google contacts and overwrite with contacts from <br>IBM Notes</html>");
    firstRunPanel.add(contactsReplaceFromNotesRadio, new GridConstraints(1, 0, 1, 1, 8, 0, 3, 0, null, null, null));
    contactsMergeRadio = new JRadioButton();
    contactsMergeRadio.setLabel("<html>Merge IBM Notes and Google contacts. Note, if you have <br>the same contacts on both sides, they will be duplicated, and you'll <br>need to clean them up manually</html>");
    contactsMergeRadio.setText("<html>Merge IBM Notes and Google contacts. Note, if you have <br>the same contacts on both sides, they will be duplicated, and you'll <br>need to clean them up manually</html>");
    firstRunPanel.add(contactsMergeRadio, new GridConstraints(0, 0, 1, 1, 8, 0, 3, 0, null, null, null));
    contactsReplaceFromGoogleRadio = new JRadioButton();
    contactsReplaceFromGoogleRadio.setLabel("<html>Remove all IBM Notes contacts and overwrite with contacts <br>from Google</html>");
    contactsReplaceFromGoogleRadio.setText("<html>Remove all IBM Notes contacts and overwrite with contacts <br>from Google</html>");
    contactsReplaceFromGoogleRadio.setInheritsPopupMenu(true);
    firstRunPanel.add(contactsReplaceFromGoogleRadio, new GridConstraints(2, 0, 1, 1, 8, 0, 3, 0, null, null, null));
    contactsDirectionPanel = new JPanel();
    contactsDirectionPanel.setLayout(new GridLayoutManager(2, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
    contactsPanel.add(contactsDirectionPanel, new GridConstraints(3, 0, 1, 1, 0, 3, 3, 3, null, null, null));
    contactsDirectionPanel.setBorder(BorderFactory.createTitledBorder(null, "Direction", 0, 0, null, null));
    contactsNotesToGoogleRadio = new JRadioButton();
    contactsNotesToGoogleRadio.setText("Notes to Google");
    contactsNotesToGoogleRadio.setMnemonic('N');
    contactsNotesToGoogleRadio.setDisplayedMnemonicIndex(0);
    contactsDirectionPanel.add(contactsNotesToGoogleRadio, new GridConstraints(0, 0, 1, 1, 8, 0, 3, 0, null, null, null));
    contactsGoogleToNotesRadio = new JRadioButton();
    contactsGoogleToNotesRadio.setText("Google to Notes");
    contactsGoogleToNotesRadio.setMnemonic('G');
    contactsGoogleToNotesRadio.setDisplayedMnemonicIndex(0);
    contactsDirectionPanel.add(contactsGoogleToNotesRadio, new GridConstraints(1, 0, 1, 1, 8, 0, 3, 0, null, null, null));
    contactsOverwritePanel = new JPanel();
    contactsOverwritePanel.setLayout(new GridLayoutManager(2, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
    contactsPanel.add(contactsOverwritePanel, new GridConstraints(3, 1, 1, 1, 0, 3, 3, 3, null, null, null));
    contactsOverwritePanel.setBorder(BorderFactory.createTitledBorder(null, "Conflict handling", 0, 0, null, null));
    contactsAlwaysOverwriteRadio = new JRadioButton();
    contactsAlwaysOverwriteRadio.setText("Always overwrite");
    contactsAlwaysOverwriteRadio.setMnemonic('A');
    contactsAlwaysOverwriteRadio.setDisplayedMnemonicIndex(0);
    contactsOverwritePanel.add(contactsAlwaysOverwriteRadio, new GridConstraints(0, 0, 1, 1, 8, 0, 3, 0, null, null, null));
    contactsNewerOverwriteRadio = new JRadioButton();
    contactsNewerOverwriteRadio.setText("Overwrite with newer data");
    contactsNewerOverwriteRadio.setMnemonic('V');
    contactsNewerOverwriteRadio.setDisplayedMnemonicIndex(1);
    contactsOverwritePanel.add(contactsNewerOverwriteRadio, new GridConstraints(1, 0, 1, 1, 8, 0, 3, 0, null, null, null));
    final JPanel panel73 = new JPanel();
    panel73.setLayout(new GridLayoutManager(1, 1, new Insets(0, 6, 0, 0), -1, -1, false, false));
    contactsPanel.add(panel73, new GridConstraints(1, 0, 1, 2, 0, 3, 3, 3, null, null, null));
    contactsSyncCheck = new JCheckBox();
    contactsSyncCheck.setHorizontalAlignment(10);
    contactsSyncCheck.setName("enableSync");
    contactsSyncCheck.setText("Enable contacts synchronization");
    contactsSyncCheck.setMnemonic('E');
    contactsSyncCheck.setDisplayedMnemonicIndex(0);
    contactsSyncCheck.setOpaque(false);
    panel73.add(contactsSyncCheck, new GridConstraints(0, 0, 1, 1, 8, 0, 3, 0, null, null, null));
    final JPanel panel74 = new JPanel();
    panel74.setLayout(new GridLayoutManager(1, 1, new Insets(5, 5, 5, 0), -1, -1, false, false));
    contactsPanel.add(panel74, new GridConstraints(6, 0, 1, 2, 0, 3, 3, 3, null, null, null));
    contactsModeLabel = new JLabel();
    contactsModeLabel.setText("Sync Mode Placeholder");
    panel74.add(contactsModeLabel, new GridConstraints(0, 0, 1, 1, 8, 0, 0, 0, null, null, null));
    final JPanel panel75 = new JPanel();
    panel75.setLayout(new GridLayoutManager(1, 1, new Insets(0, 6, 0, 0), -1, -1, false, false));
    contactsPanel.add(panel75, new GridConstraints(7, 0, 1, 2, 0, 3, 3, 3, null, null, null));
    contactsRemovedCheck = new JCheckBox();
    contactsRemovedCheck.setText("Syncronize removed contacts");
    contactsRemovedCheck.setMnemonic('M');
    contactsRemovedCheck.setDisplayedMnemonicIndex(13);
    panel75.add(contactsRemovedCheck, new GridConstraints(0, 0, 1, 1, 8, 0, 3, 0, null, null, null));
    final JPanel panel76 = new JPanel();
    panel76.setLayout(new GridLayoutManager(1, 1, new Insets(0, 6, 0, 0), -1, -1, false, false));
    contactsPanel.add(panel76, new GridConstraints(8, 0, 1, 2, 0, 3, 3, 3, null, null, null));
    skipEmptyContactsCheck = new JCheckBox();
    skipEmptyContactsCheck.setText("Skip contacts with empty name");
    skipEmptyContactsCheck.setMnemonic('K');
    skipEmptyContactsCheck.setDisplayedMnemonicIndex(1);
    panel76.add(skipEmptyContactsCheck, new GridConstraints(0, 0, 1, 1, 8, 0, 3, 0, null, null, null));
    final JPanel panel77 = new JPanel();
    panel77.setLayout(new GridLayoutManager(1, 1, new Insets(0, 6, 0, 0), -1, -1, false, false));
    contactsPanel.add(panel77, new GridConstraints(4, 0, 1, 1, 0, 3, 3, 3, null, null, null));
    contactsRestoreCheck = new JCheckBox();
    contactsRestoreCheck.setText("Restore Removed Contacts");
    contactsRestoreCheck.setMnemonic('R');
    contactsRestoreCheck.setDisplayedMnemonicIndex(0);
    panel77.add(contactsRestoreCheck, new GridConstraints(0, 0, 1, 1, 8, 0, 3, 0, null, null, null));
    final JPanel panel78 = new JPanel();
    panel78.setLayout(new BorderLayout(-1, 10));
    contactsPanel.add(panel78, new GridConstraints(0, 0, 1, 2, 0, 3, 3, 3, null, null, null));
    panel78.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0), "", 0, 0, null, new Color(-16777216)));
    final JLabel label60 = new JLabel();
    Font label60Font = label60.getFont();
    label60.setFont(new Font(label60Font.getName(), Font.BOLD, 14));
    label60.setText("Placeholder");
    label60.setHorizontalAlignment(11);
    label60.setHorizontalTextPosition(11);
    panel78.add(label60, BorderLayout.EAST);
    final JSeparator separator14 = new JSeparator();
    separator14.setOrientation(0);
    panel78.add(separator14, BorderLayout.SOUTH);
    panel78.add(new Spacer(), BorderLayout.CENTER);
    final JLabel label61 = new JLabel();
    label61.setText("Contacts");
    label61.setIcon(new ImageIcon(getClass().getResource("/res/Contacts.png")));
    panel78.add(label61, BorderLayout.WEST);
    contactsPanel.add(new Spacer(), new GridConstraints(10, 0, 1, 1, 0, 2, 1, 6, null, null, null));

    // Page 14, Contacts IBM Notes: address book type, address book path, group mapping and a My
    // Contacts option.
    final JPanel panel79 = new JPanel();
    panel79.setLayout(new GridLayoutManager(6, 1, new Insets(5, 5, 5, 5), -1, -1, false, false));
    panel79.setName("tab7");
    tabs.addTab("14", null, panel79, null);
    panel79.add(new Spacer(), new GridConstraints(5, 0, 1, 1, 0, 2, 1, 6, null, null, null));
    final JPanel panel80 = new JPanel();
    panel80.setLayout(new GridLayoutManager(3, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
    panel79.add(panel80, new GridConstraints(1, 0, 1, 1, 0, 3, 3, 3, null, null, null));
    panel80.setBorder(BorderFactory.createTitledBorder(null, "Address Book type", 0, 0, null, null));
    addressBookMainRadio = new JRadioButton();
    addressBookMainRadio.setText("Main Personal Address Book");
    addressBookMainRadio.setMnemonic('M');
    addressBookMainRadio.setDisplayedMnemonicIndex(0);
    panel80.add(addressBookMainRadio, new GridConstraints(0, 0, 1, 1, 8, 0, 3, 0, null, null, null));
    addressBookDefaultRadio = new JRadioButton();
    addressBookDefaultRadio.setText("Default Mail Database");
    addressBookDefaultRadio.setMnemonic('D');
    addressBookDefaultRadio.setDisplayedMnemonicIndex(0);
    panel80.add(addressBookDefaultRadio, new GridConstraints(1, 0, 1, 1, 8, 0, 3, 0, null, null, null));
    addressBookManualRadio = new JRadioButton();
    addressBookManualRadio.setText("Defined Manually");
    addressBookManualRadio.setMnemonic('E');
    addressBookManualRadio.setDisplayedMnemonicIndex(1);
    panel80.add(addressBookManualRadio, new GridConstraints(2, 0, 1, 1, 8, 0, 3, 0, null, null, null));
    addressBookPathPanel = new JPanel();
    addressBookPathPanel.setLayout(new GridLayoutManager(1, 1, new Insets(0, 5, 5, 5), -1, -1, false, false));
    panel79.add(addressBookPathPanel, new GridConstraints(2, 0, 1, 1, 0, 3, 3, 3, null, null, null));
    addressBookPathPanel.setBorder(BorderFactory.createTitledBorder(null, "Address Book path", 0, 0, null, null));
    final JPanel panel81 = new JPanel();
    panel81.setLayout(new GridLayoutManager(4, 2, new Insets(0, 0, 0, 0), -1, 5, false, false));
    // Indent 0 with useParentLayout true, as on the calendar location page.
    addressBookPathPanel.add(panel81, new GridConstraints(0, 0, 1, 1, 0, 3, 3, 3, null, null, null, 0, true));
    final JLabel label62 = new JLabel();
    label62.setText("Database Location:");
    panel81.add(label62, new GridConstraints(0, 0, 1, 1, 8, 0, 0, 0, null, null, null));
    final JLabel label63 = new JLabel();
    label63.setText("Sever:");
    label63.setDisplayedMnemonic('V');
    label63.setDisplayedMnemonicIndex(2);
    panel81.add(label63, new GridConstraints(2, 0, 1, 1, 8, 0, 0, 0, null, null, null));
    hostField = new JTextField();
    panel81.add(hostField, new GridConstraints(2, 1, 1, 1, 8, 1, 6, 0, null, new Dimension(150, -1), null));
    addressBookDatabaseField = new JTextField();
    panel81.add(addressBookDatabaseField, new GridConstraints(3, 1, 1, 1, 8, 1, 6, 0, null, new Dimension(150, -1), null));
    final JLabel label64 = new JLabel();
    label64.setText("Database:");
    label64.setDisplayedMnemonic('T');
    label64.setDisplayedMnemonicIndex(2);
    panel81.add(label64, new GridConstraints(3, 0, 1, 1, 8, 0, 0, 0, null, null, null));
    final JPanel panel82 = new JPanel();
    panel82.setLayout(new GridLayoutManager(1, 3, new Insets(0, 0, 0, 0), -1, 0, false, false));
    panel81.add(panel82, new GridConstraints(0, 1, 2, 1, 0, 3, 3, 3, null, null, null));
    addressBookServerRadio = new JRadioButton();
    addressBookServerRadio.setText("Server");
    addressBookServerRadio.setMnemonic('S');
    addressBookServerRadio.setDisplayedMnemonicIndex(0);
    panel82.add(addressBookServerRadio, new GridConstraints(0, 0, 1, 2, 8, 0, 3, 0, null, null, null));
    addressBookLocalRadio = new JRadioButton();
    addressBookLocalRadio.setText("Local Workstation");
    addressBookLocalRadio.setMnemonic('L');
    addressBookLocalRadio.setDisplayedMnemonicIndex(0);
    panel82.add(addressBookLocalRadio, new GridConstraints(0, 2, 1, 1, 8, 0, 3, 0, null, null, null));
    panel81.add(new Spacer(), new GridConstraints(1, 0, 1, 1, 0, 2, 1, 6, null, null, null));
    final JPanel panel83 = new JPanel();
    panel83.setLayout(new GridLayoutManager(3, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
    panel79.add(panel83, new GridConstraints(3, 0, 1, 1, 0, 3, 3, 3, null, null, null));
    panel83.setBorder(BorderFactory.createTitledBorder(null, "Synchronize Google groups with IBM Notes ", 0, 0, null, null));
    syncAsCategoriesRadio = new JRadioButton();
    syncAsCategoriesRadio.setText("Categories");
    syncAsCategoriesRadio.setMnemonic('C');
    syncAsCategoriesRadio.setDisplayedMnemonicIndex(0);
    panel83.add(syncAsCategoriesRadio, new GridConstraints(0, 0, 1, 1, 8, 0, 3, 0, null, null, null));
    syncAsGroupsRadio = new JRadioButton();
    syncAsGroupsRadio.setText("Groups");
    syncAsGroupsRadio.setMnemonic('G');
    syncAsGroupsRadio.setDisplayedMnemonicIndex(0);
    panel83.add(syncAsGroupsRadio, new GridConstraints(1, 0, 1, 1, 8, 0, 3, 0, null, null, null));
    syncAsBothRadio = new JRadioButton();
    syncAsBothRadio.setText("Both");
    syncAsBothRadio.setMnemonic('B');
    syncAsBothRadio.setDisplayedMnemonicIndex(0);
    panel83.add(syncAsBothRadio, new GridConstraints(2, 0, 1, 1, 8, 0, 3, 0, null, null, null));
    final JPanel panel84 = new JPanel();
    panel84.setLayout(new GridLayoutManager(1, 1, new Insets(0, 6, 0, 0), -1, -1, false, false));
    panel79.add(panel84, new GridConstraints(4, 0, 1, 1, 0, 3, 3, 3, null, null, null));
    moveToMyContactsCheck = new JCheckBox();
    moveToMyContactsCheck.setText("Move IBM Notes contacts to My Contacts Google group");
    moveToMyContactsCheck.setMnemonic('O');
    moveToMyContactsCheck.setDisplayedMnemonicIndex(1);
    panel84.add(moveToMyContactsCheck, new GridConstraints(0, 0, 1, 1, 8, 0, 3, 0, null, null, null));
    final JPanel panel85 = new JPanel();
    panel85.setLayout(new BorderLayout(-1, 10));
    panel79.add(panel85, new GridConstraints(0, 0, 1, 1, 0, 3, 3, 3, null, null, null));
    panel85.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0), "", 0, 0, null, new Color(-16777216)));
    final JLabel label65 = new JLabel();
    Font label65Font = label65.getFont();
    label65.setFont(new Font(label65Font.getName(), Font.BOLD, 14));
    label65.setText("Placeholder");
    label65.setHorizontalAlignment(11);
    label65.setHorizontalTextPosition(11);
    panel85.add(label65, BorderLayout.EAST);
    final JSeparator separator15 = new JSeparator();
    separator15.setOrientation(0);
    panel85.add(separator15, BorderLayout.SOUTH);
    panel85.add(new Spacer(), BorderLayout.CENTER);
    final JLabel label66 = new JLabel();
    label66.setText("Contacts IBM Notes");
    label66.setIcon(new ImageIcon(getClass().getResource("/res/Contacts.png")));
    panel85.add(label66, BorderLayout.WEST);

    // Page 15, Contacts Filtering: category filters, the category list and an option for
    // categories not yet listed.
    categoriesTab = new JPanel();
    categoriesTab.setLayout(new GridLayoutManager(8, 1, new Insets(5, 5, 5, 5), -1, -1, false, false));
    categoriesTab.setName("tab8");
    tabs.addTab("15", null, categoriesTab, null);
    categoriesTab.add(new Spacer(), new GridConstraints(7, 0, 1, 1, 0, 2, 1, 6, null, null, null));
    final JPanel panel86 = new JPanel();
    panel86.setLayout(new GridLayoutManager(2, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
    panel86.setBackground(UIManager.getColor("Panel.background"));
    categoriesTab.add(panel86, new GridConstraints(1, 0, 1, 1, 0, 3, 3, 3, null, null, null));
    panel86.setBorder(BorderFactory.createTitledBorder(null, "Filter by categories", 0, 0, null, null));
    syncAllContactsCheck = new JCheckBox();
    syncAllContactsCheck.setText("Syncronize all contacts");
    syncAllContactsCheck.setMnemonic('A');
    syncAllContactsCheck.setDisplayedMnemonicIndex(11);
    panel86.add(syncAllContactsCheck, new GridConstraints(0, 0, 1, 1, 8, 0, 3, 0, null, null, null));
    syncUncategorizedCheck = new JCheckBox();
    syncUncategorizedCheck.setText("Syncronize contacts without any category assigned");
    syncUncategorizedCheck.setMnemonic('C');
    syncUncategorizedCheck.setDisplayedMnemonicIndex(11);
    panel86.add(syncUncategorizedCheck, new GridConstraints(1, 0, 1, 1, 8, 0, 3, 0, null, null, null));
    final JPanel panel87 = new JPanel();
    panel87.setLayout(new GridLayoutManager(1, 2, new Insets(5, 0, 5, 0), -1, -1, false, false));
    categoriesTab.add(panel87, new GridConstraints(4, 0, 1, 1, 0, 3, 3, 3, null, null, null));
    panel87.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEmptyBorder(), null, 0, 0, null, null));
    retrieveCategoriesButton = new JButton();
    retrieveCategoriesButton.setText("Retrieve Categories");
    retrieveCategoriesButton.setMnemonic('R');
    retrieveCategoriesButton.setDisplayedMnemonicIndex(0);
    panel87.add(retrieveCategoriesButton, new GridConstraints(0, 1, 1, 1, 0, 1, 3, 0, null, null, null));
    panel87.add(new Spacer(), new GridConstraints(0, 0, 1, 1, 0, 1, 6, 1, null, null, null));
    categoriesTab.add(new Spacer(), new GridConstraints(3, 0, 1, 1, 0, 2, 1, 0, new Dimension(-1, 5), new Dimension(-1, 5), new Dimension(-1, 5)));
    final JPanel panel88 = new JPanel();
    panel88.setLayout(new GridLayoutManager(1, 1, new Insets(0, 2, 0, 0), -1, -1, false, false));
    categoriesTab.add(panel88, new GridConstraints(6, 0, 1, 1, 0, 3, 3, 3, null, null, null));
    panel88.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEmptyBorder(), null, 0, 0, null, null));
    syncUnknownCategoriesCheck = new JCheckBox();
    syncUnknownCategoriesCheck.setText("<html>Synchronize contacts with categories not present <br>in this list (ex. created after this list is built)</html>");
    syncUnknownCategoriesCheck.setMnemonic('S');
    syncUnknownCategoriesCheck.setDisplayedMnemonicIndex(6);
    syncUnknownCategoriesCheck.setSelected(false);
    panel88.add(syncUnknownCategoriesCheck, new GridConstraints(0, 0, 1, 1, 8, 0, 3, 0, null, null, null));
    categoryChecksPanel = new JPanel();
    categoryChecksPanel.setLayout(new GridLayoutManager(4, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
    // The text-field background makes the category boxes look like a list.
    categoryChecksPanel.setBackground(UIManager.getColor("TextField.background"));
    categoriesTab.add(categoryChecksPanel, new GridConstraints(2, 0, 1, 1, 0, 3, 3, 3, null, null, null));
    Border categoryChecksBorder = BorderFactory.createEmptyBorder();
    Font categoryChecksFont = categoryChecksPanel.getFont();
    categoryChecksPanel.setBorder(BorderFactory.createTitledBorder(categoryChecksBorder, null, 0, 0,
        new Font(categoryChecksFont.getName(), categoryChecksFont.getStyle(), categoryChecksFont.getSize()), new Color(-16777216)));
    final JCheckBox checkBox19 = new JCheckBox();
    checkBox19.setText("My Contacts");
    categoryChecksPanel.add(checkBox19, new GridConstraints(0, 0, 1, 1, 8, 0, 3, 0, null, null, null));
    final JCheckBox checkBox20 = new JCheckBox();
    checkBox20.setText("Friends");
    categoryChecksPanel.add(checkBox20, new GridConstraints(1, 0, 1, 1, 8, 0, 3, 0, null, null, null));
    final JCheckBox checkBox21 = new JCheckBox();
    checkBox21.setText("Family");
    categoryChecksPanel.add(checkBox21, new GridConstraints(2, 0, 1, 1, 8, 0, 3, 0, null, null, null));
    final JCheckBox checkBox22 = new JCheckBox();
    checkBox22.setText("Coworkers");
    categoryChecksPanel.add(checkBox22, new GridConstraints(3, 0, 1, 1, 8, 0, 3, 0, null, null, null));
    final JScrollPane scrollPane3 = new JScrollPane();
    // A minimum and preferred height of 100 pixels keeps the category list visible.
    categoriesTab.add(scrollPane3, new GridConstraints(5, 0, 1, 1, 0, 3, 7, 7, new Dimension(-1, 100), new Dimension(-1, 100), null));
    Border scrollPane3Border = BorderFactory.createEmptyBorder();
    Font scrollPane3Font = scrollPane3.getFont();
    scrollPane3.setBorder(BorderFactory.createTitledBorder(scrollPane3Border, null, 0, 0,
        new Font(scrollPane3Font.getName(), scrollPane3Font.getStyle(), scrollPane3Font.getSize()), null));
    categoryListPanel = new JPanel();
    categoryListPanel.setLayout(new GridBagLayout());
    categoryListPanel.setBackground(UIManager.getColor("TextField.background"));
    scrollPane3.setViewportView(categoryListPanel);
    final JPanel panel89 = new JPanel();
    panel89.setLayout(new BorderLayout(-1, 10));
    categoriesTab.add(panel89, new GridConstraints(0, 0, 1, 1, 0, 3, 3, 3, null, null, null));
    panel89.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0), "", 0, 0, null, new Color(-16777216)));
    final JLabel label67 = new JLabel();
    Font label67Font = label67.getFont();
    label67.setFont(new Font(label67Font.getName(), Font.BOLD, 14));
    label67.setText("Placeholder");
    label67.setHorizontalAlignment(11);
    label67.setHorizontalTextPosition(11);
    panel89.add(label67, BorderLayout.EAST);
    final JSeparator separator16 = new JSeparator();
    separator16.setOrientation(0);
    panel89.add(separator16, BorderLayout.SOUTH);
    panel89.add(new Spacer(), BorderLayout.CENTER);
    final JLabel label68 = new JLabel();
    label68.setText("Contacts Filtering");
    label68.setIcon(new ImageIcon(getClass().getResource("/res/Contacts.png")));
    panel89.add(label68, BorderLayout.WEST);

    // Button bar: About at the left, then a Spacer that pushes OK and Cancel to the right.
    final JPanel panel90 = new JPanel();
    panel90.setLayout(new GridLayoutManager(1, 4, new Insets(10, 0, 0, 0), -1, -1, false, false));
    mainPanel.add(panel90, new GridConstraints(1, 0, 1, 2, 0, 3, 3, 1, null, null, null));
    okButton = new JButton();
    okButton.setText("OK");
    // OK and Cancel share a preferred width of 70 pixels.
    panel90.add(okButton, new GridConstraints(0, 2, 1, 1, 0, 1, 3, 0, null, new Dimension(70, -1), null));
    cancelButton = new JButton();
    cancelButton.setText("Cancel");
    panel90.add(cancelButton, new GridConstraints(0, 3, 1, 1, 0, 1, 3, 0, null, new Dimension(70, -1), null));
    aboutButton = new JButton();
    aboutButton.setText("About...");
    aboutButton.setMnemonic('U');
    aboutButton.setDisplayedMnemonicIndex(3);
    panel90.add(aboutButton, new GridConstraints(0, 0, 1, 1, 8, 0, 3, 0, null, new Dimension(70, -1), null));
    panel90.add(new Spacer(), new GridConstraints(0, 1, 1, 1, 0, 1, 6, 1, null, null, null));

    // setLabelFor ties each label's mnemonic to its component, so pressing the label's key moves
    // focus to that field.
    clientIdLabel.setLabelFor(clientIdField);
    clientSecretLabel.setLabelFor(clientSecretField);
    label25.setLabelFor(activationKeyField);
    unreadForLabel.setLabelFor(unreadDaysSpinner);
    label57.setLabelFor(defaultCalendarCombo);

    // Each ButtonGroup makes its radios mutually exclusive. One variable is reused for every
    // group, and each group stays alive through the radios that refer to it.
    ButtonGroup buttonGroup;
    buttonGroup = new ButtonGroup();
    buttonGroup.add(contactsOneWayRadio);
    buttonGroup.add(contactsTwoWayRadio);
    buttonGroup = new ButtonGroup();
    buttonGroup.add(contactsLatestWinsRadio);
    buttonGroup.add(contactsNotesWinsRadio);
    buttonGroup.add(contactsGoogleWinsRadio);
    buttonGroup = new ButtonGroup();
    buttonGroup.add(contactsReplaceFromNotesRadio);
    buttonGroup.add(contactsMergeRadio);
    buttonGroup.add(contactsReplaceFromGoogleRadio);
    buttonGroup = new ButtonGroup();
    buttonGroup.add(addressBookMainRadio);
    buttonGroup.add(addressBookDefaultRadio);
    buttonGroup.add(addressBookManualRadio);
    buttonGroup = new ButtonGroup();
    buttonGroup.add(addressBookServerRadio);
    buttonGroup.add(addressBookLocalRadio);
    buttonGroup = new ButtonGroup();
    buttonGroup.add(syncAsCategoriesRadio);
    buttonGroup.add(syncAsGroupsRadio);
    buttonGroup.add(syncAsBothRadio);
    buttonGroup = new ButtonGroup();
    buttonGroup.add(contactsNotesToGoogleRadio);
    buttonGroup.add(contactsGoogleToNotesRadio);
    buttonGroup = new ButtonGroup();
    buttonGroup.add(contactsAlwaysOverwriteRadio);
    buttonGroup.add(contactsNewerOverwriteRadio);
    new ButtonGroup();
    buttonGroup = new ButtonGroup();
    buttonGroup.add(mailLocalRadio);
    buttonGroup.add(mailServerRadio);
    buttonGroup = new ButtonGroup();
    buttonGroup.add(calendarOneWayRadio);
    buttonGroup.add(calendarOneWayRadio);
    buttonGroup.add(calendarTwoWayRadio);
    buttonGroup = new ButtonGroup();
    buttonGroup.add(calendarGoogleToNotesRadio);
    buttonGroup.add(calendarGoogleToNotesRadio);
    buttonGroup.add(calendarNotesToGoogleRadio);
    buttonGroup = new ButtonGroup();
    buttonGroup.add(calendarAlwaysOverwriteRadio);
    buttonGroup.add(calendarAlwaysOverwriteRadio);
    buttonGroup.add(calendarNewerOverwriteRadio);
    new ButtonGroup();
    buttonGroup = new ButtonGroup();
    buttonGroup.add(calendarLatestWinsRadio);
    buttonGroup.add(calendarLatestWinsRadio);
    buttonGroup.add(calendarGoogleWinsRadio);
    buttonGroup.add(calendarNotesWinsRadio);
    buttonGroup = new ButtonGroup();
    buttonGroup.add(calendarDefaultDbRadio);
    buttonGroup.add(calendarDefaultDbRadio);
    buttonGroup.add(calendarManualRadio);
    buttonGroup = new ButtonGroup();
    buttonGroup.add(calendarServerRadio);
    buttonGroup.add(calendarServerRadio);
    buttonGroup.add(calendarLocalRadio);
    buttonGroup = new ButtonGroup();
    buttonGroup.add(doNothingRadio);
    buttonGroup.add(doNothingRadio);
    buttonGroup.add(resyncRadio);
    buttonGroup.add(removeEventsRadio);
    buttonGroup = new ButtonGroup();
    buttonGroup.add(privateRadio);
    buttonGroup.add(privateRadio);
    buttonGroup.add(publicRadio);
    buttonGroup.add(googleDefaultRadio);
  }

  // Puts the title and icon into the placeholder header of the tab at the given index.
  final class OptionNode {
    /**
     * Shown as the node's tree label through toString.
     */
    private String title;
    /**
     * Index of the node's page in the tab pane; the tree selection listener selects that page.
     */
    int tabIndex;
    /**
     * Tree icon, or null when no path was given or the resource could not be found.
     */
    ImageIcon icon;

    /**
     * Lists and combo boxes holding an OptionNode display it by its title.
     */
    @Override
    public final String toString() {
      return this.title;
    }

    /**
     * Loads the icon and then, for a non-empty title, retitles the header of the page at
     * tabPosition. tabPosition must be a valid tab index whose component is a JPanel, or
     * getComponentAt or the cast throws.
     */
    public OptionNode(String title, int tabPosition, String iconPath) {
      this.title = title;
      tabIndex = tabPosition;
      // An empty path gives no icon, as for the hidden root.
      icon = iconPath.isEmpty() ? null : createImageIcon(SettingsDialog.this, iconPath);

      // An empty title skips the header search, so the root node, which also carries index 0, does
      // not claim page 0's header before the General node does.
      if (!this.title.isEmpty()) {
        // Only the page's direct children are searched, not panels nested further down.
        Component[] components = ((JPanel) tabs.getComponentAt(tabPosition)).getComponents();
        int length = components.length;

        for (int i = 0; i < length; i++) {
          Component component = components[i];
          // A header is a JPanel laid out with BorderLayout; other panels are passed over.
          if (component instanceof JPanel && ((JPanel) component).getLayout() instanceof BorderLayout) {
            BorderLayout layout = (BorderLayout) ((JPanel) component).getLayout();
            // The east component must be a JLabel, or the cast throws.
            JLabel eastLabel = (JLabel) layout.getLayoutComponent(BorderLayout.EAST);
            // "Placeholder" is matched in any letter case. Once it is replaced, a later node for
            // the same page cannot claim the same header again.
            if (eastLabel != null && eastLabel.getText().equalsIgnoreCase("Placeholder")) {
              // panelList must already be created before any OptionNode is built, or this
              // throws NullPointerException.
              panelList.add((JPanel) component);
              ((JLabel) layout.getLayoutComponent(BorderLayout.EAST)).setText(this.title);
              // The west label keeps only the icon and loses its page-name text, so the title
              // appears once, on the right.
              JLabel westLabel = (JLabel) layout.getLayoutComponent(BorderLayout.WEST);
              westLabel.setIcon(icon);
              westLabel.setText("");
              ((JLabel) layout.getLayoutComponent(BorderLayout.EAST)).setText(this.title);
              // Stops at the first matching header.
              return;
            }
          }
        }
      }
    }
  }

    /**
     * Builds the page tree and the mail, calendar and contacts node lists, hides the tab strip and
     * installs a renderer that shows each node's own icon.
     */
    private void buildSettingsTree() {
        // The hidden root has an empty title and an empty path, so it has no icon and retitles no
        // header.
        DefaultMutableTreeNode rootNode = new DefaultMutableTreeNode(new OptionNode("", 0, ""));
        // Pages 1 to 5 sit under General, which itself shows page 0.
        DefaultMutableTreeNode generalNode = new DefaultMutableTreeNode(new OptionNode("General", 0, "res/05.GeneralOptions-Var2-24x24.png"));
        generalNode.add(new DefaultMutableTreeNode(new OptionNode("Network", 1, "res/network_24x24.png")));
        generalNode.add(new DefaultMutableTreeNode(new OptionNode("IBM Notes ID", 2, "res/06.LotusNotesOptions-Var2-24x24.png")));
        generalNode.add(new DefaultMutableTreeNode(new OptionNode("Google Account", 3, "res/07.GoogleOptions-Var2-24x24.png")));
        generalNode.add(new DefaultMutableTreeNode(new OptionNode("Updates", 4, "res/Update.png")));
        generalNode.add(new DefaultMutableTreeNode(new OptionNode("Activation", 5, "res/activation_icona.png")));
        rootNode.add(generalNode);
        // Mail shows page 6. Its two children, for pages 7 and 8, are also recorded in mailNodes.
        mailNode = new DefaultMutableTreeNode(new OptionNode("Mail", 6, "res/letter_24x24.png"));

        DefaultMutableTreeNode notesMailNode = new DefaultMutableTreeNode(new OptionNode("IBM Notes", 7, "res/06.LotusNotesOptions-Var2-24x24.png"));
        DefaultMutableTreeNode googleMailNode = new DefaultMutableTreeNode(new OptionNode("Google", 8, "res/07.GoogleOptions-Var2-24x24.png"));
        mailNode.add(notesMailNode);
        mailNode.add(googleMailNode);
        rootNode.add(mailNode);
        // Kept in mailNodes so applyTreeSelection can reattach them after they have been removed.
        mailNodes.add(notesMailNode);
        mailNodes.add(googleMailNode);

        // The calendar node is built but not attached to the root
        calendarNode = new DefaultMutableTreeNode(new OptionNode("Calendar", 9, "res/calendar.png"));
        calendarNodes.add(new DefaultMutableTreeNode(new OptionNode("IBM Notes", 10, "res/06.LotusNotesOptions-Var2-24x24.png")));
        calendarNodes.add(new DefaultMutableTreeNode(new OptionNode("Google", 11, "res/07.GoogleOptions-Var2-24x24.png")));
        calendarNodes.add(new DefaultMutableTreeNode(new OptionNode("Privacy", 12, "res/privacy.png")));
        for (DefaultMutableTreeNode dmtn : calendarNodes) {
            calendarNode.add(dmtn);
        }

        // Contacts shows page 13, with pages 14 and 15 under it.
        contactsNode = new DefaultMutableTreeNode(new OptionNode("Contacts", 13, "res/Contacts.png"));
        contactsNodes.add(new DefaultMutableTreeNode(new OptionNode("IBM Notes", 14, "res/06.LotusNotesOptions-Var2-24x24.png")));
        contactsNodes.add(new DefaultMutableTreeNode(new OptionNode("Filtering", 15, "res/Contacts.png")));
        for (DefaultMutableTreeNode dmtn : contactsNodes) {
            contactsNode.add(dmtn);
        }
        rootNode.add(contactsNode);

        // The model is set before expanding, because rows exist only for the current model.
        DefaultTreeModel treeModel = new DefaultTreeModel(rootNode);
        folderTree.setModel(treeModel);

        // getRowCount is read again on every pass, so rows revealed by an expansion are themselves
        // expanded and the whole tree ends up open. Expanding the root adds General, Mail and
        // Contacts as rows, and each of them is reached later in the loop.
        int ii = 0;
        while (ii < folderTree.getRowCount()) {
            folderTree.expandRow(ii);
            ii++;
        }
        // The root is hidden only after it has been expanded, so its children stay visible as the
        // top-level rows.
        folderTree.setRootVisible(false);

        // Hides the tab headers; pages are switched from the tree
        final class HiddenTabsUI extends BasicTabbedPaneUI {
            /**
             * A tab height of zero leaves no room for the tab strip.
             */
            @Override
            protected int calculateTabHeight(int tabPlacement, int tabIndex, int fontHeight) {
                return 0;
            }

            /**
             * Paints nothing, and neither does the content-border override below, so no tab area
             * and no frame is drawn around the page.
             */
            @Override
            protected void paintTabArea(Graphics g, int tabPlacement, int selectedIndex) {

            }

            @Override
            protected void paintContentBorder(Graphics g, int tabPlacement, int selectedIndex) {

            }
        }
        // Installed on the tab pane, so only the selected page's content shows.
        tabs.setUI(new HiddenTabsUI());

        final class IconTreeCellRenderer extends DefaultTreeCellRenderer {
            @Override
            public final Component getTreeCellRendererComponent(final JTree tree, final Object value, final boolean sel, final boolean expanded, final boolean leaf, final int row, final boolean hasFocus) {
                // The default renderer sets the text from OptionNode.toString and applies the
                // selection colours.
                super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
                DefaultMutableTreeNode treeNode = (DefaultMutableTreeNode) value;
                OptionNode objectValue = (OptionNode) treeNode.getUserObject();
                // Replaces the default folder or leaf icon with the node's own icon; a null icon
                // shows none.
                setIcon(objectValue.icon);
                return this;
            }

        }

        folderTree.setCellRenderer(new IconTreeCellRenderer());
        // A row height of 0 lets each row take the renderer's preferred height, so the 24-pixel
        // icons fit.
        folderTree.setRowHeight(0);
    }

    /**
     * Copies the controls into dlg and checks them in order, stopping at the first failure with a
     * warning and focus on the failing control. It returns true only if every check passes. Values
     * written before the failing check stay in dlg, and the calendar, contacts and proxy values
     * are written after the checks whatever the outcome.
     */
    private boolean isSettingsValid(Settings dlg) {
        // Stays false unless the end of the labelled block is reached.
        boolean valid = false;
        try {
            // Each break validation jumps past the block and leaves valid false.
            validation:
            {
                // These options are written before any check, so even a failed validation leaves
                // them in dlg.
                dlg.setMailSyncEnabled(mailEnabledCheck.isSelected());

                dlg.setAutoSync(autoSyncCheck.isSelected());
                // The spinner value is passed as text; for example, 15 becomes "15".
                dlg.setAutoSyncInterval("" + autoSyncMinutesSpinner.getValue());
                dlg.setAutoStart(autorunCheck.isSelected());

                dlg.setMinimizeOnStart(minimizeOnStartCheck.isSelected());
                dlg.setCheckForUpdateWhenStarted(checkUpdateStartupCheck.isSelected());
                dlg.setCheckForUpdateDaily(checkUpdateDailyCheck.isSelected());

                dlg.setUseProxy(useProxyCheckbox.isSelected());

                // An empty combo means the Google folders were never loaded, so the user is sent
                // to Refresh.
                if (folderCombo.getItemCount() <= 0) {
                    JOptionPane.showMessageDialog(this, "Refresh list of Google folders.", "Warning", JOptionPane.WARNING_MESSAGE, null);
                    folderCombo.requestFocus();
                    break validation;
                }
                // The combo holds display names, which are mapped below to the stored folder
                // value.
                String folderName = (String) folderCombo.getSelectedItem();
                if (!checkInputText(folderCombo, folderName, "Select Google folder to sync IBM Notes emails.")) {
                    break validation;
                }
                // A folder other than the stored one, compared without regard to case, sets the
                // reset flag.
                if (!folderName.equalsIgnoreCase( dlg.getSelectedFolderEntry() )) {
                    dlg.setNeedResetPrevStartDate(true);
                }
                // Folder entries may be stored as "name|value"
                String selected = folderName;
                // For example, with the entry "Work|W1" and the name "Work", the stored value is
                // "W1". Without a matching entry, the display name itself is stored.
                for (String s : dlg.getFolders()) {
                    if (s.startsWith( folderName + "|" )) {
                        selected = s.substring(folderName.length() + 1);
                        break;
                    }
                }
                dlg.setSelectedFolder(selected);

                String notesPassword = new String(passwordField.getPassword());
                // The entered Notes password is compared against verifiedPassword, so saving is
                // blocked until that field matches the password text exactly (case-sensitive); an
                // empty field matches only an empty verifiedPassword.
                if (!verifiedPassword.equals( notesPassword )) {
                    JOptionPane.showMessageDialog(this, "Please verify entered IBM Notes password.", "Warning", JOptionPane.WARNING_MESSAGE, null);
                    passwordField.requestFocus();
                    break validation;
                }

                // Saved only after the verified-password check has passed.
                dlg.setLotusPassword(notesPassword);
                dlg.setLotusLocalDb(mailLocalRadio.isSelected());
                dlg.setLotusServer(lotusServerField.getText());

                dlg.setLotusFilePath(lotusDbPathField.getText());
                // A server name is required only when the mail database is on a server; the
                // database path is always required.
                if (mailServerRadio.isSelected()) {
                    if (!checkInputText(lotusServerField, lotusServerField.getText(), "Enter IBM Notes server.")) {
                        break validation;
                    }
                }
                if (!checkInputText(lotusDbPathField, lotusDbPathField.getText(), "Enter IBM Notes database path.")) {
                    break validation;
                }

                dlg.setSyncFoldersAll(allFoldersCheck.isSelected());
                // folderList is null when no working list is kept, and the stored list is then
                // cleared too.
                if (dlg.folderList != null) {
                    // A chosen folder that is absent from the stored list sets the reset flag,
                    // while dropping folders does not. Stored [Inbox] with chosen [Inbox, Sent]
                    // resets; stored [Inbox, Sent] with chosen [Inbox] does not.
                    if (dlg.getSyncFoldersList() != null && !dlg.getSyncFoldersList().containsAll(dlg.folderList)) {
                        dlg.setNeedResetPrevStartDate(true);
                    }
                    // Stored as a new list, so later edits to the working list do not reach it.
                    dlg.setSyncFoldersList(new ArrayList<String>(dlg.folderList));
                } else {
                    dlg.setSyncFoldersList( null );
                }

                {
                    // With the default client, the ID and secret are not required, but the texts
                    // in their fields are still stored.
                    boolean defaultOAuth = useDefaultOAuthCheck.isSelected();
                    dlg.setDefaultOAuth(defaultOAuth);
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
                    // The Google email is required in every case.
                    if (!checkInputText(googleEmailField, googleEmailField.getText(), "Enter Google email.")) break validation;
                    dlg.setImapUser(googleEmailField.getText());
                }
                // accountVerifier keeps the account seen when it was built or last authorized;
                // when the dialog's own settings are validated (OK), a different email
                // (case-insensitive) after setImapUser above means the new account was never
                // verified. Verify and Create folder validate a copy and sign in themselves.
                if (dlg == settings && !accountVerifier.isUnchanged()) {
                    JOptionPane.showMessageDialog(this, "Verify Google credentials.", "Warning", JOptionPane.WARNING_MESSAGE, null);
                    googleVerifyButton.requestFocus();
                    break validation;
                }

                // Raising the day count sets the reset flag and lowering it does not; 30 to 60
                // resets, while 60 to 30 does not.
                int syncDays = (Integer) syncDaysSpinner.getValue();
                if (syncDays > dlg.getSyncOldEmailsDays()) {
                    dlg.setNeedResetPrevStartDate(true);
                }
                dlg.setSyncOldEmailsDays("" + syncDaysSpinner.getValue());

                dlg.setPutMessageToInbox(addToInboxCheck.isSelected());
                dlg.setSyncLotusEncryptedMails(encryptedSyncCheck.isSelected());
                dlg.setMarkAsReadAlways(markReadCheck.isSelected());
                dlg.setSyncReadMark(googleUnreadMarksCheck.isSelected());
                // The unread-days value is written only when unread marks are synchronized;
                // otherwise dlg keeps its earlier value.
                if (googleUnreadMarksCheck.isSelected()) {
                    dlg.setSyncReadMarkDays( (Integer) unreadDaysSpinner.getValue() );
                }
                dlg.setSyncReadMarkToLotus(notesUnreadMarksCheck.isSelected());
                dlg.setDeleteGoogleEmails(googleDeletionsCheck.isSelected());
                dlg.setDeleteLotusEmails(notesDeletionsCheck.isSelected());
                // The build number comes from the last load or verify, not from a control.
                dlg.setLotusBuildVersion(lotusBuildVersion);

                dlg.setNotifyAboutExpiring(expiryNotifyCheck.isSelected());
                dlg.setNotifyAboutExpiringDays( (Integer) activationDaysSpinner.getValue() );
                // Reached only when every check above has passed.
                valid = true;
            }
        } catch (GeneralSecurityException ex) {
            // A GeneralSecurityException from a setter in the block fails the validation and is
            // only logged; the user sees no message.
            valid = false;
            LOGGER.warn("Can't push fields: " + CommonUtils.getErrorMessage(ex), ex);
        }
        // These calls run whether validation passed or not, so dlg always receives the calendar,
        // contacts and proxy values.
        calendarOptions.saveSettings( dlg );
        contactsOptions.saveSettings( dlg );
        applyProxyFields(dlg);
        return valid;
    }

    /**
     * Returns a new Settings filled from the controls, or null when validation fails. The object
     * is not the dialog's own, so the Google account check is skipped.
     */
    public final Settings buildSettings() throws ParseException, SyncException, IOException, GeneralSecurityException {
        Settings dlg = new Settings();
        if (!isSettingsValid(dlg)) {
            return null;
        }
        return dlg;
    }

    /**
     * Enables the interval spinner only while auto sync is checked.
     */
    private void updateScheduleControls() {
        autoSyncMinutesSpinner.setEnabled(autoSyncCheck.isSelected());
    }

    /**
     * Enables or disables everything in the proxy panel with the use-proxy box. When a proxy is
     * used, it then enables server and port only for manual settings, and user and password only
     * with authentication.
     */
    private void updateProxyControls() {
        // panelList is passed along as the helper's last argument.
        ContactsOptionsPanel.setEnabledRecursively(proxySettingsPanel, useProxyCheckbox.isSelected(), null, panelList);

        if (useProxyCheckbox.isSelected()) {
            // Manual means the operating-system proxy box is unchecked.
            boolean isManual = !useSystemProxyCheck.isSelected();
            proxyServerField.setEnabled(isManual);
            proxyPortField.setEnabled(isManual);

            boolean isAuth = proxyAuthCheck.isSelected();
            proxyUserField.setEnabled(isAuth);
            proxyPasswordField.setEnabled(isAuth);
        }

    }

    /**
     * Returns the given settings, or a new Settings when none is given. If creating it fails, the
     * error is logged and shown and null is returned.
     */
    private static Settings ensureSettings(Settings dlg, Component parent) {
        if (dlg != null) return dlg;

        try {
            return new Settings();
        } catch (Throwable ex) {
            LOGGER.error(CommonUtils.getErrorMessage(ex), ex);
            JOptionPane.showMessageDialog(parent, CommonUtils.getErrorMessage(ex), "Error", JOptionPane.ERROR_MESSAGE);
        }
        return null;
    }

    /**
     * Opens an IBM Notes session with the given password and can confirm success in a message. On
     * failure it shows the error and returns null.
     */
    public static Session openNotesSession(Component parent, Settings settings, String password, boolean showSuccess) {
        Session session = null;
        try {
            // The final true is passed to openSessionWithRetry as given.
            session = LotusHelper.openSessionWithRetry(password, settings, true);
            if (showSuccess) {
                JOptionPane.showMessageDialog(parent, "Successfully connected to your IBM Notes.", "Verifying", JOptionPane.INFORMATION_MESSAGE, null);
            }
            return session;
        } catch (Throwable ex) {
            // A NotesException whose message carries this code ends the whole program after a
            // warning that asks for a restart.
            if (ex instanceof NotesException && CommonUtils.getErrorMessage(ex).indexOf("41728") > 0) {
                JOptionPane.showMessageDialog(parent, "Can't open IBM Notes session, please click OK and restart this application.", "Warning", JOptionPane.WARNING_MESSAGE, null);
                System.exit(0);
            }
            if (session != null) {
                try {
                    LOGGER.debug("Common Username: " + session.getCommonUserName());
                } catch (NotesException ignore) {
                }
            }
            String message = CommonUtils.getErrorMessage(ex);
            // An error text containing this token is shown as a wrong-password message instead.
            if (message.contains("CS_WRITE_DISABLE_IMPLICIT_SCHEDULING")) {
                message = "IBM Notes ID password you entered is incorrect.";
            }
            JOptionPane.showMessageDialog(parent, message, "Verifying", JOptionPane.ERROR_MESSAGE, null);
            return null;
        }
    }

    /**
     * Shows the IBM Notes unread-marks option in place of "Mark synchronized email as read".
     */
    private void showNotesOptions() {
        markReadCheck.setVisible(false);
        notesOptionsPanel.setVisible(true);
    }

    /**
     * Enables the location radios, the path and the folder controls. The server field is enabled
     * only for a server database, and Select Folders only when All Folders is unchecked.
     */
    private void updateMailDatabaseFields() {
        mailLocalRadio.setEnabled(true);
        mailServerRadio.setEnabled(true);
        lotusServerField.setEnabled(mailServerRadio.isSelected());
        lotusDbPathField.setEnabled(true);
        allFoldersCheck.setEnabled(true);
        selectFoldersButton.setEnabled(!allFoldersCheck.isSelected());
    }

    /**
     * Refreshes the activation page and the password hint from dlg. The constructor and
     * verifyNotesPassword both pass the dialog's own settings.
     */
    private void loadSettings(Settings dlg) {
        // An empty abbreviation leaves the hint text unchanged.
        if (!dlg.getLotusUserAbbr().isEmpty()) {
            passwordHintLabel.setText(dlg.getLotusUserAbbr());
        }

        // Together these two checks clear both keys whenever either one is empty; for example, a
        // serial key with no license key ends with both empty.
        if (dlg.getSerialKey().length() <= 0) {
            dlg.setLicKey("");
        }
        if (dlg.getLicKey().length() <= 0) {
            dlg.setSerialKey("");
        }

        showActivationStatus(dlg, activationDescriptionLabel);
        // Shows the activation code derived from the canonical Notes user name, or empty text when
        // there is no name.
        activationCodeField.setText(getPasswordHash(dlg));

        // Setting this text fires the key document listener once that listener is attached. In the
        // constructor it is not attached yet, hence the explicit call below.
        activationKeyField.setText(dlg.getSerialKey().trim());
        validateActivationKey();

        expiryNotifyCheck.setSelected(dlg.isNotifyAboutExpiring());
        activationDaysSpinner.setValue(dlg.getNotifyAboutExpiringDays());
        // Sets the expiry box's enabled state and visibility from the values just loaded.
        refreshExpiry();
    }

    /**
     * Returns the hex text from ActivationManager.md5Hex for the canonical Notes user name, or
     * empty text when the name is missing or the MD5 algorithm is unavailable.
     */
    static String getPasswordHash(Settings dlg) {
        try {
            if (CommonUtils.isNullOrEmpty(dlg.getLotusUserCanon())) {
                return "";
            }
            return ActivationManager.md5Hex(dlg.getLotusUserCanon(), true);
        } catch (NoSuchAlgorithmException e) {
            LOGGER.error(CommonUtils.getErrorMessage(e), e);
            return "";
        }
    }

    /**
     * Writes one status sentence about the license into the label.
     */
    static void showActivationStatus(Settings s, JLabel activationDescriptionLabel) {
        String value;

        if (s.isLicenseMissing()) {
            // Here, checkLicense returning true is treated as an expired trial.
            if (s.checkLicense()) {
                value = "Trial period expired...";
            } else {
                value = "Trial period will expire in " + TrialPeriod.remainingDays(s) + " days.";
            }
        } else {
            Date lastDate = s.getLicenseDate();
            Date today = CommonUtils.getTodayMidnight();
            // A missing date, or one at or beyond Settings.maxDate, counts as a license without
            // end.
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

    /**
     * Enables Activate only while the trimmed key is a valid serial. If the check throws, the
     * button keeps its current state.
     */
    private void validateActivationKey() {
        try {
            activateButton.setEnabled(ActivationManager.isValidSerial(activationKeyField.getText().trim()));
        } catch (Exception e) {
            // ignore
        }
    }

    /**
     * Enables the expiry box's contents to match its check box, passing the check box and
     * panelList to the helper, then updates the box's visibility.
     */
    private void refreshExpiry() {
        final JCheckBox check = expiryNotifyCheck;
        boolean enabled = check.isSelected();
        ContactsOptionsPanel.setEnabledRecursively(expiryNotifyPanel, enabled, check, panelList);
        applyKey();
    }

    // The expiry notification panel is shown only for licenses with a limited term
    private void applyKey() {
        // Reads the dialog's own settings rather than a settings object passed in.
        Date lic = settings.getLicenseDate();
        // A date strictly between Settings.minDate and Settings.maxDate shows the box; a null
        // date, or a date at either bound, hides it.
        boolean needPanel = lic != null &&
           lic.getTime() > Settings.minDate.getTime() &&
           lic.getTime() < Settings.maxDate.getTime();

        // When the visibility would not change, setVisible is not called.
        if (expiryNotifyPanel.isVisible() == needPanel) {
            return;
        }
        expiryNotifyPanel.setVisible(needPanel);
    }

    /**
     * Runs OAuthFlow.authorize for the given settings, passing doWeb and true through, with a
     * verifier that checks the account accepted in the browser against the expected one and
     * records it in the snapshot.
     */
    public static Credential authorizeGoogle(final Window owner, final Settings settings, final SettingsSnapshot snapshot, boolean doWeb) throws AuthException, IOException {
        return OAuthFlow.authorize(settings, doWeb, true, new Verifier() {
            @Override
            public final boolean verify(String oldName, String newName) {
                try {
                    // Toggling always-on-top brings the owner window to the front after the
                    // browser step; any failure here is ignored.
                    owner.setAlwaysOnTop(true);
                    owner.setAlwaysOnTop(false);
                } catch (Throwable ignore) { /* empty */ }

                // A known expected account that differs from the accepted one, ignoring letter
                // case, is rejected with a warning. An empty expected name accepts any account.
                if (!CommonUtils.isNullOrEmpty(oldName) && !oldName.equalsIgnoreCase(newName)) {
                    JOptionPane.showMessageDialog(owner, String.format("You are trying to synchronize Google account %s,\n" +
                       "but the account accepted in the browser is %s.\n" +
                       "Please try again: log out from the current browser account,\n" +
                       "log in with account %s and allow Awesync.Mail to synchronize.", oldName, newName, oldName), "Warning", JOptionPane.WARNING_MESSAGE);
                    return false;
                }

                if (snapshot != null) {
                    // Recording the accepted account makes isUnchanged compare the email field
                    // against it on OK.
                    snapshot.account = newName;
                }

                return true;
            }
        });
    }

    /**
     * Lists the folders from the worker, hands them to MailHeaders.syncFolders with the settings
     * and permitSync, then refills the combo from the settings' folder list, using the previous
     * list to keep the current selection. A null combo means no combo is refilled.
     */
    public static void updateGoogleFolders(SyncWorker worker, Settings s, JComboBox folderCombo, boolean permitSync) throws Exception {
        // Taken before syncFolders, so fillFolderCombo can map the old selection onto the new
        // entries.
        String[] previousFolders = s.getFolders();
        String[] folders = worker.listFolders();

        MailHeaders.syncFolders( worker, s, folders, permitSync );

        if (folderCombo != null) {
            fillFolderCombo(s.getFolders(), previousFolders, folderCombo);
        }
        LOGGER.debug("SettingsForm.updateSettingsGoogleFolders. prevFolders: " + CommonUtils.join(previousFolders, ", ")
           + " newFolders: " + CommonUtils.join(folders, ", "));
    }

	/**
	 * Shows the message with its first URL turned into a link
	 * @return false if the message holds no URL
	 */
	private static final boolean linkifyFirstUrl(String string, Window parent) 
	{
		// Searching for http first means an http link is preferred even when an https link appears
		// earlier in the message.
		int pos=string.indexOf("http://");
		// The https search runs only when no http URL was found, so an http link wins even if an
		// https one comes earlier.
		if(pos<0)
		{
			pos=string.indexOf("https://");
		}
		if(pos>=0)
		{
			// The tail starts at the URL and, before trimming, runs to the end of the message.
			String tail=string.substring(pos);
			String[] delimeters={" ", "\r", "\n", "\t", "\"", "'"};
			// Each delimiter found shortens the tail, so the tail ends at the earliest delimiter
			// of any kind. With a space at position 20 and a newline at 12, the first cut leaves
			// 20 characters and the second leaves 12.
			for(String delimeter : delimeters)
			{
				int idx=tail.indexOf(delimeter);
				if(idx>0)
				{
					tail=tail.substring(0, idx);
				}				
			}
			// The URL text is replaced by an HTML anchor showing the same text, and the rest of
			// the message is kept around it.
			string=string.substring(0, pos)+"<a href=\""+tail+"\">"+tail+"</a>"+string.substring(pos+tail.length());
			// showHtmlDialog casts parent, so parent must implement OwnedWindowSetter.
			showHtmlDialog(string, tail, parent);
			return true;
		}
		return false;
	}

	/**
	 * Authorizes with Google using the settings, builds a GoogleSyncThread with the credential and
	 * a fresh random ID, and returns the worker that FilePushTask.createPusher makes from it.
	 * Errors from authorization or creation propagate to the caller.
	 */
	static SyncWorker synchronize(Window parent, Settings settings, SettingsSnapshot accountVerifier) throws Exception
	{
		// The initiator marks the synchronizer as started from the settings dialog.
		Synchronizer synchronizer=new Synchronizer(null, Synchronizer.SyncInitiator.Settings, parent);
		SyncWorker worker=null;
		// only the first flag is tried
		for(boolean doWeb : new boolean[]{false, true})
		{
			Credential credential=authorizeGoogle(parent, settings, accountVerifier, doWeb);
			GoogleSyncThread googleThread=new GoogleSyncThread(synchronizer, settings, credential, null, CommonUtils.generateRandomId());
			worker=FilePushTask.createPusher(synchronizer, googleThread, null, settings, null, true, CommonUtils.generateRandomId());
			break;
		}
		return worker;
	}

	/**
	 * Validate text field data
	 */
	private final boolean checkInputText(JComponent control, String value, String message)
	{
		// Null, empty and whitespace-only values all fail; for example, "  " trims to length 0.
		if(value==null || value.trim().length()<=0)
		{
			JOptionPane.showMessageDialog(SettingsDialog.this, message, "Warning", JOptionPane.WARNING_MESSAGE, null);
			control.requestFocus();
			return false;
		}
		return true;
	}
	

	private void updateBrowseButton()
	{
		selectFoldersButton.setEnabled(!allFoldersCheck.isSelected());
	}

	/**
	 * Opens a fresh Notes session with the typed password, reads the folder names of the mail
	 * database chosen in the dialog and returns them. On any failure it shows the error and
	 * returns null, and the session is closed again on every path.
	 */
	private final ArrayList<String> loadFolderNames()
	{
		Session session=null;
		Database mailDatabase=null;
		ArrayList<String> folderNames=null;
		// Any session left open is closed first, so the typed password is used rather than an
		// older one.
		LotusHelper.closeSession(false);
		try {
			session=LotusHelper.openSession(new String(passwordField.getPassword()), settings);
			// An empty server name selects the local database; the server field is used only when
			// the Server radio is selected.
			mailDatabase=LotusHelper.getDatabase(session, mailLocalRadio.isSelected() ? "" : lotusServerField.getText(), lotusDbPathField.getText());
			FolderList folderList=new FolderList(mailDatabase, null);
			folderNames=folderList.getFolderNames();
		} catch (NotesException e) {
			// e.text holds the Notes error text.
			JOptionPane.showMessageDialog(this, "Error: "+e.text, "Error", JOptionPane.ERROR_MESSAGE, null);
		} catch (Throwable e) {
			JOptionPane.showMessageDialog(this, "Error: "+CommonUtils.getErrorMessage(e), "Error", JOptionPane.ERROR_MESSAGE, null);
		} finally {
			try {
				if(mailDatabase!=null)
				{
					// The database is recycled before the session is closed.
					mailDatabase.recycle();
				}
				LotusHelper.closeSession(false);
			} catch (NotesException e) {
			}
		}
		return folderNames;
	}

	/**
	 * Starts verification of the Google credentials, or cancels the one in progress
	 * @param showSuccess show a confirmation when the credentials are valid
	 */
	private final void toggleValidation(final boolean showSuccess)
	{
		// The same call that would start a validation cancels one that is already running.
		if(validationAction!=null)
		{
			validationAction.cancelRefresh();
			validationAction=null;
		}else{
			// The action is tied to the Refresh button, whichever button started it.
			validationAction=new AuthenticationAction(refreshFoldersButton)
			{
				@Override
				public final Settings loadSettings() throws IOException, ParseException
				{
					// Validates a copy, so a failed or partial validation leaves the dialog's
					// settings unchanged.
					Settings settings=SettingsDialog.this.settings.copy();
					boolean valid=isSettingsValid(settings);
					if(!valid)
					{
						// Returning null from loadSettings means the action does not go on; the
						// reason was already shown to the user. The field is cleared as onError
						// does, so the next click starts a new verification.
						SettingsDialog.validationAction=null;
						return null;
					}
					// Calendar sync is not considered here; mail or contacts sync must be enabled.
					boolean mailValid=settings.isMailSyncEnabled();
					boolean contactsValid=settings.isContSyncEnabled(); 
					if(!mailValid && !contactsValid)
					{
						JOptionPane.showMessageDialog(SettingsDialog.this, "Please select at least one synchronization service.", "Warning", JOptionPane.WARNING_MESSAGE, null);
						SettingsDialog.validationAction=null;
						return null;
					}
					return settings;
				}

				@Override
				protected final void onError(final Throwable t)
				{
					String message="Cannot validate credentials."+"\n"+CommonUtils.getErrorMessage(t);
					JOptionPane.showMessageDialog(SettingsDialog.this, message, "Error", JOptionPane.ERROR_MESSAGE, null);
					SettingsDialog.validationAction=null;
				}

				@Override
				protected final SyncWorker createSession(Settings settings) throws Exception
				{
					// Signs in through synchronize on the copy, so the accepted account is
					// recorded in accountVerifier.
					return synchronize(SettingsDialog.this, settings, accountVerifier);
				}

				@Override
				protected final void onSessionReady(SyncWorker worker)
				{
					try {
						// The folders go into the dialog's own settings, not into the copy, and
						// the combo is refilled; permitSync false is passed through.
						updateGoogleFolders(worker, SettingsDialog.this.settings, folderCombo, false);
						// The field is cleared after the folders were loaded, and in the catch
						// below, so the next toggle starts a new verification.
						validationAction=null;
						if(showSuccess)
						{
							// A confirm dialog with DEFAULT_OPTION shows a single OK button.
							JOptionPane.showConfirmDialog(SettingsDialog.this, "Entered Google credentials are valid.", "Verifying", JOptionPane.DEFAULT_OPTION, JOptionPane.INFORMATION_MESSAGE);
						}
					} catch(Exception e) {
						validationAction=null;
						// An error message that holds a URL is shown with the URL as a clickable
						// link; otherwise it is shown as plain text.
						if(!linkifyFirstUrl(CommonUtils.getErrorMessage(e), SettingsDialog.this))
						{
							JOptionPane.showMessageDialog(SettingsDialog.this, CommonUtils.getErrorMessage(e), "Error", JOptionPane.ERROR_MESSAGE, null);
						}
					}
				}
			};
			// Starts the action built above.
			validationAction.toggleRefresh();
		}
	}

	/**
	 * Refills combo from allFolders while keeping the selection. The current item is remapped
	 * through previousFolders when its entry's id now belongs to a different name, and is then
	 * reselected.
	 */
	public static final void fillFolderCombo(String[] allFolders, String[] previousFolders, JComboBox combo)
	{
		// Read before the combo is emptied.
		String mainFolder=(String)combo.getSelectedItem();
		if(previousFolders!=null)
		{
			for(String folderWithPath : previousFolders)
			{
				// Entries look like "path|id"; when the selected folder has an entry in the previous list, the
				// selection moves to the folder in allFolders whose last segment has the same id.
				if(folderWithPath.startsWith(mainFolder+"|"))
				{
					// For example, selected "Old" with the previous entry "Old|F7" and the new
					// entry "New|F7" gives the tail "F7" and the new selection "New".
					String tail=folderWithPath.substring(folderWithPath.lastIndexOf("|")+1);
					for(String gFolderWithPath : allFolders)
					{
						if(gFolderWithPath.endsWith("|"+tail))
						{
							mainFolder=gFolderWithPath.substring(0, gFolderWithPath.lastIndexOf("|"));
							break;
						}
					}
					// Only the first previous entry that matches the selected folder is used.
					break;
				}
			}
		}
		combo.removeAllItems();
		for(String folderWithPath : allFolders)
		{
			// Each entry is shown in the form MailHeaders.stripLastSegment returns.
			combo.addItem(MailHeaders.stripLastSegment(folderWithPath));
		}
		// Adding items to an emptied DefaultComboBoxModel selects the first one, and it stays
		// selected when mainFolder is null or not among the new items.
		if(mainFolder!=null)
		{
			combo.setSelectedItem(mainFolder);
		}
	}
	
	/**
	 * Shows the "for N days" controls only while unread marks go to Google; the controls are
	 * hidden, not just disabled.
	 */
	private final void updateUnreadDaysControls() 
	{
		boolean enabled=googleUnreadMarksCheck.isSelected();
		unreadForLabel.setVisible(enabled);
		unreadDaysSpinner.setVisible(enabled);
		googleUnreadDaysLabel.setVisible(enabled);
	}

	/**
	 * Validate serial key which user entered
	 * @param component parent of the message boxes
	 * @param field field holding the product key
	 * @return true if the license was activated
	 */
	public static boolean activateLicense(Settings settings, Component component, JTextComponent field)
	{
		try {
			// A canonical Notes user name is required before any key is tried.
			if(settings.getLotusUserCanon().length()<=0)
			{
				JOptionPane.showMessageDialog(component, "Enter and validate IBM Notes password.", "Warning", JOptionPane.WARNING_MESSAGE, null);
				return false;
			}
			String key=field.getText().trim();
			if(key.length()<=0)
			{
				JOptionPane.showMessageDialog(component, "Enter product key.", "Warning", JOptionPane.WARNING_MESSAGE, null);
				field.requestFocus();
				return false;
			}
			// The key is stored before validation and stays stored when validation throws.
			settings.setSerialKey(key);
			// validateLicense(true) returns the expiry date; a date at or beyond Settings.maxDate
			// leaves the "until" part out of the message.
			Date expiry=settings.validateLicense(true);
			String mesage=
			"Congratulations! You have successfully activated AweSync.Mail license"+
			(
				expiry.getTime()<Settings.maxDate.getTime() ? 
				" until "+CommonUtils.formatDateShort(expiry) : 
				""
			)+
			"!";
			JOptionPane.showMessageDialog(component, mesage, "Congratulation", JOptionPane.INFORMATION_MESSAGE, null);
			return true;
		} catch (ActivationManager.BadActivationException e) {
			JOptionPane.showMessageDialog(component, "Wrong product key!", "Warning", JOptionPane.WARNING_MESSAGE, null);
		} catch (ActivationManager.RevokedException e1) {
			JOptionPane.showMessageDialog(component, "This product key is revoked!", "Warning", JOptionPane.WARNING_MESSAGE, null);
		} catch (ActivationManager.UserLimitException e1) {
			JOptionPane.showMessageDialog(component, "This product key belongs to another user!", "Warning", JOptionPane.WARNING_MESSAGE, null);
		} catch (ActivationManager.ExpiredException e) {
			// A non-empty exception message is shown as the expiry date text.
			JOptionPane.showMessageDialog(component, "This product key expired"+(e.getMessage()!=null && e.getMessage().length()>0 ? " on "+e.getMessage() : "")+"!", "Warning", JOptionPane.WARNING_MESSAGE, null);
		} catch (Exception e) {
			// Errors of any other kind are logged as well as shown.
			LOGGER.error(CommonUtils.getErrorMessage(e), e);
			JOptionPane.showMessageDialog(component, CommonUtils.getErrorMessage(e), "Error", JOptionPane.ERROR_MESSAGE, null);
		}
		return false;
	}
	
	/**
	 * Shows the About window with this dialog as its owner. The owned-window link is cleared in
	 * finally, when setVisible returns or fails.
	 */
	public static void openDialog(SettingsDialog parent, Settings settings)
	{
		// Null settings means a new Settings is created; if that fails, the error has already been
		// shown and nothing opens.
		settings=ensureSettings(settings, parent);
		if(settings!=null)
		{
			try {
				AboutForm about=new AboutForm(parent, settings, false);
				parent.setOwnedWindow(about);
				about.setLocationRelativeTo(parent);
				about.pack();
				about.setVisible(true);
			} finally {
				parent.setOwnedWindow(null);
			}
		}
	}
	
	/**
	 * Unified version of icon images loader
	 */
	public static ArrayList<Image> loadIconImages()
	{
		// The images are read once and then shared by every caller.
		if(iconImages==null)
		{
			try {
				ArrayList<Image> array = new ArrayList<Image>();
				// A missing resource makes getResource return null and ImageIO.read throw, so one
				// absent icon leaves the cache null and the method returns null.
				array.add(ImageIO.read(SettingsDialog.class.getResource("/res/icon16x16.png"))); 
				array.add(ImageIO.read(SettingsDialog.class.getResource("/res/icon20x20.png"))); 
				array.add(ImageIO.read(SettingsDialog.class.getResource("/res/icon24x24.png"))); 
				array.add(ImageIO.read(SettingsDialog.class.getResource("/res/icon32x32.png"))); 
				array.add(ImageIO.read(SettingsDialog.class.getResource("/res/icon48x48.png"))); 
				array.add(ImageIO.read(SettingsDialog.class.getResource("/res/icon64x64.png"))); 
				array.add(ImageIO.read(SettingsDialog.class.getResource("/res/icon128x128.png")));
				// Assigned only after all seven images have loaded.
				iconImages=array;
			} catch (Exception e) {
				LOGGER.error(CommonUtils.getErrorMessage(e), e);
			}
		}
		return iconImages;
	}
	
	/**
	 * Store proxy fields to settings
	 */
	private final boolean applyProxyFields(Settings settings)
	{
		// The use-proxy flag itself is not written here; isSettingsValid writes it.
		settings.setUseIE(useSystemProxyCheck.isSelected());
		settings.setProxyServer(proxyServerField.getText().trim());
		// The port goes in as trimmed text and is not checked here.
		settings.setProxyPort(proxyPortField.getText().trim());
		settings.setProxyServiceProtocol(checkHttps.isSelected() ? "https" : "http");
		settings.setUseProxyAuth(proxyAuthCheck.isSelected());
		settings.setProxyUsername(proxyUserField.getText().trim());
		try {
			// A failure storing the password is only logged, and the other proxy values stay
			// written.
			settings.setProxyPassword(new String(proxyPasswordField.getPassword()));
		} catch (GeneralSecurityException e) {
			LOGGER.warn("Can't set proxy password: "+CommonUtils.getErrorMessage(e));
		}
		// Returns true on every path, including a failed password store.
		return true;
	}
	
	private final void applyTreeSelection()
	{
		// With mail sync on, the mail pages' nodes (IBM Notes, Google) are added under the mail node;
		// otherwise they are taken out of the tree.
		if(mailEnabledCheck.isSelected())
		{
			for(DefaultMutableTreeNode node : mailNodes)
			{
				// Adding a node that already sits under mailNode moves it to the end, so repeated
				// calls keep the order IBM Notes, then Google.
				mailNode.add(node);
			}
		}else{
			for(DefaultMutableTreeNode child : mailNodes)
			{
				// removeFromParent does nothing for a node that has no parent, so repeated
				// removals are harmless.
				child.removeFromParent();
			}
		}
		// Called in both branches, after the tree has changed.
		TreeUtils.matchParentBackground(folderTree);
	}
	
	/**
	 * Prepare owned HTML dialog window
	 */
	private static final void showHtmlDialog(String text, String url, Window parent)
	{
		// text and url may both be null, as for the OAuth help button.
		try {
			// parent is cast both here and in finally, so it must implement OwnedWindowSetter. The
			// ownership link is cleared when the dialog returns or fails.
			OAuthHelpDialog dialog=new OAuthHelpDialog(parent, text, url);
			((OwnedWindowSetter)parent).setOwnedWindow(dialog);
			dialog.fitToContent();
			dialog.setLocationRelativeTo(parent);
			dialog.setVisible(true);
		} finally {
			((OwnedWindowSetter)parent).setOwnedWindow(null);
		}
	}
	
	private final void updateOAuthFields() 
	{
		// The client id and secret fields are enabled only while the default client is not selected.
		boolean good=!useDefaultOAuthCheck.isSelected();
		// The labels are dimmed together with their fields.
		clientIdLabel.setEnabled(good);
		clientIdField.setEnabled(good);
		clientSecretLabel.setEnabled(good);
		clientSecretField.setEnabled(good);
	}
	
	/**
	 * Loads path from the classpath root; for example, "res/Update.png" is looked up as
	 * "/res/Update.png". A missing resource is logged, and the method returns null.
	 */
	static ImageIcon createImageIcon(SettingsDialog dialog, String path)
	{
		URL resource=dialog.getClass().getResource("/"+path);
		if(resource!=null)
		{
			return new ImageIcon(resource);
		}
		LOGGER.error("Couldn't find file: "+path);
		return null;
	}
	
	/**
	 * Validates and stores the settings, then closes the dialog
	 */
	static void saveAndClose(SettingsDialog dialog)
	{
		try {
			// Validates into the dialog's own settings, so the Google account check applies; on
			// failure the dialog stays open.
			if(!dialog.isSettingsValid(dialog.settings))
			{
				return;
			}
			// Startup registration follows the autostart value just validated, and runs before
			// saving.
			StartupRegistration.apply(dialog.settings.isAutoStart());
			dialog.settings.save();
		} catch (Exception e) {
			// An error from registration or saving is shown, and the dialog stays open.
			LOGGER.error("Error: "+CommonUtils.getErrorMessage(e), e);
			JOptionPane.showMessageDialog(dialog, "Error: "+CommonUtils.getErrorMessage(e), "Error", JOptionPane.ERROR_MESSAGE, null);
			return;
		}
		// Disposed only after a successful save.
		dialog.dispose();
	}
	
	/**
	 * Disposes without validating or saving the controls.
	 */
	static void closeDialog(SettingsDialog dialog)
	{
		dialog.dispose();
	}
	
	/**
	 * Checks for an update with the entered proxy fields and shows today's date as the last check on success
	 */
	static void checkForUpdateNow(SettingsDialog dialog, ActionEvent event, Settings settings)
	{
		try {
			// The check runs with a copy holding the entered proxy values, so the stored settings keep
			// their own proxy fields.
			Settings proxySettings=settings.copy();
			dialog.applyProxyFields(proxySettings);
			DateFormat dateFormat=DateFormat.getDateInstance(DateFormat.MEDIUM);
			// Both the proxy copy and the stored settings go to the checker, and only a true
			// result updates the label.
			if(UpdateChecker.checkForUpdate(dialog, true, proxySettings, settings))
			{
				// Shows today in the default locale's medium date style, as the constructor does
				// for the stored date.
				dialog.lastCheckedLabel.setText(dateFormat.format(new Date()));
			}
		} catch (Exception e) {
			LOGGER.error("Error: "+CommonUtils.getErrorMessage(e), e);
			JOptionPane.showMessageDialog(dialog, "Error: "+CommonUtils.getErrorMessage(e), "Error", JOptionPane.ERROR_MESSAGE, null);
		}
	}
	
	/**
	 * Starts Google validation with a success message, or cancels a validation that is already
	 * running.
	 */
	static void verifyGoogleWithMessage(SettingsDialog dialog)
	{
		dialog.toggleValidation(true);
	}
	
	/**
	 * Checks the IBM Notes password and fills the mail database fields if they are empty
	 */
	static void verifyNotesPassword(SettingsDialog dialog, String password, Component passwordControl)
	{
		Session session=null;
		String commonUserName;
		try {
			// Closes any earlier session first, so the new password is the one tried.
			LotusHelper.closeSession(false);
			session=LotusHelper.openSession(password, dialog.settings);
			// Read now, while the session is open; it is shown in the hint and in the message
			// after the session is released.
			commonUserName=session.getCommonUserName();
			// Mail database fields are filled from Notes only when the database path field is empty, so
			// entered values are not overwritten.
			if(dialog.lotusDbPathField.getText().trim().length()<=0)
			{
				LotusHelper.MailDbInfo mailDbInfo=LotusHelper.getMailInfo(session);
				dialog.mailServerRadio.setSelected(mailDbInfo.getMailServer().length()>0);
				// setSelected(false) does not clear a radio in a button group, so the local radio is
				// selected from the mail server as well.
				dialog.mailLocalRadio.setSelected(mailDbInfo.getMailServer().length()<=0);
				dialog.lotusServerField.setText(mailDbInfo.getMailServer());
				dialog.lotusDbPathField.setText(mailDbInfo.getMailFile());
			}
			// Recording the password lets OK pass while the field keeps this exact text.
			dialog.verifiedPassword=password;
			// The installed Notes build decides which read-mark option refreshNotesState shows.
			dialog.lotusBuildVersion=LotusHelper.getVersion();
			dialog.refreshNotesState();
			LotusHelper.closeSession(false);
			// Re-applies the mail page nodes to the tree after a successful verification.
			dialog.applyTreeSelection();
		} catch (Throwable e) {
			// A failed verify clears the verified password, so OK is blocked until the field
			// matches it again.
			dialog.verifiedPassword="";
			String message=CommonUtils.getErrorMessage(e);
			if(message.contains("CS_WRITE_DISABLE_IMPLICIT_SCHEDULING"))
			{
				message="IBM Notes ID password you entered is incorrect.";
			}
			JOptionPane.showMessageDialog(dialog, "Error: "+message, "Error", JOptionPane.ERROR_MESSAGE, null);
			passwordControl.requestFocus();
			return;
		} finally {
			// The session is recycled on every path; on success this happens after closeSession.
			if(session!=null)
			{
				try {
					session.recycle();
				} catch (NotesException e) {
				}
			}
		}
		// Runs after the session is gone; the hint is then set to the verified common user name.
		dialog.loadSettings(dialog.settings);
		dialog.passwordHintLabel.setText(commonUserName);
		JOptionPane.showMessageDialog(dialog, "Entered IBM Notes password is correct, IBM Notes user name is "+commonUserName+".", "Verifying", JOptionPane.INFORMATION_MESSAGE, null);
	}
	
	/**
	 * Loads the Notes folder names under a wait cursor, then opens the folder selection dialog on
	 * the dialog's settings, capped at 80% of the screen height.
	 */
	static void showFolders(SettingsDialog dialog, ActionEvent event)
	{
		// Renames the calling thread, which is the event thread when this is called from the
		// button, and the new name remains after the method returns.
		Thread.currentThread().setName("showFolders");
		ArrayList<String> folderNames;
		try {
			dialog.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			folderNames=dialog.loadFolderNames();
		} finally {
			// The cursor is restored even if loading throws.
			dialog.setCursor(Cursor.getDefaultCursor());
		}
		// Null means loading failed and its error has already been shown.
		if(folderNames==null)
		{
			return;
		}
		try {
			FolderSelectionDialog folderDialog=new FolderSelectionDialog(folderNames, dialog.settings);
			// For example, a screen 1080 pixels high caps the dialog at 864 pixels.
			int maxHeight=(int)(Toolkit.getDefaultToolkit().getScreenSize().getHeight()*0.8);
			folderDialog.pack();
			if(folderDialog.getHeight()>maxHeight)
			{
				folderDialog.setSize(folderDialog.getWidth(), maxHeight);
			}
			folderDialog.setLocationRelativeTo(dialog);
			folderDialog.setVisible(true);
		} catch (Exception e) {
			// Errors here are logged only.
			LOGGER.error(CommonUtils.getErrorMessage(e), e);
		}
	}
	
	/**
	 * Same validation as Verify, but without the success message.
	 */
	static void verifyGoogleQuietly(SettingsDialog dialog)
	{
		dialog.toggleValidation(false);
	}
	
	/**
	 * Asks for a new Google folder, creates it and selects it in the folder combo
	 */
	static void createGoogleFolder(SettingsDialog dialog, Settings settings)
	{
		try {
			NewFolderDialog folderDialog=new NewFolderDialog(dialog, settings, Settings.getFolderOptions());
			folderDialog.setLocationRelativeTo(dialog);
			folderDialog.pack();
			// Widened to at least 350 pixels after packing.
			if(folderDialog.getWidth()<350)
			{
				folderDialog.setSize(350, folderDialog.getHeight());
			}
			folderDialog.setVisible(true);
			// A cancelled dialog changes nothing.
			if(!folderDialog.confirmed)
			{
				return;
			}
			// A validated copy is used to sign in, which leaves the dialog's settings untouched
			// until the folder exists.
			Settings settingsCopy=dialog.settings.copy();
			if(!dialog.isSettingsValid(settingsCopy))
			{
				return;
			}
			SyncWorker worker=synchronize(dialog, settingsCopy, dialog.accountVerifier);
			if(worker==null)
			{
				return;
			}
			// createFolder receives the settings passed in, which the listener supplies as the
			// dialog's own.
			String folderWithPath=worker.createFolder(settings, folderDialog.getParentFolder(), folderDialog.getFolderName());
			String folderName=MailHeaders.stripLastSegment(folderWithPath);
			// For example, "Parent/New|F9" splits into "Parent/New" and "F9", and "F9" is stored
			// as the selected folder.
			String[] parts=folderWithPath.split("\\|");
			settings.setSelectedFolder(parts[parts.length-1]);
			// The combo is rebuilt from the settings' folders, and the new folder is selected by
			// its display name.
			fillFolderCombo(settings.getFolders(), null, dialog.folderCombo);
			dialog.folderCombo.setSelectedItem(folderName);
		} catch (Exception e) {
			LOGGER.error(CommonUtils.getErrorMessage(e), e);
			JOptionPane.showMessageDialog(dialog, CommonUtils.getErrorMessage(e), "Error", JOptionPane.ERROR_MESSAGE, null);
		}
	}
	
	// intentionally does nothing
	static void noAction(SettingsDialog dialog)
	{
	}
	
	/**
	 * Gives package-level access to the private showHtmlDialog.
	 */
	static void openHtmlDialog(String text, String url, Window owner)
	{
		showHtmlDialog(text, url, owner);
	}

    /**
     * Shows the IBM Notes unread-marks option only for an IBM Notes build that supports read marks
     * (359 or later, the limit LotusHelper.isReadMarksSupported uses); for an older or not yet
     * verified build "Mark synchronized email as read" is shown instead.
     */
    private void refreshNotesState() {
        // For example, the initial 0 or a build of 358 keeps "Mark synchronized email as read",
        // while 359 shows the IBM Notes option.
        if (lotusBuildVersion >= 359) {
            showNotesOptions();
        } else {
            markReadCheck.setVisible(true);
            notesOptionsPanel.setVisible(false);
        }
    }

    
    /**
     * Keeps only digits in the filtered document.
     */
    final class DigitsOnlyFilter extends DocumentFilter {
        @Override
        public final void insertString(DocumentFilter.FilterBypass bypass, int offset, String text, AttributeSet attributes) throws BadLocationException {
          // "\\D++" removes every run of non-digits, so typing or pasting "1a2 3" inserts "123",
          // and text with no digits inserts nothing. Removals go through the unfiltered remove
          // method.
          bypass.insertString(offset, text.replaceAll("\\D++", ""), attributes);
        }
        @Override
        public final void replace(DocumentFilter.FilterBypass bypass, int offset, int length, String text, AttributeSet attributes) throws BadLocationException {
          // replace handles typing over a selection and pasting, with the same digit stripping.
          bypass.replace(offset, length, text.replaceAll("\\D++", ""), attributes);
        }
    }

    /**
     * Holds the dialog's Settings object itself and the account it expects; isUnchanged compares
     * that account with the Settings' current Google user.
     */
    public final class SettingsSnapshot {
	      private Settings settings;
	      /**
	       * Set at construction and by authorizeGoogle after a browser sign-in.
	       */
	      String account;

          SettingsSnapshot(Window window, Settings settings)
          {
              this.settings = settings;
              this.account = this.settings.getImapUser();
          }

          final boolean isUnchanged()
          {
              // The comparison ignores case, so an email retyped in a different letter case still
              // counts as unchanged.
              return this.account.equalsIgnoreCase(this.settings.getImapUser());
          }
  }

}
