/*
 * Reads and writes a boolean under prefix plus key in a SortedProperties store as the text "true"
 * or "false", with a fixed default or one computed by a Callable when the key is absent.
 */
package Forms.Utils.SettingTypes;

import java.util.concurrent.Callable;

import Utils.SortedProperties;

/// Boolean setting, stored as "true" or "false".
/// If the value is missing, a fixed or computed default value is used.
public final class BooleanSetting extends SettingValue<Boolean> {
	private Boolean defaultValue;
	private Callable<Boolean> getDefaultValue;

	public BooleanSetting(String prefix, SortedProperties store, String key, Boolean defaultValue, String myTempDirectory) {
		super(prefix, store, key, myTempDirectory);
		this.defaultValue = defaultValue;
	}

	public BooleanSetting(String prefix, SortedProperties store, String key, Callable<Boolean> getDefaultValue, String myTempDirectory) {
		super(prefix, store, key, myTempDirectory);
		this.getDefaultValue = getDefaultValue;
	}

	public final Boolean getValue() {
		// The default is resolved on every read, even when a value is stored; any text other than
		// "true", ignoring case and surrounding blanks, reads as false, so "yes" gives false.
		String value = store.getProperty(prefix + key, resolveDefault() ? "true" : "false");
		return value.trim().equalsIgnoreCase("true");
	}

	@Override
	public final String asString() {
		return getValue() ? "true" : "false";
	}

	public final void setValue(Boolean value) {
		store.put(prefix + key, value ? "true" : "false");
	}

	private Boolean resolveDefault() {
		if(getDefaultValue != null) {
			try {
				return getDefaultValue.call();
			}
			catch(Exception ignored) {
				return false;
			}
		}
		else {
			return defaultValue;
		}
	}
}
