package Forms.Utils.SettingTypes;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import Utils.CommonUtils;
import Utils.SortedProperties;

/// Represent setting that is list of strings.
/// The list is stored as one string with the values separated by "~|~".
public final class StringListSetting extends SettingBase<String> {
	private StringSetting storage;
	private List<String> values;

	public StringListSetting(String prefix, SortedProperties store, String key, String myTempDirectory) {
		super(prefix, store, key, myTempDirectory);
		storage = new StringSetting(prefix, store, key, "", myTempDirectory);
	}

	/**
	 * Values are parsed once and cached, so later changes to the store are not seen.
	 */
	public final boolean containsValue(String value) {
		if(values == null) {
			String multiString = storage.getValue();
			values = null;

			// An empty stored string leaves values null, so it is parsed again on the next call
			// and always returns false.
			if(CommonUtils.isNullOrEmpty(multiString)) {
				String[] emptyValues = new String[0];
			} else {
				values = Arrays.asList(multiString.split(Pattern.quote("~|~")));
			}
		}

		if((values != null) && values.contains(value)) {
			return true;
		}

		return false;
	}

	/**
	 * A fresh copy of the stored values; null when nothing is stored.
	 */
	public final ArrayList<String> getValues() {
		if(store.getProperty(prefix + key) == null) {
			return null;
		}
		return CommonUtils.splitToList(storage.getValue(), "~|~");
	}

	/**
	 * A null list removes the stored value, so getValues gives null again.
	 */
	public final void setValues(List<String> newValues) {
		values = null;
		if(newValues == null) {
			store.remove(prefix + key);
		} else {
			storage.setValue(CommonUtils.join(newValues, "~|~"));
		}
	}
}
