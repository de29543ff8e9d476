package Contacts;

/**
 * Holder of the phone category enum.
 */
class PhoneTypes {
/**
 * Phone categories; phone field mappings are matched against these values.
 */
enum Types {
    /**
     * Ordinals follow this order, so inserting a constant shifts those after it.
     */
    Home, Work, Cell, HomeFax, WorkFax, Pager, Assistant, Other
}
}
