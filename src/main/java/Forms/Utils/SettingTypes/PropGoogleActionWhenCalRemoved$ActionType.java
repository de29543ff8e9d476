package Forms.Utils.SettingTypes;

/**
 * Constant names are stored as text, so renaming a constant makes existing stored values fall back
 * to the default.
 */
public enum PropGoogleActionWhenCalRemoved$ActionType {
    KeepInLotus,
    MoveToOtherCalendar,
    Remove
}
