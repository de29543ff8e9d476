package Forms.Utils.SettingTypes;

import Utils.SortedProperties;

/**
 * The kind of the Lotus database holding the calendar, stored as the constant's name.
 */
public class PropCalLotusDbType extends EnumSetting<PropCalLotusDbType.DbType> {
	/// DbType represents a kind of the Lotus database.
	public enum DbType {
		Mail,
		Manual
	}

	public PropCalLotusDbType(String prefix, SortedProperties store, String key, DbType defaultValue, String myTempDirectory) {
		super(prefix, store, key, defaultValue, myTempDirectory, DbType.class);
	}
}
