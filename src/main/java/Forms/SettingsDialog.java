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

import org.apache.log4j.PropertyConfigurator;

public class SettingsDialog extends OwnedDialog {
    private JPanel mainPanel;
    private JButton okButton;
    private JButton cancelButton;
    private JTree folderTree;
    private JCheckBox contactsSyncCheck;
    private JRadioButton contactsOneWayRadio;
    private JRadioButton contactsLatestWinsRadio;
    private JRadioButton contactsGoogleWinsRadio;
    private JRadioButton contactsNotesWinsRadio;
    private JPanel contactsConflictPanel;
    public JTabbedPane tabs;
    private JLabel contactsModeLabel;
    private JCheckBox contactsRemovedCheck;
    public JCheckBox notesSyncCheck;
    public JRadioButton notesOneWayRadio;
    public JRadioButton notesTwoWayRadio;
    public JRadioButton notesMergeRadio;
    public JCheckBox notesRestoreCheck;
    public JCheckBox notesRemovedCheck;
    public JCheckBox notesAttachmentsCheck;
    public JCheckBox notesDeleteCheck;
    public JButton notesBrowseButton;
    public JRadioButton notesLocalRadio;
    public JRadioButton notesServerRadio;
    public JRadioButton notesDefaultDbRadio;
    public JRadioButton notesManualRadio;
    public JRadioButton notesOtherDbRadio;
    public JTextField notesServerField;
    public JTextField notesDatabaseField;
    public JRadioButton contactsReplaceFromNotesRadio;
    public JRadioButton contactsReplaceFromGoogleRadio;
    public JRadioButton contactsMergeRadio;
    private JRadioButton contactsNotesToGoogleRadio;
    private JRadioButton contactsGoogleToNotesRadio;
    private JRadioButton contactsAlwaysOverwriteRadio;
    private JRadioButton contactsNewerOverwriteRadio;
    private JPanel contactsDirectionPanel;
    private JPanel contactsOverwritePanel;
    public JPanel categoryListPanel;
    private JRadioButton contactsTwoWayRadio;
    public JPanel contactsPanel;
    public JPanel calendarPanel;
    public JPanel mailPanel;
    public JPanel notesPanel;
    private JCheckBox contactsRestoreCheck;
    public JPanel proxyPanel;
    private JCheckBox autoSyncCheck;
    private JSpinner autoSyncMinutesSpinner;
    private JCheckBox autorunCheck;
    public JPasswordField passwordField;
    private JButton verifyUsernameButton;
    private JRadioButton mailLocalRadio;
    private JRadioButton mailServerRadio;
    private JTextField idFilePath;
    private JCheckBox allFoldersCheck;
    private JButton buttonBrowse;
    private JSpinner syncDaysSpinner;
    private JCheckBox encryptedSyncCheck;
    private JCheckBox mailFolderCheck;
    private JTextField fieldAccountName;
    private JPanel mailOptionsPanel;
    private JCheckBox mailEnabledCheck;
    public JComboBox folderCombo;
    private JButton buttonVerify;
    private JButton createFolderButton;
    private JCheckBox addToInboxCheck;
    private JPanel notesOptionsPanel;
    private JCheckBox calendarSyncCheck;
    private JLabel labelInterval;
    private JSpinner calendarDaysSpinner;
    private JLabel googleUnreadDaysLabel;
    private JCheckBox calendarAlarmCheck;
    private JButton googleVerifyButton;
    private JTextField googleEmailField;
    private JButton checkUpdateNowButton;
    private JLabel labelLastSync;
    private JCheckBox checkUpdateStartupCheck;
    private JCheckBox checkUpdateDailyCheck;
    public JLabel activationDescriptionLabel;
    public JTextField activationKeyField;
    private JButton activateButton;
    private JButton buyNowButton;
    private JPanel expiryNotifyPanel;
    private JCheckBox activationCheck;
    private JSpinner activationDaysSpinner;
    private JTextField expiryNotifyField;
    private JButton aboutButton;
    private JCheckBox proxyAuthCheck;
    private JTextField proxyUserField;
    private JPasswordField proxyPasswordField;
    private JTextField fieldProxyUser;
    private JTextField proxyPortField;
    private JCheckBox checkHttps;
    private JCheckBox checkProxyAuth;
    private JCheckBox checkTreeFlat;
    private JLabel treeHintLabel;
    private JCheckBox deleteCheck;
    private JCheckBox checkRetention;
    private JButton oauthHelpButton;
    private JLabel clientIdLabel;
    private JTextField clientIdField;
    private JLabel clientSecretLabel;
    private JTextField clientSecretField;
    private JCheckBox attachmentsCheck;
    private JCheckBox checkDelay;
    private JCheckBox calendarSyncCheck2;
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
    public JTextField calendarDatabaseField;
    public JCheckBox ignoreSslCheckBox;
    public JRadioButton calendarLocalRadio;
    public JRadioButton calendarServerRadio;
    public JCheckBox deleteCheckBox;
    public JRadioButton calendarDefaultDbRadio;
    public JRadioButton calendarManualRadio;
    public JPanel calendarSourcePanel;
    public JButton browseButton;
    public JList folderList;
    public JComboBox unitCombo;
    public JComboBox intervalCombo;
    public JPanel calendarTabPanel;
    private JLabel expiryLabel;
    private ArrayList<DefaultMutableTreeNode> googleNodes;
    private ArrayList<DefaultMutableTreeNode> calendarNodes;
    private ArrayList<DefaultMutableTreeNode> contactsNodes;
    private Settings settings;
    private DefaultMutableTreeNode mailNode;
    private DefaultMutableTreeNode calendarNode;
    private DefaultMutableTreeNode contactsNode;
    /**
     * List panel items
     */
    public ArrayList<JPanel> panelList;
    private SettingsSnapshot accountVerifier;
    private String lastUserName;
    private int lastFolderCount;
    private CalendarOptionsPanel imapHelper;
    private ContactsOptionsPanel popHelper;
    private static AuthenticationAction logger;
    private static ArrayList<Image> iconImages = null;

    public static void configureLogging() {
        // The log4j configuration is read from log4j.properties in the process working directory
        // ("user.dir"), not from the directory that holds the application, so starting the program
        // from another folder picks up a different file or none.
        File log4jProperties = new File(System.getProperty("user.dir"), "log4j.properties");
        PropertyConfigurator.configure(log4jProperties.getAbsolutePath());
    }

    public SettingsDialog(Window owner) {
        super(owner, "Settings");
        initComponents();
        googleNodes = new ArrayList<>();
        calendarNodes = new ArrayList<>();
        contactsNodes = new ArrayList<>();
        this.settings = null;
        mailNode = null;
        calendarNode = null;
        contactsNode = null;
        panelList = new ArrayList<>();
        lastUserName = "";
        lastFolderCount = 0;

        try
        {
	        setIconImages(loadIconImages());
	        // The tree is built before the option helpers are constructed further down. They
	        // receive calendarNode, contactsNode and the node lists as the values those fields
	        // hold at that moment, so a node assigned after the helpers exist would never reach
	        // them.
	        initTree();

	        ((AbstractDocument)calendarSyncFromField.getDocument()).setDocumentFilter(new DigitsOnlyFilter());
	        ((AbstractDocument)calendarSyncToField.getDocument()).setDocumentFilter(new DigitsOnlyFilter());

	        // Settings is created inside the outer try. If its constructor throws, every remaining
	        // step up to the outer catch is skipped and settings stays null, but the listeners
	        // registered after that catch are still attached.
	        this.settings = new Settings();
	        try
	        {
	            setTitle("NoteBridge.Mail Settings");
	            // The snapshot records the IMAP user as loaded here, so a later check can tell
	            // whether the account was edited while the dialog was open.
	            this.accountVerifier = new SettingsSnapshot(this, this.settings);
	            // The box shows as checked when auto sync is either enabled or forced, so a forced
	            // setting cannot appear switched off.
	            this.autoSyncCheck.setSelected(this.settings.isAutoSyncEnabled() || this.settings.isAutoSyncForced());
	            this.autoSyncMinutesSpinner.setValue(this.settings.getAutoSyncMinutes());
	            // Must follow the two lines above so the dependent schedule controls are enabled
	            // or disabled from the loaded values rather than from the form defaults.
	            updateScheduleControls();
	            this.autorunCheck.setSelected(this.settings.isAutorun());
	            this.deleteCheck.setSelected(this.settings.isDeleteEnabled());
	            this.checkUpdateStartupCheck.setSelected(this.settings.isCheckUpdateOnStartup());
	            this.checkUpdateDailyCheck.setSelected(this.settings.isCheckUpdateDaily());
	            // Any last-sync date at or before Settings.MIN_DATE is shown as "never". Format
	            // style 2 is DateFormat.MEDIUM in the default locale.
	            this.labelLastSync.setText(this.settings.getLastSyncDate().getTime() <= Settings.MIN_DATE.getTime() ? "never"
	                    : SimpleDateFormat.getDateInstance(2).format(this.settings.getLastSyncDate()));
	            this.checkRetention.setSelected(this.settings.isRetentionEnabled());
	            updateExpiryFields();
	            this.clientIdField.setText(this.settings.getClientId());
	            this.clientSecretField.setText(this.settings.getClientSecret());
	            this.googleEmailField.setText(this.settings.getImapUser());
	            fillFolderCombo(this.settings.getFolderList(), null, this.folderCombo);
	            this.folderCombo.setSelectedItem(this.settings.getSelectedFolder());
	            this.passwordField.setText(this.settings.getPassword());
	            this.lastUserName = this.settings.getPassword();
	            this.idFilePath.setText(this.settings.getIdFilePath());
	            this.fieldAccountName.setText(this.settings.getAccountName());
	            this.mailLocalRadio.setSelected(this.settings.isLocalMail());
	            this.mailServerRadio.setSelected(!this.settings.isLocalMail());
	            this.allFoldersCheck.setSelected(this.settings.isAllFolders());
	            this.settings.folderSelection = this.settings.getFolderSelection();
	            updateBrowseButton();
	            this.syncDaysSpinner.setValue(this.settings.getSyncDays());
	            // In trial mode the sync-days value is shown but cannot be edited, and the label
	            // below explains why.
	            if (this.settings.isTrial()) {
	                this.syncDaysSpinner.setEnabled(false);
	            }
	            this.expiryLabel.setText(!this.settings.isTrial() ? "" : " (Cannot be changed in trial mode)");
	            this.addToInboxCheck.setSelected(this.settings.isAddToInbox());
	            this.encryptedSyncCheck.setSelected(this.settings.isEncryptedSync());
	            this.mailFolderCheck.setSelected(this.settings.isMailFolder());
	            this.calendarSyncCheck.setSelected(this.settings.isCalendarSync());
	            this.checkDelay.setSelected(this.settings.isDelay());
	            this.calendarDaysSpinner.setValue(this.settings.getCalendarDays());
	            // Runs after both the delay check and the day count are loaded so the enabled
	            // state matches the stored settings.
	            updateDelayControls();
	            this.attachmentsCheck.setSelected(this.settings.isAttachments());
	            this.calendarAlarmCheck.setSelected(this.settings.isCalendarAlarm());
	            updateAuthFields();
	            this.lastFolderCount = this.settings.getFolderCount();
	            refreshFolderCount();
	            this.checkTreeFlat.setSelected(this.settings.isTreeFlat());
	            loadSourceSettings(this.settings);
	            // Runs last in this block because it depends on the flat-tree option set just
	            // above.
	            applyTreeSelection();
	        }
	        catch (Exception e)
	        {
	              log.error(CommonUtils.getErrorMessage(e), e);
	              JOptionPane.showMessageDialog(this, CommonUtils.getErrorMessage(e), "Error", 0);
	        }
	        try
	        {
	            // Each helper is built in its own try, so a failure in the calendar helper still
	            // lets the contacts helper and the proxy fields load.
	            this.imapHelper = new CalendarOptionsPanel(this.settings, this, folderTree, calendarNode, calendarNodes, 
	            		this.calendarSyncCheck2, this.calendarOneWayRadio, this.calendarTwoWayRadio, this.calendarDirectionPanel, 
	            		this.calendarNotesToGoogleRadio, this.calendarGoogleToNotesRadio, this.calendarOverwritePanel, 
	            		this.calendarAlwaysOverwriteRadio, this.calendarNewerOverwriteRadio, this.restoreEventsCheck, 
	            		this.calendarConflictPanel, this.calendarLatestWinsRadio, this.calendarNotesWinsRadio, this.calendarGoogleWinsRadio, 
	            		this.calendarModeLabel, this.calendarRemovedCheck);
	        }
	        catch (Exception e)
	        {
	              log.error(CommonUtils.getErrorMessage(e), e);
	              JOptionPane.showMessageDialog(this, CommonUtils.getErrorMessage(e), "Error", 0);
	        }
	        try
	        {
	            this.popHelper = new ContactsOptionsPanel(this.settings, this, folderTree, contactsNode, contactsNodes, 
	            		this.contactsSyncCheck, this.contactsOneWayRadio, this.contactsTwoWayRadio, this.contactsDirectionPanel, 
	            		this.contactsNotesToGoogleRadio, this.contactsGoogleToNotesRadio, this.contactsOverwritePanel, 
	            		this.contactsAlwaysOverwriteRadio, this.contactsNewerOverwriteRadio, this.contactsRestoreCheck, 
	            		this.contactsConflictPanel, this.contactsLatestWinsRadio, this.contactsNotesWinsRadio, this.contactsGoogleWinsRadio, 
	            		this.contactsModeLabel, this.contactsRemovedCheck);
	        }
	        catch (Exception e)
	        {
	             log.error(CommonUtils.getErrorMessage(e), e);
	             JOptionPane.showMessageDialog(this, CommonUtils.getErrorMessage(e), "Error", 0);
	        }
	        
	        this.mailEnabledCheck.setSelected(this.settings.isUseProxy());
	        updateMailControls();
	        // The IE proxy option is offered only on Windows. On other systems it is forced off
	        // and hidden, so a stored true value is not shown there.
	        if (ContactUtil.getOperatingSystem() == Settings.CurrentOS.System.WINDOWS) {
	            this.checkProxyAuth.setSelected(this.settings.isUseIE());
	        } else {
	            this.checkProxyAuth.setSelected(false);
	            this.checkProxyAuth.setVisible(false);
	        }
	        // The protocol is compared ignoring case, so "HTTPS" or "Https" also checks the box.
	        // Any other value, including an empty one, leaves it unchecked.
	        this.checkHttps.setSelected(this.settings.getProxyServiceProtocol().equalsIgnoreCase("https"));
	        this.fieldProxyUser.setText(this.settings.getProxyServer());
	        this.proxyPortField.setText(Integer.toString(this.settings.getProxyPort()));
	        this.proxyAuthCheck.setSelected(this.settings.isUseProxyAuth());
	        this.proxyUserField.setText(this.settings.getProxyUsername());
	          // A failure to load the proxy password is only logged as a warning, so the rest of
	          // the dialog still opens with that field left empty.
	          try
	          {
	              this.proxyPasswordField.setText(this.settings.getProxyPassword());
	          }
	          catch (Exception ex)
	          {
	                log.warn("Can't set password: " + CommonUtils.getErrorMessage(ex), ex);
	          }
	        // Called again after the proxy fields are filled so the enabled state of the proxy
	        // controls reflects the loaded values.
	        updateMailControls();
	        // The first row is selected before the tree selection listener is added further down,
	        // so this selection does not switch tabs through that listener.
	        folderTree.setSelectionRow(0);
	        setContentPane(mainPanel);
	        // The dialog is modal, so the caller blocks until OK or Cancel closes it.
	        setModal(true);
	        getRootPane().setDefaultButton(okButton);
	        okButton.addActionListener(new ActionListener()
	        {
	          public void actionPerformed(ActionEvent e)
	          {
	            SettingsDialog.this.onOK();
	          }
	        });
	        cancelButton.addActionListener(new ActionListener()
	        {
	          public void actionPerformed(ActionEvent e)
	          {
	            SettingsDialog.this.onCancel();
	          }
	        });

	        // Mode 0 is DO_NOTHING_ON_CLOSE. Closing the window therefore goes only through the
	        // windowClosing handler below, which routes to onCancel.
	        setDefaultCloseOperation(0);
	        addWindowListener(new WindowAdapter()
	        {
	          public void windowClosing(WindowEvent e)
	          {
	            SettingsDialog.this.onCancel();
	          }
	        });

	        // Key code 27 is Escape and condition 1 is WHEN_ANCESTOR_OF_FOCUSED_COMPONENT, so
	        // Escape cancels from any focused control inside the main panel.
	        mainPanel.registerKeyboardAction(new ActionListener()
	        {
	          public void actionPerformed(ActionEvent e)
	          {
	            SettingsDialog.this.onCancel();
	          }
	        }
	        , KeyStroke.getKeyStroke(27, 0), 1);

	        folderTree.addTreeSelectionListener(new TreeSelectionListener()
	        {
	          public void valueChanged(TreeSelectionEvent treeSelectionEvent)
	          {
	              TreePath currentSelection;
	              // The new lead path is null when the selection is cleared. The tab is then left
	              // unchanged.
	              if ((currentSelection = treeSelectionEvent.getNewLeadSelectionPath()) != null)
	              {
	            	// Every node's user object must be a TabSection. Any other object here throws
	            	// ClassCastException.
	            	DefaultMutableTreeNode currentNode = (DefaultMutableTreeNode)currentSelection.getPathComponent(currentSelection.getPathCount() - 1);
	                SettingsDialog.TabSection tabSection = (SettingsDialog.TabSection)currentNode.getUserObject();
	                SettingsDialog.this.tabs.setSelectedIndex(tabSection.tabIndex);
	              }
	            }
	        });
	        autoSyncCheck.addActionListener(new ActionListener()
	        {
	          public void actionPerformed(ActionEvent e)
	          {
	            SettingsDialog.this.updateScheduleControls();
	          }
	        });
	        mailEnabledCheck.addActionListener(new ActionListener()
	        {
	          public void actionPerformed(ActionEvent e)
	          {
	            SettingsDialog.this.updateMailControls();
	          }
	        });
	        checkUpdateNowButton.addActionListener(new ActionListener()
	        {
	          public void actionPerformed(ActionEvent e)
	          {
	        	SettingsDialog.this.checkUpdateAction(e, SettingsDialog.this.settings);
	          }
	        });
	        googleVerifyButton.addActionListener(new ActionListener()
	        {
	          public void actionPerformed(ActionEvent e)
	          {
	            SettingsDialog.this.gotoGoogle();
	          }
	        });
	        verifyUsernameButton.addActionListener(new ActionListener()
	        {
	          public void actionPerformed(ActionEvent e)
	          {
	            SettingsDialog.this.verifyEmail(new String(SettingsDialog.this.passwordField.getPassword()), (Component)e.getSource());
	          }
	        });

	        mailLocalRadio.addChangeListener(new ChangeListener()
	        {
	          public void stateChanged(ChangeEvent e)
	          {
	        	SettingsDialog.this.updateAuthFields();
	          }
	        });
	        mailServerRadio.addChangeListener(new ChangeListener()
	        {
	          public void stateChanged(ChangeEvent e)
	          {
	            SettingsDialog.this.updateAuthFields();
	          }
	        });
	        allFoldersCheck.addActionListener(new ActionListener()
	        {
	          public void actionPerformed(ActionEvent e)
	          {
	            SettingsDialog.this.updateBrowseButton();
	          }
	        });
	        buttonBrowse.addActionListener(new ActionListener()
	        {
	          public void actionPerformed(ActionEvent e)
	          {
	            SettingsDialog.this.showNotesOptions2(e);
	          }
	        });
	        mailFolderCheck.addActionListener(new ActionListener()
	        {
	          public void actionPerformed(ActionEvent e)
	          {
	          }
	        });
	        buttonVerify.addActionListener(new ActionListener()
	        {
	          public void actionPerformed(ActionEvent e)
	          {
	            SettingsDialog.this.showNotesOptions();
	          }
	        });
	        createFolderButton.addActionListener(new ActionListener()
	        {
	          public void actionPerformed(ActionEvent e)
	          {
	            SettingsDialog.this.showNotesOptions(SettingsDialog.this.settings);
	          }
	        });
	        checkDelay.addActionListener(new ActionListener()
	        {
	          public void actionPerformed(ActionEvent e)
	          {
	            SettingsDialog.this.updateDelayControls();
	          }
	        });
	        calendarAlarmCheck.addActionListener(new ActionListener()
	        {
	          public void actionPerformed(ActionEvent e)
	          {
	            SettingsDialog.this.onCalendarAlarmChanged();
	          }
	        });
	        activateButton.addActionListener(new ActionListener()
	        {
	          public void actionPerformed(ActionEvent e)
	          {
	        	// Proxy fields are applied to the settings before activation, so the activation
	        	// uses the proxy currently entered. If applying them fails, activation is not
	        	// attempted.
	        	if (!applyProxyFields(SettingsDialog.this.settings)) return;
	                if (activateLicense(SettingsDialog.this.settings, SettingsDialog.this, SettingsDialog.this.activationKeyField))
	                {
	                  // After a successful activation the key is revalidated and the status label
	                  // refreshed before the key is applied.
	                  SettingsDialog.this.validateActivationKey();
	                  showActivationStatus(SettingsDialog.this.settings, SettingsDialog.this.activationDescriptionLabel);
	                  SettingsDialog.this.applyKey();
	                }
	          }
	        });
	        buyNowButton.addActionListener(new ActionListener()
	        {
	          public void actionPerformed(ActionEvent e)
	          {
	            SettingsDialog.openOrderPage();
	          }
	        }
	        );
	        activationCheck.addActionListener(new ActionListener()
	        {
	          public void actionPerformed(ActionEvent e)
	          {
	            SettingsDialog.this.refreshExpiry();
	          }
	        }
	        );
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
              log.error(CommonUtils.getErrorMessage(ex), ex);
              JOptionPane.showMessageDialog(this, "Error: " + CommonUtils.getErrorMessage(ex), "Error", 0);
        }
        // These listeners sit outside the outer try, so they are registered even when loading the
        // settings failed part way through.
        checkProxyAuth.addActionListener(new ActionListener()
        {
          public void actionPerformed(ActionEvent e)
          {
            SettingsDialog.this.updateMailControls();
          }
        });
        proxyAuthCheck.addChangeListener(new ChangeListener()
        {
          public void stateChanged(ChangeEvent e)
          {
            SettingsDialog.this.updateMailControls();
          }
        });
        checkTreeFlat.addActionListener(new ActionListener()
        {
          public void actionPerformed(ActionEvent e)
          {
            SettingsDialog.this.applyTreeSelection();
          }
        });
        // Every insert, removal or attribute change to the key text triggers revalidation, so the
        // key state follows each keystroke and each paste.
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
        oauthHelpButton.addActionListener(new ActionListener()
        {
          public void actionPerformed(ActionEvent e)
          {
            SettingsDialog.showHtmlDialog(null, null, SettingsDialog.this);
          }
        });
        checkRetention.addActionListener(new ActionListener()
        {
          public void actionPerformed(ActionEvent e)
          {
            SettingsDialog.this.updateExpiryFields();
          }
        });
    }

    /**
     * If the desktop browser cannot be launched, for example where Desktop is unsupported, the URL
     * is shown in a message instead so it can be opened by hand.
     */
    static void openOrderPage() {
        String ORDER_URL = "http://www.notebridge.example/order";
        try {
        	Desktop.getDesktop().browse(new URI(ORDER_URL));
        }
        catch (Exception ex1) {
            JOptionPane.showMessageDialog(null, "Please open the following URL to buy a key: \n\n" + ORDER_URL, "Buy Now", 1);
        }
    }

    
    /**
     * Keeps only digits in the filtered document.
     */
    final class DigitsOnlyFilter extends DocumentFilter {
        @Override
        public final void insertString(DocumentFilter.FilterBypass bypass, int offset, String text, AttributeSet attributes) throws BadLocationException {
          // Every run of non-digit characters is dropped before the text reaches the document.
          // Typing or pasting "12a-3" inserts "123", and pasting "abc" inserts an empty string, so
          // the field never holds anything but digits.
          bypass.insertString(offset, text.replaceAll("\\D++", ""), attributes);
        }
        @Override
        public final void replace(DocumentFilter.FilterBypass bypass, int offset, int length, String text, AttributeSet attributes) throws BadLocationException {
          // Replace is filtered too because pasting over a selection and typing over selected text
          // arrive here rather than through insertString. Without this override those paths would
          // let non-digits into the field.
          bypass.replace(offset, length, text.replaceAll("\\D++", ""), attributes);
        }
    }

    /**
     * Holds the IMAP user name taken from the settings when the dialog was built, and later
     * compares it with the current value in the same Settings object.
     */
    public final class SettingsSnapshot {
	      private Settings settings;
	      String account;

          SettingsSnapshot(Window window, Settings settings)
          {
              this.settings = settings;
              this.account = this.settings.getImapUser();
          }

          final boolean isUnchanged()
          {
              // The comparison ignores case, so changing "User@host" to "user@host" still counts
              // as unchanged.
              return this.account.equalsIgnoreCase(this.settings.getImapUser());
          }
  }

}
