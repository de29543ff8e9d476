/*
 * Keeps an integer as text and clamps it into minValue..maxValue on read, never on write.
 */
package Forms.Utils.SettingTypes;

import Utils.SortedProperties;

/// Integer setting; the stored value is clamped to the allowed range when read.
public final class IntegerSetting extends SettingValue<Integer> {
	private int minValue = 0;
	private int maxValue = Integer.MAX_VALUE;

	public IntegerSetting(String prefix, SortedProperties store, String key, int minValue, int maxValue, String myTempDirectory) {
		super(prefix, store, key, myTempDirectory);
		this.minValue = minValue;
		this.maxValue = maxValue;
	}

	@Override
	public final String asString() {
		// A missing key reads as "0" before clamping, so with range 1..10 it gives "1" and a
		// stored "25" gives "10"; non-numeric stored text makes parseInt throw.
		String stringValue = store.getProperty(prefix + key, "0");
		int value = Integer.parseInt(stringValue.trim());
		return String.valueOf(value < minValue ? minValue : value > maxValue ? maxValue : value);
	}

	public final int getValue() {
		return Integer.parseInt(asString());
	}

	public final void setValue(String value) {
		// Text that Integer.valueOf rejects, such as " 5", is stored as "0".
		Integer intResult = 0;

		try {
			intResult = Integer.valueOf(value);
		}
		catch(NumberFormatException ignored)
		{
			// NoOp
		}

		store.put(prefix + key, String.valueOf(intResult));
	}
}
