package Forms.Utils.SettingTypes;

import java.util.AbstractMap;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import Utils.CommonUtils;
import Utils.SortedProperties;

/// Represents settings that are maps of String to Entry<String, Date>.
/// Entries are stored separated by "~|~", the fields of an entry by "~$~".
public final class MapSetting extends SettingValue<LinkedHashMap<String, Map.Entry<String, Date>>> {
	private StringSetting storage;

	public MapSetting(String prefix, SortedProperties store, String key, String myTempDirectory) {
		super(prefix, store, key, myTempDirectory);
		storage = new StringSetting(prefix, store, key, "", myTempDirectory);
	}

	public final LinkedHashMap<String, Map.Entry<String, Date>> getEntries() {
		String storedText = storage.getValue();

		// Parse the string
		LinkedHashMap<String, Map.Entry<String, Date>> entries = new LinkedHashMap<String, Map.Entry<String, Date>>();
		if(CommonUtils.isNullOrEmpty(storedText)) {
			return entries;
		}

		// Example: "a~$~b~$~2020-01-01~|~c~$~d~$~x" yields the keys a and c. A trailing separator
		// ends the loop because the index passes the length.
		int entryStart = 0;
		while (entryStart < storedText.length()) {
			int entryEnd = storedText.indexOf("~|~", entryStart);
			if (entryEnd < 0)
			{
				entryEnd = storedText.length();
			}
			String entryText = storedText.substring(entryStart, entryEnd);

			entryStart = entryEnd + "~|~".length();

			// Parse and populate the entry
			int i = entryText.indexOf("~$~");
			// A malformed entry stops parsing altogether, so later valid entries are dropped as
			// well.
			if ( i < 0)
			{
				break;
			}

			String key = entryText.substring(0, i);
			String data = entryText.substring( i + "~$~".length());

			i = data.indexOf("~$~");
			if ( i < 0)
			{
				break;
			}

			String value = data.substring( 0, i);

			// The last item
			String dateString = data.substring( i + "~$~".length());
			// The date is everything after the second field separator. A duplicate key replaces
			// the earlier value but keeps its original position.
			Date lastModified = CommonUtils.parseDateTime(dateString);

			entries.put(key, new AbstractMap.SimpleEntry<String, Date>(value, lastModified));
		}

		return entries;
	}

	@Override
	public final String asString() {
		return storage.getValue();
	}

	/**
	 * Stores the entries in the form getEntries reads; a null date is stored as an empty text.
	 */
	public final void setEntries(Map<String, Map.Entry<String, Date>> entries) {
		StringBuilder sb = new StringBuilder();
		for(Map.Entry<String, Map.Entry<String, Date>> entry : entries.entrySet()) {
			if(sb.length() > 0) {
				sb.append("~|~");
			}
			sb.append(entry.getKey()).append("~$~").append(entry.getValue().getKey()).append("~$~")
				.append(CommonUtils.formatDateTime(entry.getValue().getValue()));
		}
		storage.setValue(sb.toString());
	}
}
