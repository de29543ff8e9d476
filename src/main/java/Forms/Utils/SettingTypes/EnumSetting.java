package Forms.Utils.SettingTypes;

import Utils.SortedProperties;

/// Enum setting represents a setting with an enum value.
/// If the stored value is not a valid constant, the default value is used.
public class EnumSetting<T extends Enum<T>> extends SettingValue<T> {
	private Class<T> enumClass;
	private final StringSetting stringSetting;
	private T defaultValue;

	public EnumSetting(String prefix, SortedProperties store, String key, T defaultValue, String myTempDirectory, Class<T> enumClass) {
		super(prefix, store, key, myTempDirectory);
		this.enumClass = enumClass;
		this.defaultValue = defaultValue;
		// The default's name becomes the string default, so a missing key parses back to
		// defaultValue. A null default throws here.
		this.stringSetting = new StringSetting(prefix, store, key, defaultValue.toString(), myTempDirectory);
	}

	public final T getValue() {
		return parseValue(stringSetting.getValue());
	}

	@Override
	public final String asString() {
		return getValue().toString();
	}

	public final void setValue(T value) {
		stringSetting.setValue(value.toString());
	}

	/**
	 * Both unknown names and a null value fall back to the default.
	 */
	private T parseValue(String value) {
		try {
			return Enum.valueOf(enumClass, value);
		}
		catch(Exception ex) {
			return defaultValue;
		}
	}
}
