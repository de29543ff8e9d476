// Stand-in for the IBM Notes Java API (lotus.domino), written for this project: it serves
// the program's own calls on hand-written data (see DbFile for the data layout).

package lotus.domino;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Date;

/**
 * A point in time with the zone offset it was given in, or a date without time (setAnyTime).
 */
final class DateTimeImpl implements DateTime {
    private static final DateTimeFormatter DXL_FORMAT = DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss','SS");
    private static final DateTimeFormatter ISO_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssXXX");
    private static final DateTimeFormatter LOCAL_FORMAT = DateTimeFormatter.ofPattern("MM/dd/yyyy hh:mm:ss a", java.util.Locale.US);

    private OffsetDateTime time;
    private boolean dateOnly;

    DateTimeImpl(OffsetDateTime time, boolean dateOnly) {
        this.time = time;
        this.dateOnly = dateOnly;
    }

    /** A time in the given zone. */
    DateTimeImpl(Date date, java.util.TimeZone zone) {
        this(OffsetDateTime.ofInstant(date.toInstant(), zone.toZoneId()), false);
    }

    DateTimeImpl copy() {
        return new DateTimeImpl(time, dateOnly);
    }

    private static OffsetDateTime startOfDay(LocalDate date) {
        return date.atStartOfDay(ZoneId.systemDefault()).toOffsetDateTime();
    }

    /** Parses 2026-01-02, 2026-01-02T10:00:00 (local time) or 2026-01-02T10:00:00Z / +01:00. */
    static DateTimeImpl parseIso(String s) throws NotesException {
        try {
            if (s.length() <= 10)
                return new DateTimeImpl(startOfDay(LocalDate.parse(s)), true);
            try {
                return new DateTimeImpl(OffsetDateTime.parse(s), false);
            } catch (DateTimeParseException e) {
                return new DateTimeImpl(LocalDateTime.parse(s).atZone(ZoneId.systemDefault()).toOffsetDateTime(), false);
            }
        } catch (DateTimeParseException e) {
            throw new NotesException(NotesException.ERR_ERROR, "Invalid date/time: " + s, e);
        }
    }

    String toIso() {
        return dateOnly ? time.toLocalDate().toString() : time.format(ISO_FORMAT);
    }

    static String formatIso(Date date) {
        return OffsetDateTime.ofInstant(date.toInstant(), ZoneOffset.UTC).format(ISO_FORMAT);
    }

    /** DXL form: 20260102T100000,00+01 (or +0530, Z), or 20260102 for a date. */
    String toDxl() {
        if (dateOnly)
            return time.toLocalDate().toString().replace("-", "");
        int minutes = time.getOffset().getTotalSeconds() / 60;
        String zone = minutes == 0 ? "Z" : String.format("%s%02d", minutes < 0 ? "-" : "+", Math.abs(minutes) / 60)
                + (minutes % 60 == 0 ? "" : String.format("%02d", Math.abs(minutes) % 60));
        return time.format(DXL_FORMAT) + zone;
    }

    static DateTimeImpl parseDxl(String s) throws NotesException {
        try {
            if (s.length() == 8)
                return new DateTimeImpl(startOfDay(LocalDate.parse(s, DateTimeFormatter.BASIC_ISO_DATE)), true);
            int zone = Math.max(s.lastIndexOf('+'), Math.max(s.lastIndexOf('-'), s.lastIndexOf('Z')));
            LocalDateTime local = LocalDateTime.parse(zone > 0 ? s.substring(0, zone) : s, DXL_FORMAT);
            if (zone < 0)
                return new DateTimeImpl(local.atZone(ZoneId.systemDefault()).toOffsetDateTime(), false);
            String z = s.substring(zone);
            ZoneOffset offset = z.equals("Z") ? ZoneOffset.UTC
                    : ZoneOffset.ofHoursMinutes(Integer.parseInt(z.substring(0, 3)), z.length() > 3 ? Integer.parseInt(z.charAt(0) + z.substring(3)) : 0);
            return new DateTimeImpl(local.atOffset(offset), false);
        } catch (RuntimeException e) {
            throw new NotesException(NotesException.ERR_ERROR, "Invalid DXL date/time: " + s, e);
        }
    }

    public Date toJavaDate() {
        return Date.from(time.toInstant());
    }

    public int getTimeZone() {
        return -time.getOffset().getTotalSeconds() / 3600;
    }

    public void setAnyTime() {
        time = time.toLocalDate().atStartOfDay().atOffset(time.getOffset());
        dateOnly = true;
    }

    /** The local time in the Notes way, e.g. 01/02/2026 10:00:00 AM. */
    @Override
    public String toString() {
        // This stub always uses US month/day order with AM/PM, whereas Notes formats the value by
        // the client's date and time settings.
        return dateOnly ? time.format(DateTimeFormatter.ofPattern("MM/dd/yyyy")) : time.format(LOCAL_FORMAT);
    }

    public void recycle() {
        // Nothing to free: the stand-in holds no native handles.
    }
}
