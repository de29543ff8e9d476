package Utils;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.charset.Charset;

/**
 * Stream writing helpers for the MIME messages the program builds: text goes out as UTF-8 and
 * lines end with CRLF, as RFC 822 wants.
 */
public final class IoUtils {
    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static final String LINE_SEPARATOR = "\r\n";

    public static String lineSeparator() {
        return LINE_SEPARATOR;
    }

    public static byte[] lineSeparatorBytes() {
        // A new array each call, so a caller may change it.
        return LINE_SEPARATOR.getBytes(UTF8);
    }

    /**
     * Callers write from SAX handlers, which cannot throw IOException, so a failure is unchecked.
     */
    public static void writeString(OutputStream out, String value) {
        try {
            out.write(value.getBytes(UTF8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static void writeChars(OutputStream out, char[] chars, int start, int length) {
        // start and length as for new String(char[], int, int); a range outside chars throws.
        writeString(out, new String(chars, start, length));
    }

    public static String escapeHtml(String value) {
        if (value == null)
            return "";
        // "&" goes first; done later, it would turn the "&" of "&lt;" into "&amp;lt;".
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
