package Utils;

/**
 * Number formatting for the contact date fields.
 */
public final class StringHelper {

    /**
     * Pads value with leading zeros to at least width digits, e.g. padNumber(3, 2) gives "03".
     */
    public static String padNumber(int value, int width) {
        // A value with more digits than width is not cut: padNumber(123, 2) gives "123".
        return String.format("%0" + width + "d", value);
    }
}
