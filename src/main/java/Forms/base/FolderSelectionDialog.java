package Forms.base;

import Syncronization.Settings.Settings;

import java.awt.KeyboardFocusManager;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * Lets the user tick the IBM Notes folders to synchronize. OK stores the ticked names in
 * settings.folderList; Cancel leaves it as it was.
 */
public class FolderSelectionDialog extends OwnedDialog {
    private final Settings settings;
    private final ArrayList<JCheckBox> checks = new ArrayList<JCheckBox>();

    public FolderSelectionDialog(ArrayList<String> folderNames, Settings settings) {
        // The window in front (the settings dialog) becomes the owner, so this one stays above it.
        super(KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow(), "Select Folders");
        this.settings = settings;
        setModal(true);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);

        JPanel listPanel = new JPanel();
        listPanel.setLayout(new BoxLayout(listPanel, BoxLayout.Y_AXIS));
        listPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        for (String name : folderNames) {
            JCheckBox check = new JCheckBox(name);
            // A null folderList leaves every box unticked.
            check.setSelected(settings.folderList != null && settings.folderList.contains(name));
            checks.add(check);
            listPanel.add(check);
        }
        JScrollPane scrollPane = new JScrollPane(listPanel);
        // Scrolls 16 pixels per step; a plain panel view would scroll 1 pixel at a time.
        scrollPane.getVerticalScrollBar().setUnitIncrement(16);

        setContent(scrollPane, createCloseButton("OK", true), createCloseButton("Cancel", false));
    }

    @Override
    protected boolean accept() {
        ArrayList<String> selected = new ArrayList<String>();
        for (JCheckBox check : checks) {
            if (check.isSelected()) {
                // Names come from the box text, in folderNames order. A stored folder missing from
                // folderNames is dropped on OK.
                selected.add(check.getText());
            }
        }
        // The list is replaced, not edited, so a reference to the old list keeps the old names.
        settings.folderList = selected;
        return true;
    }
}
