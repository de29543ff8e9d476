package Forms.base;

import Forms.SettingsDialog;
import Syncronization.MailHeaders;
import Syncronization.Settings.Settings;

import java.awt.GridBagConstraints;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Asks for the name and the parent of a new Gmail label. The caller reads confirmed, then
 * getFolderName() and getParentFolder().
 */
public class NewFolderDialog extends OwnedDialog {
    /**
     * Display-only entry that getParentFolder turns into null. A path equal to this text is never
     * added as its own entry, because addParent skips repeats.
     */
    private static final String TOP_LEVEL = "(top level)";

    /** True once the user closed the dialog with OK and a name. */
    public boolean confirmed = false;

    private final JTextField nameField = new JTextField(20);
    private final DefaultComboBoxModel<String> parents = new DefaultComboBoxModel<String>();
    private final JComboBox<String> parentCombo = new JComboBox<String>(parents);

    /**
     * @param folderOptions parent paths always offered, ahead of the account's labels from
     *        settings.getFolders() (entries "path|labelId")
     */
    public NewFolderDialog(SettingsDialog owner, Settings settings, String[] folderOptions) {
        super(owner, "Create Folder");
        setModal(true);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);

        // Added first, so the combo starts with the top level selected.
        parents.addElement(TOP_LEVEL);
        for (String path : folderOptions) {
            addParent(path);
        }
        for (String folderWithPath : settings.getFolders()) {
            // Each label contributes the path left after stripLastSegment; empty paths and repeats
            // are skipped.
            addParent(MailHeaders.stripLastSegment(folderWithPath));
        }

        GridBagConstraints c = new GridBagConstraints();
        JPanel fieldsPanel = createFieldsPanel(c);
        fieldsPanel.add(new JLabel("Folder name:"), c);
        c.gridy = 1;
        fieldsPanel.add(new JLabel("Parent folder:"), c);
        c.gridx = 1;
        c.gridy = 0;
        c.weightx = 1.0;
        c.fill = GridBagConstraints.HORIZONTAL;
        fieldsPanel.add(nameField, c);
        c.gridy = 1;
        fieldsPanel.add(parentCombo, c);

        setContent(fieldsPanel, createCloseButton("OK", true), createCloseButton("Cancel", false));
    }

    private void addParent(String path) {
        // Keeps entries in first-seen order: folderOptions first, then paths from the labels.
        if (path.length() > 0 && parents.getIndexOf(path) < 0) {
            parents.addElement(path);
        }
    }

    @Override
    protected boolean accept() {
        // The name is trimmed, so a name of only spaces counts as empty. Returning false keeps the
        // dialog open with focus on the name field.
        if (getFolderName().length() <= 0) {
            JOptionPane.showMessageDialog(this, "Enter folder name.", "Warning", JOptionPane.WARNING_MESSAGE, null);
            nameField.requestFocus();
            return false;
        }
        confirmed = true;
        return true;
    }

    public String getFolderName() {
        return nameField.getText().trim();
    }

    /**
     * The chosen parent's path, as the Google folder list shows it, or null for a top-level folder.
     */
    public String getParentFolder() {
        Object parent = parentCombo.getSelectedItem();
        // A null selection also counts as the top level.
        return parent == null || TOP_LEVEL.equals(parent) ? null : (String) parent;
    }
}
