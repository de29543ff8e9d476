/*
 * Fills the inherited DateInfo fields from a Google contact: the birthday goes into date and each
 * dated event into extraDates as a key and start-time pair. ContactUpdater.handle(DateInfo) in
 * this document reads the same fields back, stripping the "LABEL:" prefix that is added here for
 * events without a rel.
 */
package Contacts;

import com.google.gdata.data.DateTime;
import com.google.gdata.data.contacts.ContactEntry;
import com.google.gdata.data.contacts.Event;

import java.util.AbstractMap;

import org.apache.log4j.Logger;

final class BirthdayEventsReader  extends DateInfo {
    static private Logger logger = Logger.getLogger("mainlogger");

    public BirthdayEventsReader(ContactEntry contact,GoogleContact googleContact) {
        super(googleContact);
        // Dates before this bound are treated as absent: an earlier birthday is dropped, and an
        // event is kept only if its start is strictly after it.
        DateTime lower = DateTime.parseDate("1701-01-01");
        
        try {
            if (contact.hasBirthday()) {
                date=DateTime.parseDateTimeChoice(contact.getBirthday().getWhen());
                if(date.compareTo(lower)<0){
                    date=null;
                }
            }
        } catch (Exception ex) {
            // A birthday that fails to parse is only logged, and the event loop below still runs.
            logger.warn(String.format(SyncMessages.CANT_PARSE_BIRTHDAY,contact.getBirthday(),ex.getMessage()), ex);
        }
        
        for (Event event : contact.getEvents()) {
            if (event.getWhen().getStartTime().compareTo(lower) > 0) {
                // A blank rel makes the key "LABEL:" plus the label, so an unlabelled custom event
                // with label "Graduation" becomes "LABEL:Graduation".
                extraDates.add(new AbstractMap.SimpleEntry(
                        ContactUtil.isBlank(event.getRel())?
                            ("LABEL:"+event.getLabel())
                            :event.getRel()
                        ,
                        event.getWhen().getStartTime()));
            }
        }
    }
    
}
