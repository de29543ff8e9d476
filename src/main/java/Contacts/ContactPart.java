/*
 * Empty base type shared by Contact and its part classes.
 */
package Contacts;

public class ContactPart {
}
