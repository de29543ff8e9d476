package Contacts;

/**
 * Postal address categories used as entry keys.
 */
enum DotNet$AddressType
{
	Home,
	Work,
	Other
}
