/*
 * Builds a contact's dates from a Lotus Notes document while the object is constructed. The first
 * Birthday value becomes the main date and the first Anniversary value becomes an "anniversary"
 * extra date. Each GoogleExtraDates entry of the form type~|~date is then added. Lotus date-times
 * are reduced to year-month-day text before parsing, so any time of day is dropped.
 */
package Contacts;

import Utils.StringHelper;

import java.util.AbstractMap;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Vector;

import lotus.domino.DateTime;
import lotus.domino.Document;
import lotus.domino.NotesException;

import org.apache.log4j.Logger;

final class DocumentDatesReader extends DateInfo {
    private static Logger logger = Logger.getLogger("mainlogger");

    private final Document document;

    public DocumentDatesReader(Document doc, LotusContact c) throws NotesException {
        super(c);

        this.document = doc;

        Vector birthdayValues = document.getItemValue("Birthday");
        // An empty item or a first value that is not a date-time leaves the birthday unset.
        if (birthdayValues.size() != 0 && birthdayValues.get(0) instanceof DateTime) {

            // only the first value of the field is read
            Date jd = ((DateTime) birthdayValues.get(0)).toJavaDate();
            Calendar gcDT = new GregorianCalendar();
            gcDT.setTime(jd);
            // The calendar uses the default time zone, and Calendar.MONTH counts from zero, so 1
            // is added: a March date gives 2 + 1 = 3.
            date = com.google.gdata.data.DateTime.parseDate(gcDT.get(Calendar.YEAR) + "-"
                    + StringHelper.padNumber(gcDT.get(Calendar.MONTH) + 1, 2) + "-"
                    + StringHelper.padNumber(gcDT.get(Calendar.DAY_OF_MONTH), 2));
        }


        Vector anniversaryValues = document.getItemValue("Anniversary");
        if (anniversaryValues.size() != 0 && anniversaryValues.get(0) instanceof DateTime) {

            // only the first value of the field is read
            Date jd = ((DateTime) anniversaryValues.get(0)).toJavaDate();
            Calendar gcDT = new GregorianCalendar();
            gcDT.setTime(jd);
            com.google.gdata.data.DateTime dt = com.google.gdata.data.DateTime.parseDate(gcDT.get(Calendar.YEAR)
                    + "-" + StringHelper.padNumber(gcDT.get(Calendar.MONTH) + 1, 2) + "-"
                    + StringHelper.padNumber(gcDT.get(Calendar.DAY_OF_MONTH), 2));

            extraDates.add(new AbstractMap.SimpleEntry("anniversary", dt));
        }

        // Runs last, so GoogleExtraDates entries follow the anniversary in extraDates.
        readExtraDates();
    }

    private void readExtraDates() throws NotesException {
        Vector vextraDates = document.getItemValue("GoogleExtraDates");
        if (vextraDates.size() <= 0)
            return;

        try {
            for (Object ed : vextraDates) {
                String edi = (String) ed;
                // entries are stored as type~|~date
                int sepIndex = edi.indexOf("~|~");
                // No separator (-1) or an empty type (index 0) skips the entry; the date is the
                // trimmed text after the three separator characters, e.g. "custom~|~ 2001-02-03"
                // gives type "custom" and date "2001-02-03", marked date-only.
                if (sepIndex > 0) {
                    String stype = edi.substring(0, sepIndex);
                    String sdate = edi.substring(sepIndex + 3).trim();
                    com.google.gdata.data.DateTime iEd = com.google.gdata.data.DateTime.parseDate(sdate);
                    iEd.setDateOnly(true);
                    extraDates.add(new AbstractMap.SimpleEntry(stype, iEd));
                }
            }
        } catch (RuntimeException e) {
            // a malformed entry stops reading the remaining extra dates
            logger.warn(String.format(SyncMessages.CANT_ADD_EXTRA_DATES, e.getMessage()));
        }
    }
}
