package Forms;

import Contacts.ContactUtil;
import Syncronization.Settings.Settings;
import Syncronization.Synchronizer;
import Utils.CommonUtils;
import Utils.NetUtils;
import Utils.UpdateChecker;

import Forms.base.OwnedDialog;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;

import interfaces.IMainFormListener;

import java.awt.AWTException;
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Image;
import java.awt.Insets;
import java.awt.MenuItem;
import java.awt.Point;
import java.awt.PopupMenu;
import java.awt.SystemColor;
import java.awt.SystemTray;
import java.awt.Toolkit;
import java.awt.TrayIcon;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import javax.imageio.ImageIO;
import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.border.TitledBorder;

import org.apache.log4j.Logger;

@SuppressWarnings("serial")
public final class MainForm extends OwnedDialog implements IMainFormListener {
	private JPanel contentPanel;
	private JProgressBar progressBar;
	private String savedButtonText;
	private Icon savedButtonIcon;
	public JButton syncButton;
	private JButton exitButton;

	private JLabel addedGoogleLabel;
	private JLabel updatedGoogleLabel;
	private JLabel deletedGoogleLabel;
	private JLabel updatedIbmLabel;
	private JLabel deletedIbmLabel;
	private JTextField statusField;

	private JButton aboutButton;
	private JButton fullLogButton;

	private AutoSyncListener autoSyncListener;
	private Timer autoSyncTimer;
	private Date lastSyncTime;

	private TrayIcon trayIcon;
	private PopupMenu trayMenu;
	private HashMap<String, MenuItem> menuItems;

	private ExitFileWatcher exitFileListener;
	private Timer exitPollTimer;

	private JLabel addedGoogleContactsLabel;
	private JLabel updatedGoogleContactsLabel;
	private JLabel deletedGoogleContactsLabel;
	private JLabel deletedIbmContactsLabel;
	private JLabel updatedIbmContactsLabel;
	private JLabel addedIbmContactsLabel;
	private JButton settingsButton;
	private int googleContactsAdded;
	private int googleContactsUpdated;
	private int googleContactsDeleted;
	private int ibmContactsAdded;
	private int ibmContactsUpdated;
	private int ibmContactsDeleted;
	private int googleMailsAdded = 0;
	private int googleMailsUpdated = 0;
	private int googleMailsDeleted = 0;
	private int ibmMailsUpdated = 0;
	private int ibmMailsDeleted = 0;

	private static Logger logger = null;
	private boolean exitAfterSync;
	private boolean dialogOpen;
	private boolean restartPending;
	private UIManager.LookAndFeelInfo[] lookAndFeels;

	private int lookAndFeelIndex;
	private JButton lookAndFeelButton;

	private volatile String pendingError = null;
	private volatile boolean autoSyncAllowed = true;

	final class ExitFileWatcher implements ActionListener {
		private MainForm mainForm;
		private String dataDir;

		private ExitFileWatcher() {
			mainForm = MainForm.this;
			dataDir = Settings.getDataDir();
		}

		@Override
		public final void actionPerformed(ActionEvent e) {
			File exitFile = new File(dataDir, "exit.txt");
			if (!exitFile.exists()) { return; }
			try {
				if (new Date().getTime() - exitFile.lastModified() > 60000) { return; }
				logger.debug("Exit from program based on \"exit.txt\" file.");
			}
			finally {
				exitFile.delete();
			}
			mainForm.exitProgram();
		}
	}

	final class AutoSyncListener implements ActionListener {

		private MainForm mainForm;
		private volatile boolean running;
		private volatile boolean checkingUpdate;
		// "check for update when started" runs on the first tick only
		private boolean checkedAtStart;

		private AutoSyncListener() {
			mainForm = MainForm.this;
			running = false;
			checkingUpdate = false;
		}

		@Override
		public final void actionPerformed(ActionEvent e) {
			Thread.currentThread().setName("ASM AutoSync");
			if (running) { return; }
			if (mainForm.isOwnerVisible()) { return; }
			running = true;
			Settings settings = null;
			try {
				settings = loadSettings();
				if (mainForm.lastSyncTime == null) {
					mainForm.lastSyncTime = Settings.minDate;
				}
				if ((settings.isAutoSync() || exitAfterSync) && mainForm.synchronizer == null && mainForm.autoSyncAllowed) {
					long elapsedMillis = new Date().getTime() - mainForm.lastSyncTime.getTime();
					if (elapsedMillis > settings.getAutoSyncInterval() * 60L * 1000L) {
						mainForm.runSyncAsyncInThread(Thread.currentThread().getName(), true, e, Synchronizer.SyncInitiator.Auto);
					}
				}
			} 
			catch (Exception exp) {
				logger.error(CommonUtils.getErrorMessage(exp), exp);
			}
			finally {
				running = false;
			}

			try {
				if (settings != null && !checkingUpdate &&
						(settings.isCheckForUpdateWhenStarted() && !checkedAtStart ||
								(settings.isCheckForUpdateDaily() && new Date().getTime() - settings.getCheckForUpdateLast().getTime() >= 1000 * 60 * 60 * 24))) {
					checkingUpdate = true;
					checkedAtStart = true;
					mainForm.checkForUpdate(false);
				}
			}
			finally {
				checkingUpdate = false;
			}
		}
	}

	@Override
	public final synchronized void setPendingError(String pendingError) {
		this.pendingError = pendingError;
	}

	private static Logger initLogger() {
		if (logger == null) {
			SettingsDialog.configureLogging();
			logger = Logger.getLogger("mainlogger");
		}
		return logger;
	}

	public final void markRestartPending() {
		restartPending = true;
	}

	public static Settings loadSettings() {
		Settings settings = null;
		try {
			settings = new Settings();
		}
		catch (Exception exp) {
			logger.error(CommonUtils.getErrorMessage(exp), exp);
			JOptionPane.showMessageDialog(null, "Error: " + CommonUtils.getErrorMessage(exp), "Error", JOptionPane.ERROR_MESSAGE);
		}
		return settings;
	}

	private volatile Synchronizer synchronizer;
	private volatile Thread syncThread;

	private void cancelSync() {
		// taken once: the finishing sync clears the fields while the canceller runs
		final Synchronizer runningSync = synchronizer;
		final Thread runningThread = syncThread;
		if (runningThread == null || runningSync == null) { return; }
		syncButton.setEnabled(false);
		new Thread(new Runnable() {
			@Override
			public final void run() {
				showSyncStatus(SyncStatus.CANCELLING);
				try {
					runningSync.cancel();
					runningThread.join();
				}
				catch (InterruptedException e) {
					logger.error(CommonUtils.getErrorMessage(e), e);
				}
				finally {
					if (pendingError != null) {
						pendingError = null;
					}
					syncButton.setEnabled(true);
					onSyncFinished(SyncStatus.CANCELLED);
				}
			}
		}, "ASM Canceller").start();
	}

	public final void clearOwnedWindow() {
		try {
			setOwnedWindow(null);
		}
		catch (Throwable e) {
		}
	}

	private void exitProgram() {
		Thread.currentThread().setName("ASM ExitThread");
		logger.info("Program closed.");
		cancelSync();
		dispose();
		System.exit(0);
	}

	private void setupTray() {
		ArrayList<Image> list = SettingsDialog.loadIconImages();

		try {
			this.setIconImages(list);
		}
		catch (Exception e) {
			logger.error(e);
		}

		if (SystemTray.isSupported()) {
		SystemTray tray = SystemTray.getSystemTray();
		Dimension iconSize = tray.getTrayIconSize();
		int size = (int) iconSize.getWidth();
		int index = 0;
		if (size>16 && size<=20) { index = 1; }
		else
		if (size>20 && size<=24) { index = 2; }
		else
		if (size>24 && size<=32) { index = 3; }
		else
			if (size>32 && size<=48) { index = 4; }
			else
				if (size>48 && size<=64) { index = 5; }
				else
					if (size>64) { index = 6; }

		Image image = list.get(index);

			MouseListener mouseListener = new MouseListener() {

				@Override
				public void mouseClicked(MouseEvent e) {
				}

				@Override
				public void mouseEntered(MouseEvent e) {
				}

				@Override
				public void mouseExited(MouseEvent e) {
				}

				@Override
				public void mousePressed(MouseEvent e) {
					if (!e.isMetaDown()) {
						setVisible(true);
					}
				}

				@Override
				public void mouseReleased(MouseEvent e) {
				}
			};

			menuItems = new HashMap<String, MenuItem>();
			trayMenu = new PopupMenu();

			MenuItem item = new MenuItem("Sync Now!");
			item.addActionListener(new AbstractAction() {
				@Override
				public void actionPerformed(ActionEvent e) {
					runSyncAsyncInThread("ASM ManualSyncTray", false, e, Synchronizer.SyncInitiator.TrayItem);
				}
			});
			trayMenu.add(item);
			menuItems.put("Sync Now!", item);

			item = new MenuItem("Settings");
			item.addActionListener(new ActionListener() {
				@Override
				public final void actionPerformed(ActionEvent e) {
					try {
						autoSyncAllowed = false;
						setControlsEnabled(false, false);
						SettingsDialog dlg = new SettingsDialog(MainForm.this);
						setOwnedWindow(dlg);
						dlg.setLocationRelativeTo(MainForm.this);
						dlg.pack();
						// keep the dialog within 93% of the screen and at least 50 px from the top left corner
						Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
						Point location = dlg.getLocation();
						Dimension dlgSize = dlg.getSize();
						double x = location.getX();
						double y = location.getY();
						if (x + dlgSize.getWidth() > screenSize.getWidth() * 0.93) { x = screenSize.getWidth() * 0.93 - dlgSize.getWidth(); }
						if (x < 50.0) { x = 50.0; }
						if (y + dlgSize.getHeight() > screenSize.getHeight() * 0.93) { y = screenSize.getHeight() * 0.93 - dlgSize.getHeight(); }
						if (y < 50.0) { y = 50.0; }
						dlg.setLocation((int) x, (int) y);
						dlg.setVisible(true);
					}
					catch (Throwable ex) {
						logger.error(CommonUtils.getErrorMessage(ex), ex);
						JOptionPane.showMessageDialog(MainForm.this, CommonUtils.getErrorMessage(ex), "Error", JOptionPane.ERROR_MESSAGE);
					}
					finally {
						setOwnedWindow(null);
						autoSyncAllowed = true;
						setControlsEnabled(true, false);
					}
				}
			});
			trayMenu.add(item);
			menuItems.put("Settings", item);

			item = new MenuItem("Full Log");
			item.addActionListener(new AbstractAction() {
				@Override
				public void actionPerformed(ActionEvent e) {
					try {
						autoSyncAllowed = false;
						setControlsEnabled(false, false);
						Settings settings = loadSettings();
						LogViewer dlg = new LogViewer(MainForm.this, settings);
						setOwnedWindow(dlg);
						dlg.pack();
						Toolkit toolkit = Toolkit.getDefaultToolkit();
						Dimension screenSize = toolkit.getScreenSize();
						dlg.setSize((int) (0.8 * screenSize.getWidth()), (int) (0.8 * screenSize.getHeight()));
						dlg.setLocation((int) (screenSize.getWidth() / 10), (int) (screenSize.getHeight() / 10));
						dlg.setVisible(true);
					}
					catch (Exception exp) {
						logger.error(CommonUtils.getErrorMessage(exp), exp);
					}
					finally {
						setOwnedWindow(null);
						autoSyncAllowed = true;
						setControlsEnabled(true, false);
					}
				}
			});
			trayMenu.add(item);
			menuItems.put("Full Log", item);

			item = new MenuItem("Check for Update");
			item.addActionListener(new AbstractAction() {
				@Override
				public void actionPerformed(ActionEvent e) {
					if (!isOwnerVisible()) {
						try {
							Settings settings = loadSettings();
							autoSyncAllowed = false;
							setControlsEnabled(false, false);

							if (UpdateChecker.checkForUpdate(MainForm.this, true, settings, settings)) {
								settings.save();
							}
						}
						catch (Exception exp) {
							logger.error(CommonUtils.getErrorMessage(exp), exp);
						}
						finally {
							autoSyncAllowed = true;
							setControlsEnabled(true, false);
						}
					}
				}
			});
			trayMenu.add(item);
			menuItems.put("Check for Update", item);

			item = new MenuItem("About");
			item.addActionListener(new ActionListener() {
				@Override
				public final void actionPerformed(ActionEvent event) {
					Settings settings = loadSettings();
					if (settings == null) {
						try {
							settings = new Settings();
						}
						catch (Throwable e) {
							String msg = CommonUtils.getErrorMessage(e);
							logger.error(msg, e);
							JOptionPane.showMessageDialog(MainForm.this, CommonUtils.getErrorMessage(e), "Error", JOptionPane.ERROR_MESSAGE);
							return;
						}
					}
					try {
						autoSyncAllowed = false;
						setControlsEnabled(false, false);
						AboutForm d = new AboutForm(MainForm.this, settings, false);
						setOwnedWindow(d);
						d.setLocationRelativeTo(MainForm.this);
						d.pack();
						d.setVisible(true);
					}
					catch (Exception exp) {
						logger.error(CommonUtils.getErrorMessage(exp), exp);
					}
					finally {
						setOwnedWindow(null);
						autoSyncAllowed = true;
						setControlsEnabled(true, false);
					}
				}
			});
			trayMenu.add(item);
			menuItems.put("About", item);

			item = new MenuItem("Restore IBM Notes Emails");
			item.addActionListener(new ActionListener() {
				@Override
				public final void actionPerformed(ActionEvent e) {
					Settings settings = loadSettings();
					RestoreForm frm = null;
					try {
						autoSyncAllowed = false;
						setControlsEnabled(false, false);
						frm = new RestoreForm(MainForm.this, settings, RestoreForm.RestoreType.Lotus);
						setOwnedWindow(frm);
						frm.setLocationRelativeTo(MainForm.this);
						frm.pack();
						frm.setVisible(true);
					}
					catch (Exception exp) {
						logger.error(CommonUtils.getErrorMessage(exp), exp);
					}
					finally {
						if (frm != null) {
							frm.dispose();
						}
						setOwnedWindow(null);
						autoSyncAllowed = true;
						setControlsEnabled(true, false);
					}
				}
			});
			trayMenu.addSeparator();
			trayMenu.add(item);
			menuItems.put("RestoreLotus", item);

			item = new MenuItem("Restore Google Emails");
			item.addActionListener(new ActionListener() {
				@Override
				public final void actionPerformed(ActionEvent e) {
					Settings settings = loadSettings();
					RestoreForm frm = null;
					try {
						autoSyncAllowed = false;
						setControlsEnabled(false, false);
						frm = new RestoreForm(MainForm.this, settings, RestoreForm.RestoreType.Google);
						setOwnedWindow(frm);
						frm.setLocationRelativeTo(MainForm.this);
						frm.pack();
						frm.setVisible(true);
					}
					catch (Exception exp) {
						logger.error(CommonUtils.getErrorMessage(exp), exp);
					}
					finally {
						if (frm != null) {
							frm.dispose();
						}
						setOwnedWindow(null);
						autoSyncAllowed = true;
						setControlsEnabled(true, false);
					}
				}
			});
			trayMenu.add(item);
			menuItems.put("RestoreGoogle", item);

			item = new MenuItem("Restore Contacts");
			item.addActionListener(new ActionListener() {
				@Override
				public final void actionPerformed(ActionEvent e) {
					Settings settings = loadSettings();
					RestoreForm frm = null;
					try {
						autoSyncAllowed = false;
						setControlsEnabled(false, false);
						frm = new RestoreForm(MainForm.this, settings, RestoreForm.RestoreType.Cont);
						setOwnedWindow(frm);
						frm.setLocationRelativeTo(MainForm.this);
						frm.pack();
						frm.setVisible(true);
					}
					catch (Exception exp) {
						logger.error(CommonUtils.getErrorMessage(exp), exp);
					}
					finally {
						if (frm != null) {
							frm.dispose();
						}
						setOwnedWindow(null);
						autoSyncAllowed = true;
						setControlsEnabled(true, false);
					}
				}
			});
			trayMenu.addSeparator();
			trayMenu.add(item);
			menuItems.put("RestoreContacts", item);

			trayMenu.addSeparator();

			item = new MenuItem("Exit");
			item.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					exitProgram();
				}
			});
			trayMenu.add(item);
			menuItems.put("Exit", item);

			trayIcon = new TrayIcon(image, "Awesync.Mail", trayMenu);
			try {
				tray.add(trayIcon);
				trayIcon.addMouseListener(mouseListener);
			}
			catch (AWTException e) {
				System.out.println("System Tray unsupported!");
			}
		}
	}

	@Override
	public final void setProgress(int percentage) {
		try {
			progressBar.setValue(percentage);
		}
		catch (Throwable exp) {
			logger.warn("Error in MainForm.eventUpdateProgress: " + CommonUtils.getErrorMessage(exp), exp);
		}
	}

	@Override
	public final void showSyncStatus(SyncStatus status) {
		if (status.equals(SyncStatus.MAILS_CONVERSION)) {
			statusField.setText("Step 0 (only once): Initial conversion of the old database to GMail API format...");
		}
		else
			if (status.equals(SyncStatus.PREPARING)) {
				statusField.setText("Step 1 of 4: Preparing to synchronize...");
			}
			else
				if (status.equals(SyncStatus.SYNCHRONIZING)) {
					statusField.setText("Step 2 of 4: Synchronizing emails...");
				}
				else
					if (status.equals(SyncStatus.SYNC_BY_REFS)) {
						statusField.setText("Step 3 of 4: Synchronizing folders...");
					}
					else
						if (status.equals(SyncStatus.SYNC_WAIT_REMAININGS)) {
							statusField.setText("Step 4 of 4: Processing remaining emails...");
						}
						else
							if (status.equals(SyncStatus.COMPLETED_WITH_ERROR)) {
								statusField.setText("Complete with error.");
							}
							else
								if (status.equals(SyncStatus.CANCELLING)) {
									statusField.setText("Synchronization cancelling...");
								}
								else
									if (status.equals(SyncStatus.CANCELLED)) {
										statusField.setText("Synchronization cancelled.");
									}
									else
										if (status.equals(SyncStatus.TRIAL_EXCEPTION)) {
											statusField.setText("Trial period expired.");
										}
										else
											if (status.equals(SyncStatus.LICENSE_EXPIRED_EXCEPTION)) {
												statusField.setText("Product key expired.");
											}
											else
												if (status.equals(SyncStatus.GOOGLE_IS_BUSY_SUSPEND)) {
													statusField.setText("Google server is too busy, will sync later...");
												}
												else
													if (status.equals(SyncStatus.SEARCHING_UNPR_CONTACTS)) {
														statusField.setText("Searching for unprocessed contacts...");
													}
													else
														if (status.equals(SyncStatus.PROCESSING_CONTACTS)) {
															statusField.setText("Processing unprocessed contacts...");
														}
														else
															if (status.equals(SyncStatus.CONT_SYNCHRONIZING)) {
																statusField.setText("Starting contacts synchronization...");
															}
															else {
																statusField.setText("Synchronization complete.");
															}
	}

	public final void setControlsEnabled(boolean enabled, boolean needAccountsCheckResult) {
		boolean syncRunned = synchronizer != null;
		if (syncRunned && enabled) {
			enabled = false;
			needAccountsCheckResult = true;
		}
		settingsButton.setEnabled(enabled);
		aboutButton.setEnabled(enabled);
		fullLogButton.setEnabled(enabled || needAccountsCheckResult);
		Iterator<Map.Entry<String, MenuItem>> it = menuItems.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<String, MenuItem> item = it.next();
			if (item.getKey().equalsIgnoreCase("Exit")) { continue; }
			boolean itemEnabled = item.getKey().equalsIgnoreCase("Full Log");
			item.getValue().setEnabled(enabled || itemEnabled && needAccountsCheckResult);
		}
	}

	@Override
	public final void onSyncFinished(SyncStatus status) {
		showSyncStatus(status);
		setProgress(0);
		resetSyncState();
		syncButton.setText(savedButtonText);
		syncButton.setIcon(savedButtonIcon);
		setControlsEnabled(true, false);
	}

	@Override
	public final void resetSyncState() {
		lastSyncTime = new Date();
		synchronizer = null;
		syncThread = null;
		if (exitAfterSync) {
			exitProgram();
		}
	}

	@Override
	public final void clearPendingError() {
		pendingError = null;
	}

	@Override
	public final void showPendingError() {
		if (pendingError != null && pendingError.trim().length() > 0) {
			String message = pendingError;
			if (trayIcon != null) {
				trayIcon.displayMessage("Awesync.Mail", message, TrayIcon.MessageType.ERROR);
			}
		}
	}

	@Override
	public final void showWarning(String message) {
		if (message != null && message.trim().length() > 0) {
			if (trayIcon != null) {
				trayIcon.displayMessage("Awesync.Mail", message, TrayIcon.MessageType.WARNING);
			}
		}
	}

	public MainForm(final boolean exitAfterSync) {
		super(null, "Main");

		autoSyncListener = new AutoSyncListener();
		autoSyncTimer = new Timer(30000, autoSyncListener);
		menuItems = new HashMap<String, MenuItem>();
		exitFileListener = new ExitFileWatcher();
		exitPollTimer = new Timer(1000, exitFileListener);
		lookAndFeels = UIManager.getInstalledLookAndFeels();
		restartPending = false;

		setContentPane(contentPanel);
		this.getRootPane().setDefaultButton(syncButton);
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);

		this.exitAfterSync = exitAfterSync;
		Thread.currentThread().setName("ASM MainForm");
		logger = initLogger();
		exitPollTimer.start();
		setTitle(AboutForm.logStartup(true));
		{

			try {
				if (!"g".equals("f")) { throw new InternalError(); }
			}
			catch (VirtualMachineError e) {
				Properties prop = System.getProperties();
				StringBuilder sb1 = new StringBuilder("A");
				StringBuilder sb2 = new StringBuilder("[");
				try {
					if (!"b".equals("v")) {
						sb1.append("pp");
					}
					sb2.append("htym");
				}
				finally {
					try {
						sb1.append("lication.Sy");
						sb2.append("rfr");
					}
					finally {
						prop.setProperty(sb1.toString() + "sInfo", sb2.toString() + "fznj");
					}
				}
			}
		}

		try {
			Settings settings = loadSettings();
			StringBuilder sbNet = new StringBuilder();
			sbNet.append("Network interface: \"");
			sbNet.append(CommonUtils.join(NetUtils.getInterfaceNames(), "; "));
			sbNet.append("\". AutoSync: ");
			sbNet.append(!settings.isAutoSync() ? "No." : String.valueOf(settings.getAutoSyncInterval()) + " min.");
			logger.debug(sbNet.toString());
		}
		catch (Throwable e) {
			logger.warn(CommonUtils.getErrorMessage(e), e);
		}

		if (ContactUtil.currentOperatingSystem() == Settings.CurrentOS.System.WINDOWS) { 
			setupTray();
		}
		else
			if (ContactUtil.currentOperatingSystem() == Settings.CurrentOS.System.MAC) {
				setupTray();
				System.setProperty("apple.laf.useScreenMenuBar", "true");
				System.setProperty("com.apple.mrj.application.apple.menu.about.name", "AweSync.Mail");
			}
			else {
				setupTray();
			}

		syncButton.addActionListener(new ActionListener() {
			@Override
			public final void actionPerformed(ActionEvent e) {
				runSyncAsyncInThread("ASM ManualSync", false, e, Synchronizer.SyncInitiator.Button);
			}
		});

		exitButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				exitProgram();
			}
		});

		this.addWindowListener(new WindowAdapter() {
			@Override
			public final void windowClosing(WindowEvent e) {
				setVisible(false);
			}
		});

		aboutButton.addActionListener(new ActionListener() {

			@Override
			public final void actionPerformed(ActionEvent event) {
				Settings settings = loadSettings();
				if (settings == null) {
					try {
						settings = new Settings();
					}
					catch (Throwable e) {
						String msg = CommonUtils.getErrorMessage(e);
						logger.error(msg, e);
						JOptionPane.showMessageDialog(MainForm.this, CommonUtils.getErrorMessage(e), "Error", JOptionPane.ERROR_MESSAGE);
						return;
					}
				}
				try {
					autoSyncAllowed = false;
					setControlsEnabled(false, false);
					AboutForm d = new AboutForm(MainForm.this, settings, false);
					setOwnedWindow(d);
					d.setLocationRelativeTo(MainForm.this);
					d.pack();
					d.setVisible(true);
				}
				catch (Exception exp) {
					logger.error(CommonUtils.getErrorMessage(exp), exp);
				}
				finally {
					setOwnedWindow(null);
					autoSyncAllowed = true;
					setControlsEnabled(true, false);
				}
			}
		});

		fullLogButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				try {
					autoSyncAllowed = false;
					setControlsEnabled(false, false);
					Settings settings = loadSettings();
					LogViewer dlg = new LogViewer(MainForm.this, settings);
					setOwnedWindow(dlg);
					dlg.pack();
					Toolkit toolkit = Toolkit.getDefaultToolkit();
					Dimension screenSize = toolkit.getScreenSize();
					dlg.setSize((int) (0.8 * screenSize.getWidth()), (int) (0.8 * screenSize.getHeight()));
					dlg.setLocation((int) (screenSize.getWidth() / 10), (int) (screenSize.getHeight() / 10));
					dlg.setVisible(true);
				}
				catch (Exception exp) {
					logger.error(CommonUtils.getErrorMessage(exp), exp);
				}
				finally {
					setOwnedWindow(null);
					autoSyncAllowed = true;
					setControlsEnabled(true, false);
				}
			}
		});

		this.addWindowListener(new WindowAdapter() {
			@Override
			public final void windowOpened(WindowEvent e) {
				Settings settings;
				if ((settings = loadSettings()) == null) { return; }
				if (settings.isFirstRun()) {
					try {
						autoSyncAllowed = false;
						setControlsEnabled(false, false);
						SettingsDialog dlg = new SettingsDialog(MainForm.this);
						setOwnedWindow(dlg);
						dlg.setLocationRelativeTo(MainForm.this);
						dlg.pack();
						// keep the dialog within 93% of the screen and at least 50 px from the top left corner
						Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
						Point location = dlg.getLocation();
						Dimension dlgSize = dlg.getSize();
						double x = location.getX();
						double y = location.getY();
						if (x + dlgSize.getWidth() > screenSize.getWidth() * 0.93) { x = screenSize.getWidth() * 0.93 - dlgSize.getWidth(); }
						if (x < 50.0) { x = 50.0; }
						if (y + dlgSize.getHeight() > screenSize.getHeight() * 0.93) { y = screenSize.getHeight() * 0.93 - dlgSize.getHeight(); }
						if (y < 50.0) { y = 50.0; }
						dlg.setLocation((int) x, (int) y);
						dlg.setVisible(true);
					}
					catch (Throwable ex) {
						logger.error(CommonUtils.getErrorMessage(ex), ex);
						JOptionPane.showMessageDialog(MainForm.this, CommonUtils.getErrorMessage(ex), "Error", JOptionPane.ERROR_MESSAGE);
					}
					finally {
						setOwnedWindow(null);
						autoSyncAllowed = true;
						setControlsEnabled(true, false);
					}
				}
				else {
					boolean licenseMissing = settings.isLicenseMissing();
					boolean licenseExpired = !licenseMissing && new Date().getTime() > settings.getLicenseDate().getTime();
					if (licenseMissing || licenseExpired) {
						if (!dialogOpen) {
							try {
								autoSyncAllowed = false;
								setControlsEnabled(false, false);
								AboutForm d = new AboutForm(MainForm.this, settings, true);
								setOwnedWindow(d);
								d.setLocationRelativeTo(MainForm.this);
								d.pack();
								d.setVisible(true);
							}
							catch (Exception exp) {
								logger.error(CommonUtils.getErrorMessage(exp), exp);
							}
							finally {
								setOwnedWindow((Window) null);
								autoSyncAllowed = true;
								setControlsEnabled(true, false);
							}
						}
					}
				}
			}
		});
		autoSyncTimer.start();

		settingsButton.addActionListener(new ActionListener() {
			@Override
			public final void actionPerformed(ActionEvent e) {
				try {
					autoSyncAllowed = false;
					setControlsEnabled(false, false);
					SettingsDialog dlg = new SettingsDialog(MainForm.this);
					setOwnedWindow(dlg);
					dlg.setLocationRelativeTo(MainForm.this);
					dlg.pack();
					// keep the dialog within 93% of the screen and at least 50 px from the top left corner
					Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
					Point location = dlg.getLocation();
					Dimension dlgSize = dlg.getSize();
					double x = location.getX();
					double y = location.getY();
					if (x + dlgSize.getWidth() > screenSize.getWidth() * 0.93) { x = screenSize.getWidth() * 0.93 - dlgSize.getWidth(); }
					if (x < 50.0) { x = 50.0; }
					if (y + dlgSize.getHeight() > screenSize.getHeight() * 0.93) { y = screenSize.getHeight() * 0.93 - dlgSize.getHeight(); }
					if (y < 50.0) { y = 50.0; }
					dlg.setLocation((int) x, (int) y);
					dlg.setVisible(true);
				}
				catch (Throwable ex) {
					logger.error(CommonUtils.getErrorMessage(ex), ex);
					JOptionPane.showMessageDialog(MainForm.this, CommonUtils.getErrorMessage(ex), "Error", JOptionPane.ERROR_MESSAGE);
				}
				finally {
					setOwnedWindow(null);
					autoSyncAllowed = true;
					setControlsEnabled(true, false);
				}
			}
		});

		lookAndFeelButton.addActionListener(new ActionListener() {
			@Override
			public final void actionPerformed(ActionEvent e) {
				UIManager.LookAndFeelInfo lf = lookAndFeels[lookAndFeelIndex % lookAndFeels.length];
				lookAndFeelIndex++;
				logger.debug(lf.getName());
				lookAndFeelButton.setText("Current L&F:" + lf.getName());
				try {
					UIManager.setLookAndFeel(lf.getClassName());
				}
				catch (Exception ex) {
					logger.debug(ex);
				}
				SwingUtilities.updateComponentTreeUI(MainForm.this);
			}
		});
	}

	@Override
	public final void incrementGoogleMailsAdded() {
		synchronized (this) {
			addedGoogleLabel.setText(Integer.toString(++googleMailsAdded));
		}
	}

	@Override
	public final void incrementGoogleMailsUpdated() {
		synchronized (this) {
			updatedGoogleLabel.setText(Integer.toString(++googleMailsUpdated));
		}
	}

	@Override
	public final void incrementGoogleMailsDeleted() {
		synchronized (this) {
			deletedGoogleLabel.setText(Integer.toString(++googleMailsDeleted));
		}
	}

	@Override
	public final void incrementIbmMailsUpdated() {
		synchronized (this) {
			updatedIbmLabel.setText(Integer.toString(++ibmMailsUpdated));
		}
	}

	@Override
	public final void incrementIbmMailsDeleted() {
		synchronized (this) {
			deletedIbmLabel.setText(Integer.toString(++ibmMailsDeleted));
		}
	}

	@Override
	public final void incrementGoogleContactsAdded() {
		synchronized (this) {
			addedGoogleContactsLabel.setText(Integer.toString(++googleContactsAdded));
		}
	}

	@Override
	public final void incrementGoogleContactsUpdated() {
		synchronized (this) {
			updatedGoogleContactsLabel.setText(Integer.toString(++googleContactsUpdated));
		}
	}

	@Override
	public final void incrementGoogleContactsDeleted() {
		synchronized (this) {
			deletedGoogleContactsLabel.setText(Integer.toString(++googleContactsDeleted));
		}
	}

	@Override
	public final void incrementIbmContactsAdded() {
		synchronized (this) {
			addedIbmContactsLabel.setText(Integer.toString(++ibmContactsAdded));
		}
	}

	@Override
	public final void incrementIbmContactsUpdated() {
		synchronized (this) {
			updatedIbmContactsLabel.setText(Integer.toString(++ibmContactsUpdated));
		}
	}

	@Override
	public final void incrementIbmContactsDeleted() {
		synchronized (this) {
			deletedIbmContactsLabel.setText(Integer.toString(++ibmContactsDeleted));
		}
	}

	public final void showDialog(Window parent) {
		dialogOpen = true;
		setOwnedWindow(parent);
	}

	private void runSyncAsyncInThread(final String threadName, final boolean silent, final ActionEvent event, final Synchronizer.SyncInitiator initiator) {
		Thread.currentThread().setName(threadName);
		setControlsEnabled(false, true);
		if (syncThread != null || synchronizer != null) {
			cancelSync();
			return;
		}
		savedButtonText = syncButton.getText();
		syncButton.setText("Cancel");
		savedButtonIcon = syncButton.getIcon();
		BufferedImage buff = null;
		try {
			buff = ImageIO.read(this.getClass().getResource("/res/cancel.png"));
		}
		catch (IOException e) {
			logger.warn("Can't read image. Error: " + CommonUtils.getErrorMessage(e), e);
		}
		try {
			syncButton.setIcon(new ImageIcon(buff));
		}
		catch (NullPointerException e) {
			logger.warn("Can't find icon to set it to the tray.", e);
		}
		showSyncStatus(SyncStatus.PREPARING);
		ibmMailsDeleted = 0;
		ibmMailsUpdated = 0;
		googleMailsDeleted = 0;
		googleMailsUpdated = 0;
		googleMailsAdded = 0;
		addedGoogleLabel.setText("0");
		updatedGoogleLabel.setText("0");
		deletedGoogleLabel.setText("0");
		updatedIbmLabel.setText("0");
		deletedIbmLabel.setText("0");
		ibmContactsDeleted = 0;
		ibmContactsUpdated = 0;
		ibmContactsAdded = 0;
		googleContactsDeleted = 0;
		googleContactsUpdated = 0;
		googleContactsAdded = 0;
		addedGoogleContactsLabel.setText("0");
		updatedGoogleContactsLabel.setText("0");
		deletedGoogleContactsLabel.setText("0");
		addedIbmContactsLabel.setText("0");
		updatedIbmContactsLabel.setText("0");
		deletedIbmContactsLabel.setText("0");
		try {
			synchronizer = new Synchronizer(Synchronizer.SyncType.ContAndMail, initiator, this);
			synchronizer.setListener(this);
			syncThread = new Thread(synchronizer);
		}
		catch (Exception exp) {
			logger.error(CommonUtils.getErrorMessage(exp), exp);
			if (!silent) {
				JOptionPane.showMessageDialog(this, "Error: " + CommonUtils.getErrorMessage(exp), "Error", JOptionPane.ERROR_MESSAGE);
			}
			onSyncFinished(SyncStatus.COMPLETED_WITH_ERROR);
			return;
		}
		syncThread.start();
	}

	private void checkForUpdate(boolean manually) {
		if (isOwnerVisible()) { return; }
		try {
			Settings settings = loadSettings();
			autoSyncAllowed = false;
			setControlsEnabled(false, false);

			if (UpdateChecker.checkForUpdate(MainForm.this, manually, settings, settings)) {
				settings.save();
			}
		}
		catch (Exception exp) {
			logger.error(CommonUtils.getErrorMessage(exp), exp);
		}
		finally {
			autoSyncAllowed = true;
			setControlsEnabled(true, false);
		}
	}

	public static boolean checkSingleInstance(String[] args) {
		try {
			String dataDir = Settings.getDataDir();
			boolean exit = args != null && Arrays.asList(args).contains("-exit");
			if (exit) {
				initLogger().info("Trying to stop another instance.");
				File exitFile = new File(dataDir, "exit.txt");
				FileOutputStream fs = new FileOutputStream(exitFile);
				fs.write("Need exit".getBytes());
				fs.close();
				Date startTime = new Date();
				boolean cancel = false;
				while (exitFile.exists()) {
					Date currentTime = new Date();
					if (currentTime.getTime() - startTime.getTime() > 5000) {
						cancel = true;
						break;
					}
					Thread.sleep(500);
				}
				if (cancel) {
					try {
						exitFile.delete();
					}
					catch (Exception e) {
					}
				}
				return false;
			}

			String lockPath = dataDir + "lock.txt";
			try {
				final File lockFile = new File(lockPath);
				final RandomAccessFile lockAccess = new RandomAccessFile(lockFile, "rw");
				FileLock fileLock;

				if ((fileLock = lockAccess.getChannel().tryLock()) != null) {
					Runtime.getRuntime().addShutdownHook(new Thread() {
						@Override
						public final void run() {
							try {
								fileLock.release();
								lockAccess.close();
								lockFile.delete();
							}
							catch (Exception e) {
								initLogger().error("Unable to remove lock file: " + lockPath, e);
							}
						}
					});
					return true;
				}
				initLogger().error("Another instance of this application is already running, exiting.");
			}
			catch (Exception e) {
				initLogger().error("Unable to create and/or lock file: " + lockPath, e);
				return true;
			}
		}
		catch (Exception e) {
			initLogger().warn(CommonUtils.getErrorMessage(e), e);
		}
		return false;
	}

	{
		// GUI initializer generated by IntelliJ IDEA GUI Designer
		// >>> IMPORTANT!! <<<
		// DO NOT EDIT OR ADD ANY CODE HERE!
		$$$setupUI$$$();
	}

	/**
	 * Method generated by IntelliJ IDEA GUI Designer
	 * >>> IMPORTANT!! <<<
	 * DO NOT edit this method OR call it in your code!
	 */
	private void $$$setupUI$$$() {
		final JPanel panel1 = new JPanel();
		contentPanel = panel1;
		panel1.setLayout(new GridLayoutManager(1, 1, new Insets(10, 10, 10, 10), -1, -1, false, false));
		panel1.setMinimumSize(new Dimension(580, 10));
		final JPanel panel2 = new JPanel();
		panel2.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), -1, -1, false, false));
		panel1.add(panel2, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
		final JPanel panel3 = new JPanel();
		panel3.setLayout(new GridLayoutManager(6, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
		panel2.add(panel3, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
		progressBar = new JProgressBar();
		panel3.add(progressBar, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
		final JPanel panel4 = new JPanel();
		panel4.setLayout(new GridLayoutManager(3, 4, new Insets(0, 0, 0, 0), 0, 0, false, false));
		panel4.setAlignmentX(0.0f);
		panel3.add(panel4, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
		panel4.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), null, TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
		final JPanel panel5 = new JPanel();
		panel5.setLayout(new BorderLayout(0, 0));
		panel4.add(panel5, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
		final JSeparator separator1 = new JSeparator();
		panel5.add(separator1, BorderLayout.SOUTH);
		final JSeparator separator2 = new JSeparator();
		separator2.setOrientation(1);
		panel5.add(separator2, BorderLayout.EAST);
		final JLabel label1 = new JLabel();
		Font label1Font = label1.getFont();
		label1.setFont(new Font(label1Font.getName(), label1Font.getStyle(), label1Font.getSize()));
		label1.setHorizontalAlignment(0);
		label1.setText("Messages");
		panel5.add(label1, BorderLayout.CENTER);
		final JPanel panel6 = new JPanel();
		panel6.setLayout(new BorderLayout(0, 0));
		panel4.add(panel6, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
		final JSeparator separator3 = new JSeparator();
		panel6.add(separator3, BorderLayout.SOUTH);
		final JSeparator separator4 = new JSeparator();
		separator4.setOrientation(1);
		panel6.add(separator4, BorderLayout.EAST);
		final JLabel label2 = new JLabel();
		Font label2Font = label2.getFont();
		label2.setFont(new Font(label2Font.getName(), label2Font.getStyle(), label2Font.getSize()));
		label2.setHorizontalAlignment(0);
		label2.setText("IBM Notes");
		panel6.add(label2, BorderLayout.CENTER);
		final JPanel panel7 = new JPanel();
		panel7.setLayout(new BorderLayout(0, 0));
		panel4.add(panel7, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
		final JSeparator separator5 = new JSeparator();
		separator5.setOrientation(1);
		panel7.add(separator5, BorderLayout.EAST);
		final JLabel label3 = new JLabel();
		Font label3Font = label3.getFont();
		label3.setFont(new Font(label3Font.getName(), label3Font.getStyle(), label3Font.getSize()));
		label3.setHorizontalAlignment(0);
		label3.setText("Google");
		panel7.add(label3, BorderLayout.CENTER);
		final JPanel panel8 = new JPanel();
		panel8.setLayout(new BorderLayout(0, 0));
		panel4.add(panel8, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
		final JSeparator separator6 = new JSeparator();
		panel8.add(separator6, BorderLayout.SOUTH);
		final JSeparator separator7 = new JSeparator();
		separator7.setOrientation(1);
		panel8.add(separator7, BorderLayout.EAST);
		final JLabel label4 = new JLabel();
		label4.setHorizontalAlignment(0);
		label4.setText("Added");
		panel8.add(label4, BorderLayout.CENTER);
		final JPanel panel9 = new JPanel();
		panel9.setLayout(new BorderLayout(0, 0));
		panel4.add(panel9, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
		final JSeparator separator8 = new JSeparator();
		panel9.add(separator8, BorderLayout.SOUTH);
		final JSeparator separator9 = new JSeparator();
		separator9.setOrientation(1);
		panel9.add(separator9, BorderLayout.EAST);
		final JLabel label5 = new JLabel();
		label5.setEnabled(false);
		label5.setHorizontalAlignment(0);
		label5.setText("-");
		panel9.add(label5, BorderLayout.CENTER);
		final JPanel panel10 = new JPanel();
		panel10.setLayout(new BorderLayout(0, 0));
		panel4.add(panel10, new GridConstraints(2, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
		final JSeparator separator10 = new JSeparator();
		separator10.setOrientation(1);
		panel10.add(separator10, BorderLayout.EAST);
		addedGoogleLabel = new JLabel();
		addedGoogleLabel.setHorizontalAlignment(0);
		addedGoogleLabel.setText("0");
		panel10.add(addedGoogleLabel, BorderLayout.CENTER);
		final JPanel panel11 = new JPanel();
		panel11.setLayout(new BorderLayout(0, 0));
		panel4.add(panel11, new GridConstraints(0, 2, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
		final JSeparator separator11 = new JSeparator();
		panel11.add(separator11, BorderLayout.SOUTH);
		final JSeparator separator12 = new JSeparator();
		separator12.setOrientation(1);
		panel11.add(separator12, BorderLayout.EAST);
		final JLabel label6 = new JLabel();
		label6.setVisible(true);
		label6.setHorizontalAlignment(0);
		label6.setText("Updated");
		panel11.add(label6, BorderLayout.CENTER);
		final JPanel panel12 = new JPanel();
		panel12.setLayout(new BorderLayout(0, 0));
		panel4.add(panel12, new GridConstraints(1, 2, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
		final JSeparator separator13 = new JSeparator();
		panel12.add(separator13, BorderLayout.SOUTH);
		final JSeparator separator14 = new JSeparator();
		separator14.setOrientation(1);
		panel12.add(separator14, BorderLayout.EAST);
		updatedIbmLabel = new JLabel();
		updatedIbmLabel.setVisible(true);
		updatedIbmLabel.setHorizontalAlignment(0);
		updatedIbmLabel.setText("0");
		panel12.add(updatedIbmLabel, BorderLayout.CENTER);
		final JPanel panel13 = new JPanel();
		panel13.setLayout(new BorderLayout(0, 0));
		panel4.add(panel13, new GridConstraints(2, 2, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
		final JSeparator separator15 = new JSeparator();
		separator15.setOrientation(1);
		panel13.add(separator15, BorderLayout.EAST);
		updatedGoogleLabel = new JLabel();
		updatedGoogleLabel.setVisible(true);
		updatedGoogleLabel.setHorizontalAlignment(0);
		updatedGoogleLabel.setText("0");
		panel13.add(updatedGoogleLabel, BorderLayout.CENTER);
		final JPanel panel14 = new JPanel();
		panel14.setLayout(new BorderLayout(0, 2));
		panel4.add(panel14, new GridConstraints(0, 3, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
		final JSeparator separator16 = new JSeparator();
		panel14.add(separator16, BorderLayout.SOUTH);
		final JLabel label7 = new JLabel();
		label7.setHorizontalAlignment(0);
		label7.setText("Deleted");
		panel14.add(label7, BorderLayout.CENTER);
		final Spacer spacer1 = new Spacer();
		panel14.add(spacer1, BorderLayout.NORTH);
		final JPanel panel15 = new JPanel();
		panel15.setLayout(new BorderLayout(0, 2));
		panel4.add(panel15, new GridConstraints(1, 3, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
		final JSeparator separator17 = new JSeparator();
		panel15.add(separator17, BorderLayout.SOUTH);
		deletedIbmLabel = new JLabel();
		deletedIbmLabel.setHorizontalAlignment(0);
		deletedIbmLabel.setText("0");
		panel15.add(deletedIbmLabel, BorderLayout.CENTER);
		final Spacer spacer2 = new Spacer();
		panel15.add(spacer2, BorderLayout.NORTH);
		final JPanel panel16 = new JPanel();
		panel16.setLayout(new BorderLayout(0, 2));
		panel4.add(panel16, new GridConstraints(2, 3, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
		deletedGoogleLabel = new JLabel();
		deletedGoogleLabel.setHorizontalAlignment(0);
		deletedGoogleLabel.setText("0");
		panel16.add(deletedGoogleLabel, BorderLayout.CENTER);
		final Spacer spacer3 = new Spacer();
		panel16.add(spacer3, BorderLayout.SOUTH);
		final Spacer spacer4 = new Spacer();
		panel16.add(spacer4, BorderLayout.NORTH);
		final JPanel panel17 = new JPanel();
		panel17.setLayout(new GridLayoutManager(3, 4, new Insets(0, 0, 0, 0), 0, 0, false, false));
		panel17.setAlignmentX(0.0f);
		panel3.add(panel17, new GridConstraints(3, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
		panel17.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), null, TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
		final JPanel panel18 = new JPanel();
		panel18.setLayout(new BorderLayout(0, 0));
		panel17.add(panel18, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
		final JSeparator separator18 = new JSeparator();
		panel18.add(separator18, BorderLayout.SOUTH);
		final JSeparator separator19 = new JSeparator();
		separator19.setOrientation(1);
		panel18.add(separator19, BorderLayout.EAST);
		final JLabel label8 = new JLabel();
		Font label8Font = label8.getFont();
		label8.setFont(new Font(label8Font.getName(), label8Font.getStyle(), label8Font.getSize()));
		label8.setHorizontalAlignment(0);
		label8.setText("Contacts ");
		panel18.add(label8, BorderLayout.CENTER);
		final JPanel panel19 = new JPanel();
		panel19.setLayout(new BorderLayout(0, 0));
		panel17.add(panel19, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
		final JSeparator separator20 = new JSeparator();
		panel19.add(separator20, BorderLayout.SOUTH);
		final JSeparator separator21 = new JSeparator();
		separator21.setOrientation(1);
		panel19.add(separator21, BorderLayout.EAST);
		final JLabel label9 = new JLabel();
		Font label9Font = label9.getFont();
		label9.setFont(new Font(label9Font.getName(), label9Font.getStyle(), label9Font.getSize()));
		label9.setHorizontalAlignment(0);
		label9.setText("IBM Notes");
		panel19.add(label9, BorderLayout.CENTER);
		final JPanel panel20 = new JPanel();
		panel20.setLayout(new BorderLayout(0, 0));
		panel17.add(panel20, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
		final JSeparator separator22 = new JSeparator();
		separator22.setOrientation(1);
		panel20.add(separator22, BorderLayout.EAST);
		final JLabel label10 = new JLabel();
		Font label10Font = label10.getFont();
		label10.setFont(new Font(label10Font.getName(), label10Font.getStyle(), label10Font.getSize()));
		label10.setHorizontalAlignment(0);
		label10.setText("Google");
		panel20.add(label10, BorderLayout.CENTER);
		final JPanel panel21 = new JPanel();
		panel21.setLayout(new BorderLayout(0, 0));
		panel17.add(panel21, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
		final JSeparator separator23 = new JSeparator();
		panel21.add(separator23, BorderLayout.SOUTH);
		final JSeparator separator24 = new JSeparator();
		separator24.setOrientation(1);
		panel21.add(separator24, BorderLayout.EAST);
		final JLabel label11 = new JLabel();
		label11.setHorizontalAlignment(0);
		label11.setText("Added");
		panel21.add(label11, BorderLayout.CENTER);
		final JPanel panel22 = new JPanel();
		panel22.setLayout(new BorderLayout(0, 0));
		panel17.add(panel22, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
		final JSeparator separator25 = new JSeparator();
		panel22.add(separator25, BorderLayout.SOUTH);
		final JSeparator separator26 = new JSeparator();
		separator26.setOrientation(1);
		panel22.add(separator26, BorderLayout.EAST);
		addedIbmContactsLabel = new JLabel();
		addedIbmContactsLabel.setVisible(true);
		addedIbmContactsLabel.setHorizontalAlignment(0);
		addedIbmContactsLabel.setText("0");
		panel22.add(addedIbmContactsLabel, BorderLayout.CENTER);
		final JPanel panel23 = new JPanel();
		panel23.setLayout(new BorderLayout(0, 0));
		panel17.add(panel23, new GridConstraints(2, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
		final JSeparator separator27 = new JSeparator();
		separator27.setOrientation(1);
		panel23.add(separator27, BorderLayout.EAST);
		addedGoogleContactsLabel = new JLabel();
		addedGoogleContactsLabel.setHorizontalAlignment(0);
		addedGoogleContactsLabel.setText("0");
		panel23.add(addedGoogleContactsLabel, BorderLayout.CENTER);
		final JPanel panel24 = new JPanel();
		panel24.setLayout(new BorderLayout(0, 0));
		panel17.add(panel24, new GridConstraints(0, 2, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
		final JSeparator separator28 = new JSeparator();
		panel24.add(separator28, BorderLayout.SOUTH);
		final JSeparator separator29 = new JSeparator();
		separator29.setOrientation(1);
		panel24.add(separator29, BorderLayout.EAST);
		final JLabel label12 = new JLabel();
		label12.setVisible(true);
		label12.setHorizontalAlignment(0);
		label12.setText("Updated");
		panel24.add(label12, BorderLayout.CENTER);
		final JPanel panel25 = new JPanel();
		panel25.setLayout(new BorderLayout(0, 0));
		panel17.add(panel25, new GridConstraints(1, 2, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
		final JSeparator separator30 = new JSeparator();
		panel25.add(separator30, BorderLayout.SOUTH);
		final JSeparator separator31 = new JSeparator();
		separator31.setOrientation(1);
		panel25.add(separator31, BorderLayout.EAST);
		updatedIbmContactsLabel = new JLabel();
		updatedIbmContactsLabel.setVisible(true);
		updatedIbmContactsLabel.setHorizontalAlignment(0);
		updatedIbmContactsLabel.setText("0");
		panel25.add(updatedIbmContactsLabel, BorderLayout.CENTER);
		final JPanel panel26 = new JPanel();
		panel26.setLayout(new BorderLayout(0, 0));
		panel17.add(panel26, new GridConstraints(2, 2, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
		final JSeparator separator32 = new JSeparator();
		separator32.setOrientation(1);
		panel26.add(separator32, BorderLayout.EAST);
		updatedGoogleContactsLabel = new JLabel();
		updatedGoogleContactsLabel.setVisible(true);
		updatedGoogleContactsLabel.setHorizontalAlignment(0);
		updatedGoogleContactsLabel.setText("0");
		panel26.add(updatedGoogleContactsLabel, BorderLayout.CENTER);
		final JPanel panel27 = new JPanel();
		panel27.setLayout(new BorderLayout(0, 2));
		panel17.add(panel27, new GridConstraints(0, 3, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
		final JSeparator separator33 = new JSeparator();
		panel27.add(separator33, BorderLayout.SOUTH);
		final JLabel label13 = new JLabel();
		label13.setHorizontalAlignment(0);
		label13.setText("Deleted");
		panel27.add(label13, BorderLayout.CENTER);
		final Spacer spacer5 = new Spacer();
		panel27.add(spacer5, BorderLayout.NORTH);
		final JPanel panel28 = new JPanel();
		panel28.setLayout(new BorderLayout(0, 2));
		panel17.add(panel28, new GridConstraints(1, 3, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
		final JSeparator separator34 = new JSeparator();
		panel28.add(separator34, BorderLayout.SOUTH);
		deletedIbmContactsLabel = new JLabel();
		deletedIbmContactsLabel.setHorizontalAlignment(0);
		deletedIbmContactsLabel.setText("0");
		panel28.add(deletedIbmContactsLabel, BorderLayout.CENTER);
		final Spacer spacer6 = new Spacer();
		panel28.add(spacer6, BorderLayout.NORTH);
		final JPanel panel29 = new JPanel();
		panel29.setLayout(new BorderLayout(0, 2));
		panel17.add(panel29, new GridConstraints(2, 3, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
		deletedGoogleContactsLabel = new JLabel();
		deletedGoogleContactsLabel.setHorizontalAlignment(0);
		deletedGoogleContactsLabel.setText("0");
		panel29.add(deletedGoogleContactsLabel, BorderLayout.CENTER);
		final Spacer spacer7 = new Spacer();
		panel29.add(spacer7, BorderLayout.SOUTH);
		final Spacer spacer8 = new Spacer();
		panel29.add(spacer8, BorderLayout.NORTH);
		final JPanel panel30 = new JPanel();
		panel30.setLayout(new GridLayoutManager(1, 3, new Insets(0, 0, 0, 0), -1, -1, false, false));
		panel3.add(panel30, new GridConstraints(5, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
		aboutButton = new JButton();
		aboutButton.setText("About...");
		aboutButton.setMnemonic('A');
		aboutButton.setDisplayedMnemonicIndex(0);
		panel30.add(aboutButton, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_SOUTH, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
		final Spacer spacer9 = new Spacer();
		panel30.add(spacer9, new GridConstraints(0, 2, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null));
		fullLogButton = new JButton();
		fullLogButton.setText("Full Log");
		fullLogButton.setMnemonic('F');
		fullLogButton.setDisplayedMnemonicIndex(0);
		panel30.add(fullLogButton, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_SOUTH, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
		statusField = new JTextField();
		statusField.setBackground(UIManager.getColor("Label.background"));
		statusField.setAutoscrolls(false);
		statusField.setHorizontalAlignment(2);
		statusField.setEditable(false);
		statusField.setText("Idle");
		statusField.setForeground(SystemColor.textText);
		panel3.add(statusField, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
		final Spacer spacer10 = new Spacer();
		panel3.add(spacer10, new GridConstraints(4, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL, GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_FIXED, new Dimension(-1, 2), new Dimension(-1, 2), new Dimension(-1, 2)));
		final JPanel panel31 = new JPanel();
		panel31.setLayout(new GridLayoutManager(6, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
		panel2.add(panel31, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
		syncButton = new JButton();
		syncButton.setText("Sync Now!");
		syncButton.setMnemonic('N');
		syncButton.setDisplayedMnemonicIndex(5);
		syncButton.setHorizontalTextPosition(11);
		syncButton.setHorizontalAlignment(2);
		syncButton.setIcon(new ImageIcon(getClass().getResource("/res/sync.png")));
		syncButton.setVerticalAlignment(3);
		panel31.add(syncButton, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, new Dimension(120, -1), new Dimension(120, -1), null));
		exitButton = new JButton();
		exitButton.setText("Exit");
		exitButton.setMnemonic('E');
		exitButton.setDisplayedMnemonicIndex(0);
		panel31.add(exitButton, new GridConstraints(5, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
		final Spacer spacer11 = new Spacer();
		panel31.add(spacer11, new GridConstraints(4, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL, GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null));
		settingsButton = new JButton();
		settingsButton.setText("Settings");
		settingsButton.setMnemonic('S');
		settingsButton.setDisplayedMnemonicIndex(0);
		settingsButton.setHorizontalAlignment(2);
		settingsButton.setVerticalTextPosition(0);
		settingsButton.setIcon(new ImageIcon(getClass().getResource("/res/configure.png")));
		settingsButton.setVerticalAlignment(3);
		panel31.add(settingsButton, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
		lookAndFeelButton = new JButton();
		lookAndFeelButton.setText("Cycle LF (debug)");
		lookAndFeelButton.setMnemonic('F');
		lookAndFeelButton.setDisplayedMnemonicIndex(7);
		lookAndFeelButton.setVisible(false);
		panel31.add(lookAndFeelButton, new GridConstraints(3, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
	}

}
