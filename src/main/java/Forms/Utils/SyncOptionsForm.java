/*
 * Binds a group of Swing controls to one synchronization area's settings: subclasses supply the
 * load and save methods, and this class turns the radio buttons into a Settings.SyncMode and back.
 * The constructor stores the controls and runs initialize, which wires change listeners, loads the
 * saved mode and options into the buttons, presets each radio group and refreshes visibility and
 * description. Each button change reruns updatePanelVisibility, which rebuilds the description
 * from getSyncMode. The include check box adds or removes the given tree nodes under root, and
 * saveSettings later writes the enabled flag, mode and both options back through the subclass.
 */
package Forms.Utils;

import Forms.SettingsDialog;
import Syncronization.Settings.Settings;

import java.awt.Component;
import java.util.ArrayList;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

import org.apache.log4j.Logger;

/**
 * Abstract class to help implement settings values in a dialog.
 *
 */
abstract class SyncOptionsForm {

	protected static Logger logger = Logger.getLogger("mainlogger");
	
	protected Settings setting;
	SettingsDialog parentForm;

	private JTree tree;
	private DefaultMutableTreeNode root;
	/**
	 * Child nodes shown under root only while mainCheck is selected.
	 */
	private ArrayList<DefaultMutableTreeNode> nodes;

	JCheckBox mainCheck;
	private JRadioButton oneWayRadio;
	private JRadioButton twoWayRadio;
	private JPanel oneWayPanel;
	private JRadioButton oneWayLotusRadio;
	private JRadioButton oneWayGoogleRadio;
	private JPanel oneWayDetailsPanel;
	private JRadioButton oneWayAlwaysRadio;
	private JRadioButton oneWayIfOlderRadio;
	private JCheckBox optionCheckBox;
	private JPanel twoWayPanel;
	private JRadioButton twoWaySelectNewerRadio;
	private JRadioButton twoWayLotusRadio;
	private JRadioButton twoWayGoogleRadio;
	private JLabel descriptionLabel;
	private JCheckBox secondOptionCheckBox;

	/**
	 * Last non-null mode found by getSyncMode; it starts null and is returned when the buttons
	 * yield no mode.
	 */
	private Settings.SyncMode currentMode;

	SyncOptionsForm(
		Settings settings,
        SettingsDialog parentForm,
		JTree tree,
		DefaultMutableTreeNode root,
		ArrayList<DefaultMutableTreeNode> nodes,
		JCheckBox includeCheckBox,
		JRadioButton oneWayRadio,
		JRadioButton twoWayRadio,
		JPanel oneWayPanel,
		JRadioButton oneWayLotusRadio,
		JRadioButton oneWayGoogleRadio,
		JPanel oneWayDetailsPanel,
		JRadioButton oneWayAlwaysRadio,
		JRadioButton oneWayIfOlderRadio,
		JCheckBox optionCheckBox,
		JPanel twoWayPanel,
		JRadioButton twoWaySelectNewerRadio,
		JRadioButton twoWayLotusRadio,
		JRadioButton twoWayGoogleRadio,
		JLabel descriptionLabel,
		JCheckBox secondOptionCheckBox
	) {
		this.setting = settings;
        this.parentForm = parentForm;
		this.tree = tree;
		this.root = root;
		this.nodes = nodes;
		this.mainCheck = includeCheckBox;
		this.oneWayRadio = oneWayRadio;
		this.twoWayRadio = twoWayRadio;
		this.oneWayPanel = oneWayPanel;
		this.oneWayLotusRadio = oneWayLotusRadio;
		this.oneWayGoogleRadio = oneWayGoogleRadio;
		this.oneWayDetailsPanel = oneWayDetailsPanel;
		this.oneWayAlwaysRadio = oneWayAlwaysRadio;
		this.oneWayIfOlderRadio = oneWayIfOlderRadio;
		this.optionCheckBox = optionCheckBox;
		this.twoWayPanel = twoWayPanel;
		this.twoWaySelectNewerRadio = twoWaySelectNewerRadio;
		this.twoWayLotusRadio = twoWayLotusRadio;
		this.twoWayGoogleRadio = twoWayGoogleRadio;
		this.descriptionLabel = descriptionLabel;
        this.secondOptionCheckBox = secondOptionCheckBox;

		// initialize runs inside this constructor, so the subclass's isSyncEnabled and load
		// methods are called before any subclass constructor body has run and cannot rely on
		// fields it sets.
		this.initialize();
	}
	
	/**
	 * Initialize the form
	 */
	protected void initialize() {

		// Set before the listener is attached, so no event fires here and updateTreeNodes is
		// called explicitly below.
		this.mainCheck.setSelected(this.isSyncEnabled());

		this.mainCheck.addChangeListener(new ChangeListener() {
			public final void stateChanged(ChangeEvent event) {
				updateTreeNodes();
			}
		});

		this.updateTreeNodes();

		// Listeners are attached before the stored values are loaded, so each setSelected below
		// can already rerun updatePanelVisibility and getSyncMode.
		this.twoWayRadio.addChangeListener(new ChangeListener() {
			public final void stateChanged(ChangeEvent event) {
				updatePanelVisibility();
			}
		});

		this.oneWayRadio.addChangeListener(new ChangeListener() {
			public final void stateChanged(ChangeEvent event) {
				updatePanelVisibility();
			}
		});

		this.oneWayLotusRadio.addChangeListener(new ChangeListener() {
			public final void stateChanged(ChangeEvent event) {
				updatePanelVisibility();
			}
		});

		this.oneWayGoogleRadio.addChangeListener(new ChangeListener() {
			public final void stateChanged(ChangeEvent event) {
				updatePanelVisibility();
			}
		});

		ChangeListener ifOlderListener = new ChangeListener() {
			public final void stateChanged(ChangeEvent event) {
				updatePanelVisibility();
			}
		};
		this.oneWayAlwaysRadio.addChangeListener(ifOlderListener);
		this.oneWayIfOlderRadio.addChangeListener(ifOlderListener);

		ChangeListener selectNewerListener = new ChangeListener() {
			public final void stateChanged(ChangeEvent event) {
				updatePanelVisibility();
			}
		};
		this.twoWaySelectNewerRadio.addChangeListener(selectNewerListener);
		this.twoWayGoogleRadio.addChangeListener(selectNewerListener);
		this.twoWayLotusRadio.addChangeListener(selectNewerListener);

		// Loaded once; the buttons below are derived from it, e.g. OneWayLotusToGoogleIfOlder
		// selects oneWayRadio, oneWayLotusRadio and oneWayIfOlderRadio.
		Settings.SyncMode mode = this.loadSyncMode();

		// Load existing values
		this.twoWayRadio.setSelected(
			mode == Settings.SyncMode.TwoWayGoogleToLotus ||
			mode == Settings.SyncMode.TwoWayLotusToGoogle ||
			mode == Settings.SyncMode.TwoWaySelectNewer
		);
		this.oneWayRadio.setSelected(!this.twoWayRadio.isSelected());
		this.optionCheckBox.setSelected(this.loadOption());
		this.oneWayGoogleRadio.setSelected(
			mode == Settings.SyncMode.OneWayGoogleToLotus ||
			mode == Settings.SyncMode.OneWayGoogleToLotusIfOlder
		);
		this.oneWayLotusRadio.setSelected(
			mode == Settings.SyncMode.OneWayLotusToGoogle ||
			mode == Settings.SyncMode.OneWayLotusToGoogleIfOlder
		);
		this.oneWayIfOlderRadio.setSelected(
			mode == Settings.SyncMode.OneWayGoogleToLotusIfOlder ||
			mode == Settings.SyncMode.OneWayLotusToGoogleIfOlder
		);
		this.oneWayAlwaysRadio.setSelected(!this.oneWayIfOlderRadio.isSelected());
		this.twoWaySelectNewerRadio.setSelected(mode == Settings.SyncMode.TwoWaySelectNewer);
		this.twoWayLotusRadio.setSelected(mode == Settings.SyncMode.TwoWayLotusToGoogle);
		this.twoWayGoogleRadio.setSelected(mode == Settings.SyncMode.TwoWayGoogleToLotus);
		this.secondOptionCheckBox.setSelected(this.loadSecondOption());

		// Verify that one option is always selected
		if(!this.oneWayGoogleRadio.isSelected() && !this.oneWayGoogleRadio.isSelected()) {
			this.oneWayLotusRadio.setSelected(true);
		}
		if(!this.oneWayAlwaysRadio.isSelected() && !this.oneWayIfOlderRadio.isSelected()) {
			this.oneWayIfOlderRadio.setSelected(true);
		}
		// For a one-way mode none of the two-way buttons is set above, so select newer becomes the
		// preselected two-way choice.
		if(!this.twoWaySelectNewerRadio.isSelected() && !this.twoWayLotusRadio.isSelected() && !this.twoWayGoogleRadio.isSelected()) {
			this.twoWaySelectNewerRadio.setSelected(true);
		}

		// Called directly as well, because a button fires its listeners only when setSelected
		// actually changes its state.
		this.updateDescription();
		this.updatePanelVisibility();
	}

	/**
	 * Enables or disables the leaf controls inside a JPanel or a JScrollPane's viewport, recursing
	 * into nested panels and scroll panes; any other component passed in is ignored.
	 */
	public static void setEnabledRecursively(Component component, boolean enabled, JComponent exclude, ArrayList<JPanel> panels) {
		if(!(component instanceof JPanel) && !(component instanceof JScrollPane)) {
			return;
		}

		Component[] components = null;

		if(component instanceof JScrollPane) {
			components = ((JScrollPane)component).getViewport().getComponents();
		}

		if(component instanceof JPanel) {
			components = ((JPanel)component).getComponents();
		}

		for(Component child : components) {
			// Panels themselves keep their state; only non-panel children that differ from the
			// target state are switched, and exclude is never touched.
			if(exclude != child && child.isEnabled() != enabled && !(child instanceof JPanel)) {
				child.setEnabled(enabled);
			}
			// Containers listed in panels are not descended into, so their contents keep their
			// state; indexOf uses equals to decide membership.
			if((child instanceof JPanel || child instanceof JScrollPane) && panels.indexOf(child) == -1) {
				setEnabledRecursively(child, enabled, exclude, panels);
			}
		}
	}

	/**
	 * DefaultMutableTreeNode.add first removes a node from its current parent, so re-adding moves
	 * it to the end of root rather than duplicating it; removeFromParent does nothing for a node
	 * without a parent.
	 */
	protected void updateTreeNodes() {
		if(this.mainCheck.isSelected()) {
			for(DefaultMutableTreeNode node : this.nodes) {
				this.root.add(node);
			}
		} else {
			for(DefaultMutableTreeNode node : this.nodes) {
				node.removeFromParent();
			}
		}
		refreshTree(tree);
	}

	public static void refreshTree(JTree tree) {
		// The selection is remembered by row index, so after nodes are added or removed the same
		// row may hold a different node.
		int rowForReload = tree.getLeadSelectionRow();

		((DefaultTreeModel)tree.getModel()).reload();

		// reload collapses the tree; getRowCount is reread on each pass, so rows revealed by
		// expanding are expanded too, opening every level.
		for (int i = 0;i < tree.getRowCount();i++) {
			tree.expandRow(i);
		}
		tree.setSelectionRow(rowForReload);
	}

	/**
	 * Update panel visibility
	 */
	private void updatePanelVisibility() {

		// Two-way shows only its own panel; one-way shows its direction panel, details panel and
		// option check box.
		this.twoWayPanel.setVisible(this.twoWayRadio.isSelected());
		this.oneWayDetailsPanel.setVisible(!this.twoWayRadio.isSelected());
		this.oneWayPanel.setVisible(!this.twoWayRadio.isSelected());
		this.optionCheckBox.setVisible(!this.twoWayRadio.isSelected());

		this.updateDescription();

	}

	/**
	 * Update the option description
	 */
	private void updateDescription() {
		
		String str = "";
		// getSyncMode also updates currentMode, so refreshing the description records the latest
		// choice; a null mode leaves the label empty.
		Settings.SyncMode mode = this.getSyncMode();
		if(mode != null) {
			switch(mode) {
				case TwoWaySelectNewer:
					str = "Two-way synchronization, update to newer data on conflict";
					break;
				case TwoWayLotusToGoogle:
					str = "Two-way synchronization, update to Notes data on conflict";
					break;
				case TwoWayGoogleToLotus:
					str = "Two-way synchronization, update to Google data on conflict";
					break;
				case OneWayGoogleToLotus:
					str = "One-way synchronization, always update with Google data";
					break;
				case OneWayGoogleToLotusIfOlder:
					str = "One-way synchronization, update with Google data if it's newer";
					break;
				case OneWayLotusToGoogle:
					str = "One-way synchronization, always update with Notes data";
					break;
				case OneWayLotusToGoogleIfOlder:
					str = "One-way synchronization, update with Notes data if it's newer";
					break;
				default:
					str = "No description";
			}
		}
		this.descriptionLabel.setText(str);

	}

	/**
	 * Get the current SyncMode
	 * @return the selected mode, or the last known one if nothing is selected
	 */
	private Settings.SyncMode getSyncMode() {
		// For one-way, an unselected Lotus button means Google and an unselected always button
		// means if older: one-way plus Google plus if-older gives OneWayGoogleToLotusIfOlder.
		Settings.SyncMode mode = null;
		if(this.oneWayRadio.isSelected()) {
			if(this.oneWayLotusRadio.isSelected()) {
				if(this.oneWayAlwaysRadio.isSelected()) {
					mode = Settings.SyncMode.OneWayLotusToGoogle;
				} else {
					mode = Settings.SyncMode.OneWayLotusToGoogleIfOlder;
				}
			} else {
				if(this.oneWayAlwaysRadio.isSelected()) {
					mode = Settings.SyncMode.OneWayGoogleToLotus;
				} else {
					mode = Settings.SyncMode.OneWayGoogleToLotusIfOlder;
				}
			}
		} else {
			// If several two-way buttons are selected, the later check wins: Google over Lotus
			// over select newer.
			if(this.twoWaySelectNewerRadio.isSelected()) {
				mode = Settings.SyncMode.TwoWaySelectNewer;
			}
			if(this.twoWayLotusRadio.isSelected()) {
				mode = Settings.SyncMode.TwoWayLotusToGoogle;
			}
			if(this.twoWayGoogleRadio.isSelected()) {
				mode = Settings.SyncMode.TwoWayGoogleToLotus;
			}
		}
		// With no two-way button selected the previous mode is kept, and it stays null until some
		// mode has been resolved.
		if(mode == null) mode = this.currentMode;
		this.currentMode = mode;
		return this.currentMode;
	}
	
	/**
	 * Save the settings to the settings object
	 * @param settings		The settings object
	 * @return				True if successful
	 */
	boolean saveSettings(Settings settings) {

		boolean sync = this.mainCheck.isSelected();

		// Saved in this order: enabled flag, mode, first option, second option, each handed to the
		// subclass with the given settings object; the mode comes from the current buttons, not
		// from what was loaded.
		this.saveSyncEnabled(settings);

		Settings.SyncMode mode = this.getSyncMode();
		this.saveSyncMode(settings, mode);

		this.saveOption(settings, this.optionCheckBox.isSelected());

		this.saveSecondOption(settings, this.secondOptionCheckBox.isSelected());

		return true;

	}

	// Abstract methods: must be overridden to save specific types of data
	abstract boolean isSyncEnabled();
	/**
	 * Each load method fills a control in initialize, and its save counterpart writes that
	 * control's state in saveSettings.
	 */
	protected abstract void saveSyncEnabled(Settings settings);
	protected abstract Settings.SyncMode loadSyncMode();
	protected abstract void saveSyncMode(Settings settings, Settings.SyncMode syncMode);
	protected abstract boolean loadOption();
	protected abstract void saveOption(Settings settings, boolean bSelected);
	protected abstract boolean loadSecondOption();
	protected abstract void saveSecondOption(Settings settings, boolean bSelected);

}
