/*
 * Builds a modal window showing the product name, version and licence state, with a product key
 * field and an Activate button. The status label is filled by SettingsDialog.showActivationStatus
 * when the window is built, and again after a successful activation, which also repacks the
 * window. When opened as a licence reminder, it adds a prompt line and makes Activate the default
 * button instead of Close. The static logStartup writes the start-up banner and returns the title
 * string that combines name and version.
 */
package Forms;

import Syncronization.Settings.Settings;

import Forms.base.OwnedDialog;

import java.awt.Cursor;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.apache.log4j.Logger;

/**
 * Program name, version and licence state, with product key activation. Also opened on start
 * as a reminder while the program is not activated.
 */
public class AboutForm extends OwnedDialog {
    private static final Logger logger = Logger.getLogger("mainlogger");

    public static final String PRODUCT_NAME = "NoteBridge.Mail";
    public static final String VERSION = "1.0";

    private final Settings settings;
    private final JLabel statusLabel = new JLabel();
    private final JTextField keyField = new JTextField(29);

    /**
     * @param licenceReminder true when shown because no valid licence is present
     */
    public AboutForm(Window owner, Settings settings, boolean licenceReminder) {
        super(owner, "About " + PRODUCT_NAME);
        this.settings = settings;
        setModal(true);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);

        GridBagConstraints c = new GridBagConstraints();
        JPanel infoPanel = createFieldsPanel(c);
        // The name, version and status rows span all three grid columns; the key row below splits
        // into label, field and button.
        c.gridwidth = 3;
        JLabel nameLabel = new JLabel(PRODUCT_NAME);
        nameLabel.setFont(nameLabel.getFont().deriveFont(Font.BOLD, nameLabel.getFont().getSize2D() * 1.5f));
        infoPanel.add(nameLabel, c);
        c.gridy++;
        infoPanel.add(new JLabel("Version " + VERSION), c);
        c.gridy++;
        // The status text is set before setContent packs the window, so the first layout already
        // has room for it.
        SettingsDialog.showActivationStatus(settings, statusLabel);
        infoPanel.add(statusLabel, c);
        if (licenceReminder) {
            c.gridy++;
            infoPanel.add(new JLabel("Please enter your product key to activate the program."), c);
        }

        c.gridy++;
        c.gridwidth = 1;
        infoPanel.add(new JLabel("Product key:"), c);
        c.gridx = 1;
        c.weightx = 1.0;
        c.fill = GridBagConstraints.HORIZONTAL;
        // The field starts with the key already stored in the settings.
        keyField.setText(settings.getSerialKey());
        infoPanel.add(keyField, c);
        c.gridx = 2;
        c.weightx = 0.0;
        c.fill = GridBagConstraints.NONE;
        JButton activateButton = new JButton("Activate");
        activateButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                activate();
            }
        });
        infoPanel.add(activateButton, c);

        JButton closeButton = createCloseButton("Close", false);
        setContent(infoPanel, closeButton);
        // This replaces the default button that setContent chose (its first button, Close), so
        // Enter activates when the window is a reminder.
        getRootPane().setDefaultButton(licenceReminder ? activateButton : closeButton);
    }

    /**
     * Activates the entered key the way the settings dialog does and shows the new licence state.
     */
    private void activate() {
        try {
            // The wait cursor is reset in finally, so it also goes back when activation throws.
            setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            if (SettingsDialog.activateLicense(settings, this, keyField)) {
                SettingsDialog.showActivationStatus(settings, statusLabel);
                // The window is repacked because the new status text can be wider than the old
                // one.
                pack();
            }
        }
        finally {
            setCursor(Cursor.getDefaultCursor());
        }
    }

    /**
     * Writes the start-up banner (version, Java, OS) to the log when asked.
     * @return the main window title
     */
    public static String logStartup(boolean writeLog) {
        // The title is built and returned even when writeLog is false; only the two log lines
        // depend on the flag.
        String title = PRODUCT_NAME + " " + VERSION;
        if (writeLog) {
            logger.info("----- " + title + " started -----");
            // The second banner line holds the Java version and vendor, then the OS name, version
            // and architecture, all from standard system properties.
            logger.info("Java " + System.getProperty("java.version") + " (" + System.getProperty("java.vendor") + "), "
                    + System.getProperty("os.name") + " " + System.getProperty("os.version") + " (" + System.getProperty("os.arch") + ")");
        }
        return title;
    }
}
