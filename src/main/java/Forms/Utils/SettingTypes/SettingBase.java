package Forms.Utils.SettingTypes;

import Utils.SortedProperties;

/// Represents setting that needs a prefix, key in store, to read from.
public abstract class SettingBase<T> {
	String prefix;
	SortedProperties store;
	String key;
	/**
	 * The default is held as a String whatever T is.
	 */
	String defaultValue;

	SettingBase(String prefix, SortedProperties store, String key, String defaultValue) {
		this.prefix = prefix;
		this.store = store;
		this.key = key;
		this.defaultValue = defaultValue;
	}
}
