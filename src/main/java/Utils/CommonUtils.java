package Utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;
import java.util.Vector;
import java.util.regex.Pattern;

import org.apache.commons.codec.binary.Base64;

/**
 * Small string, date and collection helpers shared by every part of the program.
 */
public final class CommonUtils {
    private static final String DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss.SSS";
    private static final Pattern EMAIL = Pattern.compile("^[^@\\s<>\"]+@[^@\\s<>\"]+\\.[^@\\s<>\"]+$");

    /**
     * Whitespace-only text counts as not empty here.
     */
    public static boolean isNullOrEmpty(String value) {
        return value == null || value.length() == 0;
    }

    /** The message of a throwable, or its class name when it has none. */
    public static String getErrorMessage(Throwable e) {
        return e == null ? "" : isNullOrEmpty(e.getMessage()) ? e.getClass().getName() : e.getMessage();
    }

    public static String join(Collection<?> items, String separator) {
        return items == null ? "" : join(items.toArray(), separator);
    }

    public static String join(Object[] items, String separator) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; items != null && i < items.length; i++) {
            if (i > 0)
                sb.append(separator);
            // A null element is written as "null"; a null array or collection gives "".
            sb.append(items[i]);
        }
        return sb.toString();
    }

    /**
     * Splits on the literal separator; an empty or null value gives an empty list.
     */
    public static ArrayList<String> splitToList(String value, String separator) {
        ArrayList<String> list = new ArrayList<String>();
        if (!isNullOrEmpty(value))
            list.addAll(Arrays.asList(value.split(Pattern.quote(separator), -1)));
        return list;
    }

    public static ArrayList<String> toStringList(Vector<?> values) {
        ArrayList<String> list = new ArrayList<String>();
        if (values != null) {
            for (Object value : values) {
                // Null elements are dropped, so positions in the result can differ from those in
                // the vector.
                if (value != null)
                    list.add(value.toString());
            }
        }
        return list;
    }

    public static boolean isFirstBlank(List<?> values) {
        // Only the first element is looked at; one made of spaces alone counts as blank.
        return values == null || values.isEmpty() || values.get(0) == null || values.get(0).toString().trim().length() == 0;
    }

    /**
     * With partial set, an item containing the value matches as well as an equal one.
     */
    public static boolean containsIgnoreCase(String value, List<String> items, boolean partial) {
        if (value == null || items == null)
            return false;
        for (String item : items) {
            if (item == null)
                continue;
            // Partial means the item contains the value, not the reverse; an empty value then
            // matches every non-null item.
            if (item.equalsIgnoreCase(value) || (partial && item.toLowerCase().contains(value.toLowerCase())))
                return true;
        }
        return false;
    }

    public static boolean isValidEmail(String value) {
        return value != null && EMAIL.matcher(value.trim()).matches();
    }

    /**
     * Folds a header value that holds addresses or message ids onto one line; null when blank.
     */
    public static String cleanAddressList(String value) {
        if (value == null || value.trim().length() == 0)
            return null;
        // "a,\r\n\tb" becomes "a, b": each run of CR, LF and tab turns into one space, then runs
        // of spaces shrink to one.
        return value.replaceAll("[\\r\\n\\t]+", " ").replaceAll(" {2,}", " ").trim();
    }

    public static String generateRandomId() {
        // 32 hex characters.
        return UUID.randomUUID().toString().replace("-", "");
    }

    public static String getStackTraceText(Thread thread) {
        StringBuilder sb = new StringBuilder();
        for (StackTraceElement element : thread.getStackTrace())
            sb.append("\tat ").append(element).append('\n');
        return sb.toString();
    }

    /**
     * Percent-encodes a value for a URI; spaces become %20.
     */
    public static String urlEncode(String value) {
        try {
            // URLEncoder writes a literal "+" as %2B, so this replace only touches the pluses that
            // stood for spaces.
            return URLEncoder.encode(value, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            // Every JVM has to support UTF-8, so this is not expected in practice.
            throw new IllegalStateException(e);
        }
    }

    public static String combinePath(String directory, String name) {
        if (name == null)
            return directory;
        // A trailing separator of either kind is kept as is, so none is doubled.
        if (directory.endsWith("/") || directory.endsWith("\\"))
            return directory + name;
        return directory + java.io.File.separator + name;
    }

    /**
     * Accepts surplus padding, as callers append "==" to keys that may lack it.
     */
    public static byte[] base64Decode(String value, boolean urlSafe) {
        return new Base64(urlSafe).decode(value);
    }

    private static SimpleDateFormat utcFormat() {
        return utcFormat(DATE_TIME_FORMAT);
    }

    /**
     * A new format per call, as SimpleDateFormat keeps parse state and is not thread-safe.
     */
    private static SimpleDateFormat utcFormat(String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    /**
     * Formats as UTC "yyyy-MM-dd HH:mm:ss.SSS", the form the index stores; sync times need the
     * milliseconds, or changes made within a run's last second look newer than the run.
     */
    public static String formatDateTime(Date date) {
        return date == null ? "" : utcFormat().format(date);
    }

    /** Reads what formatDateTime wrote, with or without milliseconds; null when blank or unreadable. */
    public static Date parseDateTime(String value) {
        if (isNullOrEmpty(value))
            return null;
        try {
            // 19 is the length of "yyyy-MM-dd HH:mm:ss"; anything longer is read with
            // milliseconds.
            return utcFormat(value.trim().length() > 19 ? DATE_TIME_FORMAT : "yyyy-MM-dd HH:mm:ss").parse(value.trim());
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * A timestamp read back from a UTC text column carries the UTC fields as local time; this gives
     * the instant they stand for.
     */
    public static Date toUtc(Timestamp timestamp) throws ParseException {
        if (timestamp == null)
            return null;
        // The local wall-clock fields are read again as UTC: at UTC+2, a timestamp showing 10:00
        // local becomes 10:00 UTC, which is 12:00 local. Digits below the millisecond are dropped.
        return utcFormat().parse(new SimpleDateFormat(DATE_TIME_FORMAT).format(timestamp));
    }

    public static String formatDateShort(Date date) {
        // Uses the local time zone, unlike formatDateTime.
        return date == null ? "" : new SimpleDateFormat("yyyy-MM-dd").format(date);
    }

    public static Date getTodayMidnight() {
        // Start of today in the local time zone.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }
}
