/*
 * Binds the calendar page of the settings dialog to the calendar part of Settings. The constructor
 * only forwards the shared widgets to SyncOptionsForm. initialize runs the superclass setup, then
 * fills the date range, Lotus database choice, server and path, option checks and calendar list
 * and combos, and wires radio listeners to updatePanelVisibility. saveSettings lets the superclass
 * write its part first, then copies those widgets back into the Settings it is given. The small
 * load and save hooks map the shared sync widgets onto calendar fields.
 */
package Forms.Utils;

import Forms.SettingsDialog;
import Forms.Utils.SettingTypes.PropCalLotusDbType;

import Syncronization.Settings.Settings;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTree;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;

/**
 * Calendar options panel
 */
public final class CalendarOptionsPanel extends SyncOptionsForm {


    public CalendarOptionsPanel(Settings settings, final SettingsDialog parentForm, JTree tree, DefaultMutableTreeNode root, ArrayList<DefaultMutableTreeNode> nodes,
                                JCheckBox mainCheck, JRadioButton oneWayRadio, JRadioButton twoWayRadio, JPanel oneWayPanel,
                                JRadioButton oneWayLotusRadio, JRadioButton oneWayGoogleRadio, JPanel oneWayDetailsPanel,
                                JRadioButton oneWayAlwaysRadio, JRadioButton oneWayIfOlderRadio,
                                JCheckBox optionCheckBox, JPanel twoWayPanel, JRadioButton twoWaySelectNewerRadio,
                                JRadioButton twoWayLotusRadio, JRadioButton twoWayGoogleRadio, JLabel descriptionLabel, JCheckBox secondOptionCheckBox) {
        super(settings, parentForm, tree, root, nodes, mainCheck, oneWayRadio, twoWayRadio, oneWayPanel, oneWayLotusRadio, oneWayGoogleRadio,
                oneWayDetailsPanel, oneWayAlwaysRadio, oneWayIfOlderRadio, optionCheckBox, twoWayPanel, twoWaySelectNewerRadio,
                twoWayLotusRadio, twoWayGoogleRadio, descriptionLabel, secondOptionCheckBox);

    }

    @Override
    protected final void updateTreeNodes() {
        // Enables or disables the whole calendar tab to match the main check before the superclass
        // updates the tree nodes.
        if (mainCheck.isSelected()) {
            setEnabledRecursively(parentForm.calendarTab, true, mainCheck, parentForm.panelList);
        } else {
            setEnabledRecursively(parentForm.calendarTab, false, mainCheck, parentForm.panelList);
        }
        super.updateTreeNodes();
    }

    @Override
    protected final void initialize() {
        super.initialize();

        // Date limits are shown as text and saved back as text in saveSettings.
        parentForm.calendarSyncFromField.setText(setting.calendarSettings.dateLimitedFrom.asString());
        parentForm.calendarSyncToField.setText(setting.calendarSettings.dateLimitedTo.asString());

        PropCalLotusDbType.DbType calendarDb = setting.calendarSettings.lotusDbType.getValue();
        // Mail selects the default radio and Manual the manual one; any other value leaves both
        // unselected.
        parentForm.calendarDefaultDbRadio.setSelected(calendarDb == PropCalLotusDbType.DbType.Mail);
        parentForm.calendarManualRadio.setSelected(calendarDb == PropCalLotusDbType.DbType.Manual);
        // Listeners are attached after the initial setSelected calls, so loading does not fire
        // them; updatePanelVisibility is run once by hand below.
        parentForm.calendarDefaultDbRadio.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                updatePanelVisibility();
            }
        });
        parentForm.calendarManualRadio.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                updatePanelVisibility();
            }
        });

        // The server radio is the inverse of the local flag, and the local radio the inverse of
        // the server radio, so exactly one is selected.
        parentForm.calendarServerRadio.setSelected(!setting.calendarSettings.isLotusLocalDb.getValue());
        parentForm.calendarLocalRadio.setSelected(!parentForm.calendarServerRadio.isSelected());
        parentForm.calendarServerRadio.addChangeListener(new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e) {
                updatePanelVisibility();
            }
        });
        parentForm.calendarLocalRadio.addChangeListener(new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e) {
                updatePanelVisibility();
            }
        });
        // Needed because the listeners above were added after the radios were set.
        updatePanelVisibility();
        parentForm.calendarServerField.setText(setting.calendarSettings.lotusServer.getValue());
        parentForm.calendarDatabasePathField.setText(setting.calendarSettings.lotusDatabase.getValue());

        parentForm.storeCalendarNameCheck.setSelected(setting.calendarSettings.storeGcalInCategs.getValue());
        parentForm.excludeICalendarFeedCheck.setSelected(setting.calendarSettings.lotusExcludeSubscriptions.getValue());

        final CalendarOptionsPanel opt = this;


        // Both combos are emptied first so a repeated initialize does not add items twice.
        parentForm.defaultCalendarCombo.removeAllItems();
        parentForm.moveToCalendarCombo.removeAllItems();
        JList calendarList = parentForm.calendarList;

        calendarList.removeAll();
        LinkedHashMap<?, ?> folders;
        // With no stored calendars this returns here, and the two listeners at the end of the
        // method are never attached.
        if ((folders = opt.setting.calendarSettings.googleCalendarsAll.getEntries()) == null) return;
        for (Map.Entry<?, ?> folder : folders.entrySet()) {
            // Each folder value is itself a map entry whose key is the display item. Only folders
            // that are enabled and not read-only reach the combos, so a primary or secondary folder
            // that is read-only stays unselected.
            final boolean enabled = opt.setting.calendarSettings.googleCalendarsChecked.containsValue((String) folder.getKey());
            // One checkbox per folder, ticked when the folder key is among the checked calendars,
            // added to the list as a child component named by that key.
            JCheckBox chk;
            (chk = new JCheckBox()).setSelected(enabled);
            calendarList.add((String) folder.getKey(), chk);
            if (enabled && !opt.setting.calendarSettings.googleCalendarsReadOnly.containsValue((String) folder.getKey())) {
                parentForm.defaultCalendarCombo.addItem(((Map.Entry<?, ?>) folder.getValue()).getKey());
                parentForm.moveToCalendarCombo.addItem(((Map.Entry<?, ?>) folder.getValue()).getKey());
                // The match uses the folder key but the combo shows the key of the nested entry,
                // so a folder whose key equals the stored default shows its display item as
                // selected.
                if (((String) folder.getKey()).equals(opt.setting.calendarSettings.googleDefCalendar.getValue())) {
                    parentForm.defaultCalendarCombo.setSelectedItem(((Map.Entry<?, ?>) folder.getValue()).getKey());
                }
                if (((String) folder.getKey()).equals(opt.setting.calendarSettings.actionMoveToCalendar.getValue())) {
                    parentForm.moveToCalendarCombo.setSelectedItem(((Map.Entry<?, ?>) folder.getValue()).getKey());
                }
            }
        }

        parentForm.retrieveCalendarsButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // no action
            }
        });

        calendarList.addListSelectionListener(new ListSelectionListener() {
            @Override
            public void valueChanged(ListSelectionEvent e) {
                // no action
            }
        });
    }

    /**
     * The path panel is enabled only for a manual database; within it the server field is enabled
     * only when the server radio is also selected. With manual off, the whole panel is disabled.
     */
    private void updatePanelVisibility() {
        boolean checked = parentForm.calendarManualRadio.isSelected();
        setEnabledRecursively(parentForm.calendarPathPanel, checked, null, parentForm.panelList);
        if (checked) {
            parentForm.calendarServerField.setEnabled(parentForm.calendarServerRadio.isSelected());
        }
    }

    @Override
    public final boolean saveSettings(final Settings settings) {
        // The superclass writes the shared sync widgets first; the lines below add the
        // calendar-only values.
        super.saveSettings(settings);
        settings.calendarSettings.dateLimitedFrom.setValue(parentForm.calendarSyncFromField.getText());
        settings.calendarSettings.dateLimitedTo.setValue(parentForm.calendarSyncToField.getText());
        // Any state other than the default radio is stored as Manual.
        settings.calendarSettings.lotusDbType.setValue(parentForm.calendarDefaultDbRadio.isSelected() ? PropCalLotusDbType.DbType.Mail : PropCalLotusDbType.DbType.Manual);
        // Stored as the inverse of the server radio, matching how initialize reads it.
        settings.calendarSettings.isLotusLocalDb.setValue(!parentForm.calendarServerRadio.isSelected());
        settings.calendarSettings.lotusServer.setValue(parentForm.calendarServerField.getText());
        settings.calendarSettings.lotusDatabase.setValue(parentForm.calendarDatabasePathField.getText());
        settings.calendarSettings.storeGcalInCategs.setValue(parentForm.storeCalendarNameCheck.isSelected());
        settings.calendarSettings.lotusExcludeSubscriptions.setValue(parentForm.excludeICalendarFeedCheck.isSelected());
        // Always reports success; no value is checked here.
        return true;
    }

    @Override
    final boolean isSyncEnabled() {
        // Reads the settings loaded at construction, not a Settings passed in, unlike the save
        // hooks below.
        return this.setting.calendarSettings.syncEnabled.getValue();
    }

    @Override
    protected final void saveSyncEnabled(Settings set) {
        set.calendarSettings.syncEnabled.setValue(mainCheck.isSelected());
    }

    @Override
    protected final Settings.SyncMode loadSyncMode() {
        return this.setting.calendarSettings.getSyncMode();
    }

    @Override
    protected final void saveSyncMode(Settings set, Settings.SyncMode mode) {
        set.calendarSettings.setSyncMode(mode);
    }

    @Override
    protected final boolean loadOption() {
        // The first shared option check stands for one-way restore on this page.
        return this.setting.calendarSettings.oneWayRestore.getValue();
    }

    @Override
    protected final void saveOption(Settings settings, boolean val) {
        settings.calendarSettings.oneWayRestore.setValue(val);
    }

    @Override
    protected final boolean loadSecondOption() {
        // The second shared option check stands for syncing removed events on this page.
        return this.setting.calendarSettings.syncRemovedEvents.getValue();
    }

    @Override
    protected final void saveSecondOption(Settings settings, boolean val) {
        settings.calendarSettings.syncRemovedEvents.setValue(val);
    }

}
