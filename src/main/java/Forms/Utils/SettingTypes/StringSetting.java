/*
 * Holds a text value under prefix plus key, trimmed on read, with a fixed or Callable-computed
 * default when the key is absent.
 */
package Forms.Utils.SettingTypes;

import java.util.concurrent.Callable;

import Utils.SortedProperties;

/// String setting. If the value is missing, a fixed or computed default value is used.
public final class StringSetting extends SettingValue<String> {
	private String defaultValue;
	private Callable<String> getDefaultValue;

	public StringSetting(String prefix, SortedProperties store, String key, String defaultValue, String myTempDirectory) {
		super(prefix, store, key, myTempDirectory);
		this.defaultValue = defaultValue;
	}

	public StringSetting(String prefix, SortedProperties store, String key, Callable<String> getDefaultValue, String myTempDirectory) {
		super(prefix, store, key, myTempDirectory);
		this.getDefaultValue = getDefaultValue;
	}

	public final String getValue() {
		// The default is computed on every call, even when a value is stored; when the key is
		// missing the default must be non-null, because the result is trimmed.
		String value = store.getProperty(prefix + key, resolveDefault());
		return value.trim();
	}

	private String resolveDefault() {
		if(getDefaultValue != null) {
			try {
				return getDefaultValue.call();
			}
			catch(Exception ignored) {
				return "";
			}
		}
		else {
			return defaultValue;
		}
	}

	@Override
	public final String asString() {
		return getValue();
	}

	public final void setValue(String value) {
		// Stored as given; blanks are dropped only when read.
		store.put(prefix + key, value);
	}
}
