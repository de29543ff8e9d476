package Forms;

import Syncronization.FilePushTask;
import Syncronization.FolderList;
import Syncronization.GoogleSyncThread;
import Syncronization.MailHeaders;
import Syncronization.Settings.Settings;
import Syncronization.Synchronizer;
import Syncronization.Sync.SyncWorker;

import Utils.CommonUtils;
import Utils.LotusHelper;
import Utils.ManualSync;
import Utils.StartupRegistration;
import Utils.activation.ActivationManager;

import Forms.Utils.AuthenticationAction;
import Forms.Utils.TreeUtils;
import Forms.base.FolderSelectionDialog;
import Forms.base.NewFolderDialog;
import Forms.base.OAuthHelpDialog;
import Forms.base.OwnedDialog;
import Forms.base.OwnedWindowSetter;

import com.google.api.client.auth.oauth2.Credential;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.IOException;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;
import javax.swing.text.JTextComponent;
import javax.swing.tree.DefaultMutableTreeNode;

import lotus.domino.Database;
import lotus.domino.NotesException;
import lotus.domino.Session;

/**
 * Settings dialog window.
 * 
 */
public class SettingsDialog extends OwnedDialog
{
	private static ArrayList<Image> iconImages=null;
	private JPanel contactsOverwritePanel;
	private JPanel contactsConflictPanel;
	public JTabbedPane tabs;
	private JRadioButton mailLocalRadio;
	private JRadioButton mailServerRadio;
	private JTextField idFilePath;
	private JCheckBox allFoldersCheck;
	private JButton buttonBrowse;
	private JTextField fieldAccountName;
	public JRadioButton manualRadio;
	public JRadioButton autoRadio;
	public JCheckBox autoStartCheck;
	public JRadioButton contactsMergeRadio;
	private JRadioButton contactsGoogleWinsRadio;
	public JCheckBox moreOptionsCheck;
	public JCheckBox optionsCheck;
	public JComboBox folderCombo;
	private JButton buttonVerify;
	public JTextField portField;
	public JTextField hostField;
	public JPasswordField passwordField;
	private JCheckBox calendarSyncCheck;
	private JLabel googleUnreadDaysLabel;
	private JSpinner calendarDaysSpinner;
	private JLabel labelInterval;
	private JLabel labelLastSync;
	private JCheckBox proxyAuthCheck;
	private JTextField proxyUserField;
	private JPasswordField proxyPasswordField;
	private JTextField fieldProxyUser;
	private JTextField proxyPortField;
	private JCheckBox checkProxyAuth;
	private JCheckBox checkHttps;
	private JTree folderTree; 
	private DefaultMutableTreeNode mailNode;
	private ArrayList<DefaultMutableTreeNode> googleNodes;
	private JCheckBox checkTreeFlat;
	private JCheckBox checkRetention;
	private JLabel expiryLabel2;
	private JLabel clientIdLabel;
	private JTextField clientIdField;
	private JLabel clientSecretLabel;
	private JTextField clientSecretField;
	private JCheckBox checkDelay;
	public JButton actionButton;
	private static AuthenticationAction logger;
	public JRadioButton addressBookMainRadio;
	public JRadioButton addressBookDefaultRadio;
	public JRadioButton addressBookLocalRadio;
	public JRadioButton calendarDefaultDbRadio;
	public JRadioButton groupByGroupsRadio;
	private SettingsSnapshot accountVerifier;
	private Settings settings;
	private String lastUserName;
	private int lastFolderCount;
	
	final class DigitsOnlyFilter extends DocumentFilter
	{
		@Override
	    public final void insertString(FilterBypass fb, int offset, String text, AttributeSet completeAttr) throws BadLocationException
		{
	    	// The possessive "\D++" drops every non-digit, so pasted or typed text such as "8
	    	// 0a80" is inserted as "8080"; an all-letter insert becomes an empty insert.
	    	String allowed=text.replaceAll("\\D++", "");
	    	fb.insertString(offset, allowed, completeAttr);
	    }

	    @Override
		public final void replace(FilterBypass fb, int offset, int length, String text, AttributeSet completeAttr) throws BadLocationException
	    {
	    	// Replacement goes through the same filter, so pasting over a selection cannot bring
	    	// non-digits in either.
	    	String allowed=text.replaceAll("\\D++", "");
	    	fb.replace(offset, length, allowed, completeAttr);
	    }
	}
	
	/**
	 * Shows the message with its first URL turned into a link
	 * @return false if the message holds no URL
	 */
	private static final boolean linkifyFirstUrl(String string, Window parent2) 
	{
		// A URL at index 0 is treated as not found, so a message that starts with a link shows no
		// link and returns false.
		int pos=string.indexOf("http://");
		// The https search runs only when no http URL was found past the first character, so an
		// http link wins even if an https one comes earlier.
		if(pos<=0)
		{
			pos=string.indexOf("https://");
		}
		if(pos>0)
		{
			String tail=string.substring(pos);
			// Each delimiter cuts the tail at its first occurrence, so after the loop the tail
			// ends at the earliest of them; a delimiter at index 0 is ignored.
			String[] delimeters={" ", "\r", "\n", "\t", "\"", "'"};
			for(String delimeter : delimeters)
			{
				int idx=tail.indexOf(delimeter);
				if(idx>0)
				{
					tail=tail.substring(0, idx);
				}				
			}
			// The text before and after the URL is kept as is; only the URL span is wrapped in an
			// anchor whose text and href are the same.
			string=string.substring(0, pos)+"<a href=\""+tail+"\">"+tail+"</a>"+string.substring(pos+tail.length());
			showHtmlDialog(string, tail, parent2);
			return true;
		}
		return false;
	}

	static SyncWorker synchronize(Window parent, Settings settings, SettingsSnapshot accountVerifier) throws Exception
	{
		Synchronizer synchronizer=new Synchronizer(null, Synchronizer.SyncInitiator.Settings, parent);
		SyncWorker worker=null;
		// only the first flag is tried
		for(boolean s : new boolean[]{false, true})
		{
			Credential credential=authorizeGoogle(parent, settings, accountVerifier, s);
			GoogleSyncThread gwr=new GoogleSyncThread(synchronizer, settings, credential, null, CommonUtils.generateRandomId());
			worker=FilePushTask.attemptPush(synchronizer, gwr, null, settings, null, true, CommonUtils.generateRandomId());
			break;
		}
		return worker;
	}

	/**
	 * Validate text field data
	 */
	private final boolean validateField(JComponent control, String value, String message)
	{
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
		buttonBrowse.setEnabled(!allFoldersCheck.isSelected());
	}

	private final ArrayList<String> loadFolderNames()
	{
		Session session=null;
		Database sectionsDatabase=null;
		ArrayList<String> sectionNames=null;
		// Any open Notes session is closed first so the folder list is read with the password now
		// in the field, not a cached session.
		LotusHelper.closeSession(false);
		try {
			session=LotusHelper.openSession(new String(passwordField.getPassword()), settings);
			// For a local mail database the server name is passed as an empty string and the
			// server field is ignored.
			sectionsDatabase=LotusHelper.getDatabase(session, mailLocalRadio.isSelected() ? "" : idFilePath.getText(), fieldAccountName.getText());
			FolderList folderList=new FolderList(sectionsDatabase, null);
			sectionNames=folderList.getFolderNames();
		} catch (NotesException e) {
			JOptionPane.showMessageDialog(this, "Error: "+e.text, "Error", JOptionPane.ERROR_MESSAGE, null);
		} catch (Throwable e) {
			JOptionPane.showMessageDialog(this, "Error: "+CommonUtils.getErrorMessage(e), "Error", JOptionPane.ERROR_MESSAGE, null);
		} finally {
			try {
				if(sectionsDatabase!=null)
				{
					sectionsDatabase.recycle();
				}
				// The session is closed in finally so it does not stay open after an error; a
				// NotesException during cleanup is dropped.
				LotusHelper.closeSession(false);
			} catch (NotesException e) {
			}
		}
		// Returns null when opening the session or reading folders failed, after the error was
		// already shown; callers must check for null.
		return sectionNames;
	}

	/**
	 * Starts verification of the Google credentials, or cancels the one in progress
	 * @param checkProvisioningCallback show a confirmation when the credentials are valid
	 */
	private final void toggleValidation(final boolean checkProvisioningCallback)
	{
		// The same call starts or cancels verification: a running action is cancelled and cleared,
		// otherwise a new one is created and started.
		if(logger!=null)
		{
			logger.cancelRefresh();
			logger=null;
		}else{
			logger=new AuthenticationAction(buttonVerify)
			{
				@Override
				public final Settings loadSettings() throws IOException, ParseException
				{
					// Validation works on a copy so checks inside isSettingsValid do not change
					// the dialog's own settings.
					Settings settings=SettingsDialog.this.settings.copy();
					boolean valid=isSettingsValid(settings);
					if(!valid)
					{
						// Returning null from loadSettings means the action does not go on; the
						// reason was already shown to the user.
						return null;
					}
					boolean mailValid=settings.isMailSyncEnabled();
					boolean contactsValid=settings.isContSyncEnabled(); 
					if(!mailValid && !contactsValid)
					{
						JOptionPane.showMessageDialog(SettingsDialog.this, "Please select at least one synchronization service.", "Warning", JOptionPane.WARNING_MESSAGE, null);
						return null;
					}
					return settings;
				}

				@Override
				protected final void onError(final Throwable t)
				{
					String message="Cannot validate credentials."+"\n"+CommonUtils.getErrorMessage(t);
					JOptionPane.showMessageDialog(SettingsDialog.this, message, "Error", JOptionPane.ERROR_MESSAGE, null);
					// Clearing the static field lets the next toggle start a new verification
					// instead of cancelling.
					SettingsDialog.logger=null;
				}

				@Override
				protected final SyncWorker createSession(Settings settings) throws Exception
				{
					return synchronize(SettingsDialog.this, settings, accountVerifier);
				}

				@Override
				protected final void onSessionReady(SyncWorker worker)
				{
					try {
						updateGoogleFolders(worker, SettingsDialog.this.settings, folderCombo, false);
						// The field is cleared only after the folders were loaded; if
						// updateGoogleFolders throws it stays set, and the next toggle cancels
						// instead of starting.
						logger=null;
						if(checkProvisioningCallback)
						{
							JOptionPane.showConfirmDialog(SettingsDialog.this, "Entered Google credentials are valid.", "Verifying", JOptionPane.DEFAULT_OPTION, JOptionPane.INFORMATION_MESSAGE);
						}
					} catch(Exception e) {
						// An error text holding a URL is shown with a clickable link; otherwise it
						// is shown as plain text.
						if(!linkifyFirstUrl(e.getMessage(), SettingsDialog.this))
						{
							JOptionPane.showMessageDialog(SettingsDialog.this, e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE, null);
						}
					}
				}
			};
			logger.toggleRefresh();
		}
	}

	public static final void fillFolderCombo(String[] allFolders, String[] contactsFolders, JComboBox combo)
	{
		// The folder selected before refilling is kept so it can be selected again after the combo
		// is rebuilt.
		String mainFolder=(String)combo.getSelectedItem();
		if(contactsFolders!=null)
		{
			for(String folderWithPath : contactsFolders)
			{
				// Entries look like "path|id"; when the selected folder has a contacts entry, the
				// selection moves to the folder in allFolders whose last segment has the same id.
				if(folderWithPath.startsWith(mainFolder+"|"))
				{
					String tail=folderWithPath.substring(folderWithPath.lastIndexOf("|")+1);
					for(String gFolderWithPath : allFolders)
					{
						if(gFolderWithPath.endsWith("|"+tail))
						{
							mainFolder=gFolderWithPath.substring(0, gFolderWithPath.lastIndexOf("|"));
							break;
						}
					}
					// Only the first contacts entry that matches the selected folder is used.
					break;
				}
			}
		}
		combo.removeAllItems();
		for(String folderWithPath : allFolders)
		{
			combo.addItem(MailHeaders.stripLastSegment(folderWithPath));
		}
		// If the kept name is not among the new items, setSelectedItem has no effect on a
		// non-editable combo.
		if(mainFolder!=null)
		{
			combo.setSelectedItem(mainFolder);
		}
	}
	
	private final void updateDelayControls() 
	{
		boolean enabled=checkDelay.isSelected();
		labelInterval.setVisible(enabled);
		calendarDaysSpinner.setVisible(enabled);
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
			// Activation needs the canonical Notes user name, which is only present after the
			// Notes password was verified.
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
			settings.setSerialKey(key);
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
			// The expiry date text comes from the exception message and is left out when the
			// message is empty.
			JOptionPane.showMessageDialog(component, "This product key expired"+(e.getMessage()!=null && e.getMessage().length()>0 ? " on "+e.getMessage() : "")+"!", "Warning", JOptionPane.WARNING_MESSAGE, null);
		} catch (Exception e) {
			LOGGER.error(CommonUtils.getErrorMessage(e), e);
			JOptionPane.showMessageDialog(component, CommonUtils.getErrorMessage(e), "Error", JOptionPane.ERROR_MESSAGE, null);
		}
		return false;
	}
	
	public static void openDialog(SettingsDialog parent, Settings settings)
	{
		// If ensureSettings gives null the About window is not shown.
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
				// The owned window is cleared in finally so the parent does not keep a reference
				// to a closed window.
				parent.setOwnedWindow(null);
			}
		}
	}
	
	/**
	 * Unified version of icon images loader
	 */
	public static ArrayList<Image> loadIconImages()
	{
		// The icons are loaded once and cached in a static field; if any load fails the cache
		// stays null and the next call tries again.
		if(iconImages==null)
		{
			try {
				ArrayList<Image> array = new ArrayList<Image>();
				array.add(ImageIO.read(SettingsDialog.class.getResource("/res/icon16x16.png"))); 
				array.add(ImageIO.read(SettingsDialog.class.getResource("/res/icon20x20.png"))); 
				array.add(ImageIO.read(SettingsDialog.class.getResource("/res/icon24x24.png"))); 
				array.add(ImageIO.read(SettingsDialog.class.getResource("/res/icon32x32.png"))); 
				array.add(ImageIO.read(SettingsDialog.class.getResource("/res/icon48x48.png"))); 
				array.add(ImageIO.read(SettingsDialog.class.getResource("/res/icon64x64.png"))); 
				array.add(ImageIO.read(SettingsDialog.class.getResource("/res/icon128x128.png")));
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
		// The proxy server value is read from fieldProxyUser, and the use-IE flag from
		// checkProxyAuth.
		settings.setUseIE(checkProxyAuth.isSelected());
		settings.setProxyServer(fieldProxyUser.getText().trim());
		settings.setProxyPort(proxyPortField.getText().trim());
		settings.setProxyServiceProtocol(checkHttps.isSelected() ? "https" : "http");
		settings.setUseProxyAuth(proxyAuthCheck.isSelected());
		settings.setProxyUsername(proxyUserField.getText().trim());
		try {
			// A failure to store the password is only logged, and the method still returns true.
			settings.setProxyPassword(new String(proxyPasswordField.getPassword()));
		} catch (GeneralSecurityException e) {
			LOGGER.warn("Can't set proxy password: "+CommonUtils.getErrorMessage(e));
		}
		return true;
	}
	
	private final void applyTreeSelection()
	{
		// In flat mode the Google nodes are moved under the mail node; otherwise they are taken
		// out of the tree.
		if(checkTreeFlat.isSelected())
		{
			for(DefaultMutableTreeNode node : googleNodes)
			{
				mailNode.add(node);
			}
		}else{
			for(DefaultMutableTreeNode child : googleNodes)
			{
				child.removeFromParent();
			}
		}
		TreeUtils.matchParentBackground(folderTree);
	}
	
	/**
	 * Prepare owned HTML dialog window
	 */
	private static final void showHtmlDialog(String text, String url, Window parent2)
	{
		try {
			OAuthHelpDialog dialog=new OAuthHelpDialog(parent2, text, url);
			((OwnedWindowSetter)parent2).setOwnedWindow(dialog);
			dialog.fitToContent();
			dialog.setLocationRelativeTo(parent2);
			dialog.setVisible(true);
		} finally {
			((OwnedWindowSetter)parent2).setOwnedWindow(null);
		}
	}
	
	private final void updateExpiryFields() 
	{
		// The client id and secret fields are enabled only while retention is not selected.
		boolean good=!checkRetention.isSelected();
		clientIdLabel.setEnabled(good);
		clientIdField.setEnabled(good);
		clientSecretLabel.setEnabled(good);
		clientSecretField.setEnabled(good);
	}
	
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
			if(!dialog.isSettingsValid(dialog.settings))
			{
				return;
			}
			// Startup registration is applied before saving, so if it throws the settings are not
			// saved and the dialog stays open.
			StartupRegistration.apply(dialog.settings.getStartupOption());
			dialog.settings.save();
		} catch (Exception e) {
			LOGGER.error("Error: "+CommonUtils.getErrorMessage(e), e);
			JOptionPane.showMessageDialog(dialog, "Error: "+CommonUtils.getErrorMessage(e), "Error", JOptionPane.ERROR_MESSAGE, null);
			return;
		}
		// The dialog is disposed only when validation and saving both succeeded.
		dialog.dispose();
	}
	
	static void closeDialog(SettingsDialog dialog)
	{
		dialog.dispose();
	}
	
	/**
	 * Runs a synchronization with the entered proxy fields and shows today's date as the last sync on success
	 */
	static void syncNow(SettingsDialog dialog, ActionEvent event, Settings settings)
	{
		try {
			// Sync runs with a copy holding the entered proxy values, so the stored settings keep
			// their own proxy fields.
			Settings proxySettings=settings.copy();
			dialog.applyProxyFields(proxySettings);
			DateFormat dateFormat=DateFormat.getDateInstance(DateFormat.MEDIUM);
			if(ManualSync.run(dialog, true, proxySettings, settings))
			{
				// The label shows only the date, in the medium format of the default locale.
				dialog.labelLastSync.setText(dateFormat.format(new Date()));
			}
		} catch (Exception e) {
			LOGGER.error("Error: "+CommonUtils.getErrorMessage(e), e);
			JOptionPane.showMessageDialog(dialog, "Error: "+CommonUtils.getErrorMessage(e), "Error", JOptionPane.ERROR_MESSAGE, null);
		}
	}
	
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
			LotusHelper.closeSession(false);
			session=LotusHelper.openSession(password, dialog.settings);
			commonUserName=session.getCommonUserName();
			// Mail database fields are filled from Notes only when the account field is empty, so
			// entered values are not overwritten.
			if(dialog.fieldAccountName.getText().trim().length()<=0)
			{
				LotusHelper.MailDbInfo mailDbInfo=LotusHelper.getMailDbInfo(session);
				dialog.mailServerRadio.setSelected(mailDbInfo.isOnServer());
				dialog.mailLocalRadio.setSelected(!dialog.mailServerRadio.isSelected());
				dialog.idFilePath.setText(mailDbInfo.getServer());
				dialog.fieldAccountName.setText(mailDbInfo.getFilePath());
			}
			// This field is set to the entered password on success and to an empty string on
			// failure.
			dialog.lastUserName=password;
			dialog.lastFolderCount=LotusHelper.getLastFolderCount();
			dialog.refreshNotesState();
			LotusHelper.closeSession(false);
			dialog.refreshFolderTree();
		} catch (Throwable e) {
			dialog.lastUserName="";
			String message=CommonUtils.getErrorMessage(e);
			// An error text containing this token is shown as a wrong-password message instead of
			// the raw error.
			if(message.contains("CS_WRITE_DISABLE_IMPLICIT_SCHEDULING"))
			{
				message="IBM Notes ID password you entered is incorrect.";
			}
			JOptionPane.showMessageDialog(dialog, "Error: "+message, "Error", JOptionPane.ERROR_MESSAGE, null);
			passwordControl.requestFocus();
			return;
		} finally {
			if(session!=null)
			{
				try {
					session.recycle();
				} catch (NotesException e) {
				}
			}
		}
		// License info and the user name label are updated only after the password check has
		// passed.
		dialog.updateLicenseInfo(dialog.settings);
		dialog.expiryLabel2.setText(commonUserName);
		JOptionPane.showMessageDialog(dialog, "Entered IBM Notes password is correct, IBM Notes user name is "+commonUserName+".", "Verifying", JOptionPane.INFORMATION_MESSAGE, null);
	}
	
	static void showFolders(SettingsDialog dialog, ActionEvent event)
	{
		// This renames the calling thread and leaves the new name in place.
		Thread.currentThread().setName("showFolders");
		ArrayList<String> folderNames;
		try {
			dialog.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			folderNames=dialog.loadFolderNames();
		} finally {
			dialog.setCursor(Cursor.getDefaultCursor());
		}
		if(folderNames==null)
		{
			return;
		}
		try {
			FolderSelectionDialog folderDialog=new FolderSelectionDialog(folderNames, dialog.settings);
			// The folder dialog is limited to 80% of the screen height, for example 864 pixels on
			// a 1080-pixel screen.
			int maxHeight=(int)(Toolkit.getDefaultToolkit().getScreenSize().getHeight()*0.8);
			folderDialog.pack();
			if(folderDialog.getHeight()>maxHeight)
			{
				folderDialog.setSize(folderDialog.getWidth(), maxHeight);
			}
			folderDialog.setLocationRelativeTo(dialog);
			folderDialog.setVisible(true);
		} catch (Exception e) {
			LOGGER.error(CommonUtils.getErrorMessage(e), e);
		}
	}
	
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
			// The new-folder dialog gets a minimum width of 350 pixels after packing.
			if(folderDialog.getWidth()<350)
			{
				folderDialog.setSize(350, folderDialog.getHeight());
			}
			folderDialog.setVisible(true);
			if(!folderDialog.confirmed)
			{
				return;
			}
			Settings settingsCopy=dialog.settings.copy();
			// The Google folder is created only when a copy of the settings passes validation.
			if(!dialog.isSettingsValid(settingsCopy))
			{
				return;
			}
			SyncWorker worker=synchronize(dialog, settingsCopy, dialog.accountVerifier);
			if(worker==null)
			{
				return;
			}
			String folderWithPath=worker.createFolder(settings, folderDialog.getFolderName(), folderDialog.getParentFolder());
			String folderName=MailHeaders.stripLastSegment(folderWithPath);
			// The new folder's id is the last "|" segment of the returned path, and the combo
			// entry is the path without it.
			String[] parts=folderWithPath.split("\\|");
			settings.setGoogleFolderId(parts[parts.length-1]);
			fillFolderCombo(settings.getGoogleFolders(), null, dialog.folderCombo);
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
	
	static void openHtmlDialog(String text, String url, Window owner)
	{
		// The text and url arguments are not passed on; the dialog always gets null for both.
		showHtmlDialog(null, null, owner);
	}
	
	public final class SettingsSnapshot
	{
		private Settings settings;
		String account;
		
		SettingsSnapshot(Window parent, Settings settings)
		{
			this.settings=settings;
			// The IMAP user is recorded at construction so a later change to the account can be
			// detected.
			this.account=this.settings.getImapUser();
		}
		
		final boolean isUnchanged()
		{
			// Account names are compared without regard to case.
			return this.account.equalsIgnoreCase(this.settings.getImapUser());
		}
	}

}
