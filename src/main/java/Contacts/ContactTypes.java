package Contacts;

/**
 * Holder of the contact enums shared across the package.
 */
public class ContactTypes
{
/**
 * Postal address categories used as entry keys.
 */
enum AddressType
{
	Home,
	Work,
	Other
}

/**
 * Document sources; Google is used as a key into the per-source sync times.
 */
public enum DocType
{
	/**
	 * NotSet is declared first, so it has ordinal 0.
	 */
	NotSet,
	Lotus,
	Google
}
}
