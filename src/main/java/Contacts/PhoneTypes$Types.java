package Contacts;

/**
 * Phone categories; phone field mappings are matched against these values.
 */
enum PhoneTypes$Types {
    Home, Work, Cell, HomeFax, WorkFax, Pager, Assistant, Other
}
