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


    public CalendarOptionsPanel(Settings settings, final SettingsDialog parentForm, JTree tree, DefaultMutableTreeNode currNode, ArrayList<DefaultMutableTreeNode> panelList,
                                JCheckBox mainCheck, JRadioButton oneWayRadio, JRadioButton twoWayRadio, JPanel oneWayPanel,
                                JRadioButton googleRadio, JRadioButton outlookRadio, JPanel oneWayInactivePanel,
                                JRadioButton twoWayReplaceIfNewRadio, JRadioButton twoWayReplaceIfOlderRadio,
                                JCheckBox twoWayDeleteCheck, JPanel twoWayPanel, JRadioButton twoWayOutlookRadio,
                                JRadioButton twoWayGoogleRadio, JRadioButton twoWayThirdRadio, JLabel important, JCheckBox importantChk) {
        super(settings, parentForm, tree, currNode, panelList, mainCheck, oneWayRadio, twoWayRadio, oneWayPanel, googleRadio, outlookRadio,
                oneWayInactivePanel, twoWayReplaceIfNewRadio, twoWayReplaceIfOlderRadio, twoWayDeleteCheck, twoWayPanel, twoWayOutlookRadio,
                twoWayGoogleRadio, twoWayThirdRadio, important, importantChk);

    }

    @Override
    protected final void updateTreeNodes() {
        if (mainCheck.isSelected()) {
            // The whole calendar tab is enabled or disabled before the base class updates the tree
            // nodes, so the base class works on the new enabled state.
            setEnabledRecursively(parentForm.calendarTabPanel, true, mainCheck, parentForm.panelList);
        } else {
            setEnabledRecursively(parentForm.calendarTabPanel, false, mainCheck, parentForm.panelList);
        }
        super.updateTreeNodes();
    }

    @Override
    protected final void initialize() {
        super.initialize();

        parentForm.calendarSyncFromField.setText(setting.backup.calendarSyncFrom.asString());
        parentForm.calendarSyncToField.setText(String.valueOf(setting.backup.calendarSyncTo.asString()));

        // Only Mail and Manual select a radio. Any other value leaves both radios unselected.
        PropCalLotusDbType.DbType calendarDb = (PropCalLotusDbType.DbType) setting.backup.calendarDbType.getValue();
        parentForm.calendarDefaultDbRadio.setSelected(calendarDb == PropCalLotusDbType.DbType.Mail);
        parentForm.calendarManualRadio.setSelected(calendarDb == PropCalLotusDbType.DbType.Manual);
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

        // The local radio is derived from the server radio, so exactly one of them is selected
        // after loading.
        parentForm.calendarServerRadio.setSelected(!setting.backup.calendarLocalDb.getValue());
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
        // This is called once by hand because setSelected above ran before the listeners were
        // added and fired no events.
        updatePanelVisibility();
        parentForm.calendarServerField.setText(setting.backup.calendarServer.getValue());
        parentForm.calendarDatabasePathField.setText(setting.backup.calendarDatabasePath.getValue());

        parentForm.ignoreSslCheckBox.setSelected(setting.backup.calendarIgnoreSsl.getValue());
        parentForm.deleteCheckBox.setSelected(setting.backup.calendarDelete.getValue());

        final CalendarOptionsPanel opt = this;


        // Both combos and the folder list are emptied first so that repeated initialize calls do
        // not duplicate entries.
        parentForm.calendarFolderCombo.removeAllItems();
        parentForm.intervalCombo.removeAllItems();
        JList checksPanel = parentForm.folderList;

        checksPanel.removeAll();
        LinkedHashMap<?, ?> folders;
        // With no stored folders the method returns here, so the browse and list listeners below
        // are never attached.
        if ((folders = opt.setting.backup.calendarFolders.getValue()) == null) return;
        for (Map.Entry<?, ?> folder : folders.entrySet()) {
            // Each folder value is itself a map entry whose key is the display item. Only folders
            // that are enabled and not hidden reach the combos, so a primary or secondary folder
            // that is hidden stays unselected.
            final boolean enabled = opt.setting.backup.calendarFolderEnabled.isFolderEnabled((String) folder.getKey());
            JCheckBox chk;
            (chk = new JCheckBox()).setSelected(enabled);
            checksPanel.add((String) folder.getKey(), chk);
            if (enabled && !opt.setting.backup.calendarFolderHidden.isFolderHidden((String) folder.getKey())) {
                parentForm.calendarFolderCombo.addItem(((Map.Entry<?, ?>) folder.getValue()).getKey());
                parentForm.intervalCombo.addItem(((Map.Entry<?, ?>) folder.getValue()).getKey());
                if (((String) folder.getKey()).equals(opt.setting.backup.calendarPrimaryFolder.getValue())) {
                    parentForm.calendarFolderCombo.setSelectedItem(((Map.Entry<?, ?>) folder.getValue()).getKey());
                }
                if (((String) folder.getKey()).equals(opt.setting.backup.calendarSecondaryFolder.getValue())) {
                    parentForm.intervalCombo.setSelectedItem(((Map.Entry<?, ?>) folder.getValue()).getKey());
                }
            }
        }

        parentForm.browseButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // no action
            }
        });

        checksPanel.addListSelectionListener(new ListSelectionListener() {
            @Override
            public void valueChanged(ListSelectionEvent e) {
                // no action
            }
        });
    }

    /**
     * The server field can be edited only when manual is chosen and the server option is on.
     * Otherwise the whole path panel is disabled.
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
        super.saveSettings(settings);
        setting.backup.calendarSyncFrom.parseValue(parentForm.calendarSyncFromField.getText());
        setting.backup.calendarSyncTo.parseValue(parentForm.calendarSyncToField.getText());
        // Any state other than the default radio is saved as Manual.
        setting.backup.calendarDbType.setValue(parentForm.calendarDefaultDbRadio.isSelected() ? PropCalLotusDbType.DbType.Mail : PropCalLotusDbType.DbType.Manual);
        setting.backup.calendarLocalDb.setValue(!parentForm.calendarServerRadio.isSelected());
        setting.backup.calendarServer.parseValue(parentForm.calendarServerField.getText());
        setting.backup.calendarDatabasePath.parseValue(parentForm.calendarDatabasePathField.getText());
        setting.backup.calendarIgnoreSsl.setValue(parentForm.ignoreSslCheckBox.isSelected());
        setting.backup.calendarDelete.setValue(parentForm.deleteCheckBox.isSelected());
        return true;
    }

    @Override
    final boolean isSyncEnabled() {
        return this.setting.backup.calendarEnabled.getValue();
    }

    @Override
    protected final void saveSyncEnabled(Settings set) {
        set.backup.calendarEnabled.setValue(mainCheck.isSelected());
    }

    @Override
    protected final Settings.SyncMode getSyncMode() {
        return this.setting.backup.getSyncMode();
    }

    @Override
    protected final void saveSyncMode(Settings set, Settings.SyncMode mode) {
        set.backup.setSyncMode(mode);
    }

    @Override
    protected final boolean loadOption() {
        return this.setting.backup.calendarOption.getValue();
    }

    @Override
    protected final void saveOption(Settings settings, boolean val) {
        settings.backup.calendarOption.setValue(val);
    }

    @Override
    protected final boolean loadSecondOption() {
        return this.setting.backup.calendarSecondOption.getValue();
    }

    @Override
    protected final void saveSecondOption(Settings settings, boolean val) {
        settings.backup.calendarSecondOption.setValue(val);
    }

}
