package Forms.Utils.SettingTypes;

import Utils.SortedProperties;

/**
 * What to do in IBM Notes when a Google calendar is removed, stored as the constant's name.
 */
public class PropGoogleActionWhenCalRemoved extends EnumSetting<PropGoogleActionWhenCalRemoved.ActionType> {
/**
 * Constant names are stored as text, so renaming a constant makes existing stored values fall back
 * to the default.
 */
public enum ActionType {
    /**
     * Values are stored by name, not ordinal, so the constants may be reordered freely.
     */
    KeepInLotus,
    MoveToOtherCalendar,
    Remove
}

	public PropGoogleActionWhenCalRemoved(String prefix, SortedProperties store, String key, PropGoogleActionWhenCalRemoved.ActionType defaultValue, String myTempDirectory) {
		super(prefix, store, key, defaultValue, myTempDirectory, PropGoogleActionWhenCalRemoved.ActionType.class);
	}
}
