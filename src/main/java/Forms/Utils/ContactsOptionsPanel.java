/*
 * Binds the contacts page of the settings dialog to the contact settings. initialize attaches
 * listeners first, so the later setSelected calls fire them, then loads every widget from setting
 * and builds the category checkboxes. A retrieve button builds Settings from the form as it stands
 * and rebuilds the category list from Google. saveSettings writes the widgets back; for the mail
 * database option it opens a Lotus session to read the mail server and file from the Notes
 * environment. User categories live in categoryListPanel and are rebuilt by populateCheckBoxes,
 * while system categories are fixed checkboxes in categoryChecksPanel matched by their text.
 */
package Forms.Utils;

import Forms.SettingsDialog;

import Syncronization.Settings.Settings;

import Utils.CommonUtils;
import Utils.LotusHelper;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTree;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.tree.DefaultMutableTreeNode;

import lotus.domino.Name;
import lotus.domino.Session;

/**
 * Options panel for contacts
 */
public final class ContactsOptionsPanel extends SyncOptionsForm {

    public ContactsOptionsPanel(Settings settings, SettingsDialog parentForm, JTree tree, DefaultMutableTreeNode root, ArrayList<DefaultMutableTreeNode> nodes, JCheckBox mainCheck,
                                JRadioButton oneWayRadio, JRadioButton twoWayRadio, JPanel oneWayPanel, JRadioButton oneWayLotusRadio, JRadioButton oneWayGoogleRadio,
                                JPanel oneWayDetailsPanel, JRadioButton oneWayAlwaysRadio, JRadioButton oneWayIfOlderRadio, JCheckBox optionCheckBox,
                                JPanel twoWayPanel, JRadioButton twoWaySelectNewerRadio, JRadioButton twoWayLotusRadio, JRadioButton twoWayGoogleRadio, JLabel descriptionLabel, JCheckBox secondOptionCheckBox) {
        super(settings, parentForm, tree, root, nodes, mainCheck, oneWayRadio, twoWayRadio, oneWayPanel, oneWayLotusRadio, oneWayGoogleRadio,
                oneWayDetailsPanel, oneWayAlwaysRadio, oneWayIfOlderRadio, optionCheckBox, twoWayPanel, twoWaySelectNewerRadio,
                twoWayLotusRadio, twoWayGoogleRadio, descriptionLabel, secondOptionCheckBox);
    }

    @Override
    protected final void initialize() {
        super.initialize();
        final ContactsOptionsPanel opt = this;

        // One listener serves all three address book radios, so any change of database type
        // updates the path panel.
        ChangeListener lst = new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                updatePanelVisibility();
            }
        };
        parentForm.addressBookMainRadio.addChangeListener(lst);
        parentForm.addressBookDefaultRadio.addChangeListener(lst);

        parentForm.addressBookManualRadio.addChangeListener(lst);
        // A separate listener for server versus local, which only affects the host field.
        lst = new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                updatePanelVisibility();
            }
        };
        parentForm.addressBookServerRadio.addChangeListener(lst);
        parentForm.addressBookLocalRadio.addChangeListener(lst);
        // Toggling sync-all enables or disables the categories tab through updateDescription.
        lst = new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                updateDescription();
            }
        };
        parentForm.syncAllContactsCheck.addChangeListener(lst);

        ActionListener al = new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                try {
                    // The wait cursor is reset in the finally block, also when buildSettings
                    // returns null and the handler returns early.
                    opt.parentForm.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                    Settings s;
                    if ((s = opt.parentForm.buildSettings()) == null) return;
                    // The categories come from Google and the ticks from the form as it stands, so
                    // categories that are new show up unchecked.
                    opt.populateCheckBoxes(s.getGoogleCategories(), s.getContCategsSelected());

                } catch (Throwable e) {
                    // Errors are logged and shown in a dialog; the category list keeps whatever it
                    // held before.
                    logger.error(CommonUtils.getErrorMessage(e), e);
                    String message = CommonUtils.getErrorMessage(e);
                    JOptionPane.showMessageDialog(opt.parentForm, message, "Error", JOptionPane.ERROR_MESSAGE, null);
                } finally {
                    opt.parentForm.setCursor(Cursor.getDefaultCursor());
                }
            }
        };
        parentForm.retrieveCategoriesButton.addActionListener(al);

        // Each first-time mode enables just its own radio; a mode none of them matches leaves all
        // three off.
        parentForm.contactsMergeRadio.setSelected(opt.setting.getContactsFirstTimeMode() == Settings.ContactsFirstTimeMode.Merge);
        parentForm.contactsReplaceFromNotesRadio.setSelected(opt.setting.getContactsFirstTimeMode() == Settings.ContactsFirstTimeMode.LotusOverwrites);
        parentForm.contactsReplaceFromGoogleRadio.setSelected(opt.setting.getContactsFirstTimeMode() == Settings.ContactsFirstTimeMode.GoogleOverwrites);

        parentForm.skipEmptyContactsCheck.setSelected(opt.setting.isContSkipEmpty());
        // These listeners are already attached, so setting the radios runs updatePanelVisibility
        // during loading, before the host and path fields are filled.
        parentForm.addressBookMainRadio.setSelected(setting.getContLotusDbType() == Settings.AddrBookType.LocalMainAddressBook);
        parentForm.addressBookDefaultRadio.setSelected(setting.getContLotusDbType() == Settings.AddrBookType.MailDatabase);
        parentForm.addressBookManualRadio.setSelected(setting.getContLotusDbType() == Settings.AddrBookType.ManualDatabase);
        parentForm.addressBookServerRadio.setSelected(setting.isContDbOnServer());
        // The local radio is set as the inverse of the server radio, so exactly one of the pair is
        // on.
        parentForm.addressBookLocalRadio.setSelected(!parentForm.addressBookServerRadio.isSelected());
        parentForm.hostField.setText(setting.getContDbServer());
        parentForm.addressBookDatabaseField.setText(setting.getContDbPath());
        // Run once more after all radios and fields are loaded so the panel reflects the final
        // state.
        updatePanelVisibility();

        parentForm.syncAsCategoriesRadio.setSelected(opt.setting.getContGroupType() == Settings.ContactsGroupType.Categories);
        parentForm.syncAsGroupsRadio.setSelected(opt.setting.getContGroupType() == Settings.ContactsGroupType.Groups);
        parentForm.syncAsBothRadio.setSelected(opt.setting.getContGroupType() == Settings.ContactsGroupType.Both);

        parentForm.syncAllContactsCheck.setSelected(opt.setting.isContCategsSyncAll());

        parentForm.moveToMyContactsCheck.setSelected(opt.setting.isContMoveToMyContacts());

        parentForm.syncUncategorizedCheck.setSelected(opt.setting.isContCategsSyncEmpty());
        parentForm.syncUnknownCategoriesCheck.setSelected(opt.setting.isContCategsSyncNew());

        // A system category check is ticked when its text is in the stored list; checks not in the
        // list are left as they are, never cleared.
        for (Component c : parentForm.categoryChecksPanel.getComponents()) {
            if (c instanceof JCheckBox) {
                final JCheckBox check = (JCheckBox) c;
                matchParentBackground(check);
                final boolean checked = opt.setting.getContCategsSystSelected().contains(check.getText());
                if (checked) check.setSelected(true);
            }
        }

        // Builds the user category checkboxes from the stored categories, ticking the stored
        // selection.
        populateCheckBoxes(opt.setting.getContCategs(), opt.setting.getContCategsSelected());

        // Applies the loaded sync-all state to the categories tab, since the listener fires only
        // on a change.
        updateDescription();

    }

    @Override
    protected final void updateTreeNodes() {
        // Unlike the calendar page, the superclass runs first here and the panels are enabled
        // afterwards.
        super.updateTreeNodes();
        if (mainCheck.isSelected()) {
            setEnabledRecursively(parentForm.contactsPanel, true, mainCheck, parentForm.panelList);
            // The first-run choices stay enabled only until the first contacts sync is done.
            setEnabledRecursively(parentForm.firstRunPanel, !setting.isContactsFirstSyncDone(), null, parentForm.panelList);
        } else {
            setEnabledRecursively(parentForm.contactsPanel, false, mainCheck, parentForm.panelList);
        }
    }

    @Override
    public final boolean saveSettings(final Settings settings) {
        super.saveSettings(settings);
        // Falls through to ManualDatabase when neither the main nor the default radio is selected.
        settings.setContLotusDbType(parentForm.addressBookMainRadio.isSelected() ? Settings.AddrBookType.LocalMainAddressBook :
                (parentForm.addressBookDefaultRadio.isSelected() ? Settings.AddrBookType.MailDatabase : Settings.AddrBookType.ManualDatabase));
        // An empty host forces the local radio on the form before the on-server flag is saved, so
        // a blank server is saved as local.
        if (parentForm.hostField.getText().isEmpty()) {
            parentForm.addressBookServerRadio.setSelected(false);
            parentForm.addressBookLocalRadio.setSelected(true);
        }
        settings.setContDbOnServer(parentForm.addressBookServerRadio.isSelected());
        // For the mail database the server and path come from the Notes environment instead of the
        // fields. If MailServer is set, its abbreviated name is stored and the database is marked
        // on the server; a missing MailFile is saved as an empty path. Any failure is only logged,
        // leaving the earlier server and path in settings while the method still returns true.
        if (parentForm.addressBookDefaultRadio.isSelected()) {
            Session s;
            try {
                s = LotusHelper.openSession(settings.getLotusPassword(), settings);
                String server = s.getEnvironmentString("MailServer", true);
                if (server != null) {
                    server = server.trim();
                    Name n = null;
                    try {
                        n = s.createName(server);
                        settings.setContDbServer(n.getAbbreviated());
                        settings.setContDbOnServer(true);
                    } finally {
                        // The Name object is recycled in a finally block even when getAbbreviated
                        // or a setter throws.
                        if (n != null) n.recycle();
                    }
                }
                String file = s.getEnvironmentString("MailFile", true);
                if (file == null) file = "";
                settings.setContDbPath(file);
            } catch (Exception ex) {
                logger.error(ex);
            }
        } else {
            settings.setContDbServer(parentForm.hostField.getText());
            settings.setContDbPath(parentForm.addressBookDatabaseField.getText());
        }

        // Falls through to Both when neither categories nor groups is selected.
        settings.setContGroupType(parentForm.syncAsCategoriesRadio.isSelected() ? Settings.ContactsGroupType.Categories :
                (parentForm.syncAsGroupsRadio.isSelected() ? Settings.ContactsGroupType.Groups : Settings.ContactsGroupType.Both));

        settings.setContMoveToMyContacts(parentForm.moveToMyContactsCheck.isSelected());

        settings.setContCategsSyncEmpty(parentForm.syncUncategorizedCheck.isSelected());
        settings.setContCategsSyncNew(parentForm.syncUnknownCategoriesCheck.isSelected());
        settings.setContCategsSyncAll(parentForm.syncAllContactsCheck.isSelected());

        settings.setFirstTimeModeFlags(parentForm.contactsMergeRadio.isSelected(),parentForm.contactsReplaceFromNotesRadio.isSelected(),parentForm.contactsReplaceFromGoogleRadio.isSelected());
        // System categories are saved as the texts of the ticked checks in categoryChecksPanel.
        ArrayList<String> systCateg = new ArrayList<String>();
        for (Component c : parentForm.categoryChecksPanel.getComponents()) {
            if (c instanceof JCheckBox) {
                final JCheckBox check = (JCheckBox) c;
                if (check.isSelected()) systCateg.add(check.getText());
            }
        }
        settings.setContCategsSystSelected(systCateg);

        settings.setContSkipEmpty(parentForm.skipEmptyContactsCheck.isSelected());

        // categ takes every category shown and categSel only the ticked ones, both in panel order.
        ArrayList<String> categ = new ArrayList<String>();
        ArrayList<String> categSel = new ArrayList<String>();
        for (Component cc : parentForm.categoryListPanel.getComponents()) {
            if (cc instanceof JCheckBox) {
                JCheckBox cb = (JCheckBox) cc;
                categ.add(cb.getText());
                if (cb.isSelected()) categSel.add(cb.getText());
            }
        }
        settings.setContCategs(categ);
        settings.setContCategsSelected(categSel);

        return true;
    }

    @Override
    final boolean isSyncEnabled() {
        // Reads the settings loaded at construction, while the save hooks write to the Settings
        // passed in.
        return this.setting.isContSyncEnabled();
    }

    @Override
    protected final void saveSyncEnabled(Settings set) {
        set.setContSyncEnabled(mainCheck.isSelected());
    }

    @Override
    protected final Settings.SyncMode loadSyncMode() {
        return this.setting.getContSyncMode();
    }

    @Override
    protected final void saveSyncMode(Settings set, Settings.SyncMode mode) {
        set.setContSyncMode(mode);
    }

    @Override
    protected final boolean loadOption() {
        // The first shared option check stands for one-way restore on this page.
        return this.setting.isContOneWayRestore();
    }

    @Override
    protected final void saveOption(Settings settings, boolean val) {
        settings.setContOneWayRestore(val);
    }

    @Override
    protected final boolean loadSecondOption() {
        // The second shared option check stands for syncing removed contacts on this page.
        return this.setting.isContSyncRemoved();
    }

    @Override
    protected final void saveSecondOption(Settings settings, boolean val) {
        settings.setContSyncRemoved(val);
    }


    /**
     * The component must already have a parent, or getParent returns null and this throws;
     * populateCheckBoxes therefore calls it after adding the check.
     */
    private static void matchParentBackground(Component check) {
        check.setBackground(check.getParent().getBackground());
    }

    /**
     * The path panel is enabled only for a manual database, and the host field only when the
     * server radio is also on; otherwise the whole panel is disabled.
     */
    private void updatePanelVisibility() {
        final boolean ch = parentForm.addressBookManualRadio.isSelected();
        if (ch) {
            setEnabledRecursively(parentForm.addressBookPathPanel, true, null, parentForm.panelList);
            parentForm.hostField.setEnabled(parentForm.addressBookServerRadio.isSelected());
        } else setEnabledRecursively(parentForm.addressBookPathPanel, false, null, parentForm.panelList);
    }

    private void updateDescription() {
        // The categories tab is enabled only while sync-all is off, so picking categories makes
        // sense only when not syncing everything.
        setEnabledRecursively(parentForm.categoriesTab, !parentForm.syncAllContactsCheck.isSelected(), parentForm.syncAllContactsCheck, parentForm.panelList);
    }

    /**
     * Clears and rebuilds the category list in a vertical box; a null selection list leaves every
     * box unticked, while a null category list throws in the loop.
     */
    private void populateCheckBoxes(ArrayList<String> categories, ArrayList<String> selectedCategories) {
        parentForm.categoryListPanel.removeAll();
        parentForm.categoryListPanel.setLayout(new BoxLayout(parentForm.categoryListPanel, BoxLayout.Y_AXIS));
        for (String categ : categories) {
            JCheckBox check = new JCheckBox(categ);
            check.setAlignmentX(Component.LEFT_ALIGNMENT);
            if (selectedCategories != null && selectedCategories.contains(categ)) check.setSelected(true);
            parentForm.categoryListPanel.add(check);
            // Capping the maximum size at the preferred size keeps BoxLayout from stretching each
            // checkbox across the panel.
            check.setMaximumSize(check.getPreferredSize());
            matchParentBackground(check);
        }
        // Needed after removing and adding children so the panel lays out the new checkboxes.
        parentForm.categoryListPanel.revalidate();

    }

}
