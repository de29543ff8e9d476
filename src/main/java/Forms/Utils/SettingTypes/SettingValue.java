package Forms.Utils.SettingTypes;

import Utils.SortedProperties;

/// A setting whose value can be shown as a string.
public abstract class SettingValue<T> extends SettingBase<T> {
	/**
	 * Package-private, so only classes in this package can extend it.
	 */
	SettingValue(String prefix, SortedProperties store, String key, String myTempDirectory) {
		super(prefix, store, key, myTempDirectory);
	}

	public abstract String asString();
}
