package Contacts;

/**
 * Document sources; Google is used as a key into the per-source sync times.
 */
public enum DotNet$DocType
{
	NotSet,
	Lotus,
	Google
}
