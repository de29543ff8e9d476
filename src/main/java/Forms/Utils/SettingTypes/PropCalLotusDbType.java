package Forms.Utils.SettingTypes;

import Utils.SortedProperties;

/**
 * The base class is typed on the action enum, yet values are parsed against whichever class the
 * constructor passes in.
 */
public class PropCalLotusDbType extends EnumSetting<PropGoogleActionWhenCalRemoved$ActionType> {
	/// DbType represents a kind of the Lotus database.
	public enum DbType {
		Mail,
		Manual
	}

	// DbType values are passed through the base class typed as the action enum
	@SuppressWarnings("unchecked")
	public PropCalLotusDbType(String prefix, SortedProperties store, String key, DbType defaultValue, String myTempDirectory) {
		super(prefix, store, key,
			((Class<PropGoogleActionWhenCalRemoved$ActionType>) (Class) DbType.class).cast(defaultValue), null,
			(Class<PropGoogleActionWhenCalRemoved$ActionType>) (Class) DbType.class);
	}

	public PropCalLotusDbType(String prefix, SortedProperties store, String key, PropGoogleActionWhenCalRemoved$ActionType defaultValue, String myTempDirectory) {
		super(prefix, store, key, defaultValue, myTempDirectory, PropGoogleActionWhenCalRemoved$ActionType.class);
	}
}
