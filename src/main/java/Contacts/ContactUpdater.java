/*
 * Writes sync data into a Google ContactEntry, one handle method per kind of info (names, emails,
 * addresses, phones, dates, relations, and organisation/notes/websites/custom fields). Most
 * handlers clear the matching list on the entry and rebuild it from the info object, so the entry
 * ends up mirroring the input rather than merging with it. Emails and phones are reordered so the
 * primary value comes first and only its first occurrence is flagged primary. The last handler
 * also applies group membership through the optional GroupSyncEngine and wraps notes with a marker
 * that depends on the Settings passed in.
 */
package Contacts;

import Syncronization.Settings.Settings;

import com.google.gdata.data.DateTime;
import com.google.gdata.data.PlainTextConstruct;
import com.google.gdata.data.contacts.Birthday;
import com.google.gdata.data.contacts.ContactEntry;
import com.google.gdata.data.contacts.Event;
import com.google.gdata.data.contacts.Relation;
import com.google.gdata.data.contacts.ShortName;
import com.google.gdata.data.contacts.UserDefinedField;
import com.google.gdata.data.contacts.Website;
import com.google.gdata.data.extensions.AdditionalName;
import com.google.gdata.data.extensions.City;
import com.google.gdata.data.extensions.Country;
import com.google.gdata.data.extensions.Email;
import com.google.gdata.data.extensions.FamilyName;
import com.google.gdata.data.extensions.FormattedAddress;
import com.google.gdata.data.extensions.FullName;
import com.google.gdata.data.extensions.GivenName;
import com.google.gdata.data.extensions.Name;
import com.google.gdata.data.extensions.NamePrefix;
import com.google.gdata.data.extensions.NameSuffix;
import com.google.gdata.data.extensions.OrgDepartment;
import com.google.gdata.data.extensions.OrgName;
import com.google.gdata.data.extensions.OrgTitle;
import com.google.gdata.data.extensions.Organization;
import com.google.gdata.data.extensions.PhoneNumber;
import com.google.gdata.data.extensions.PostCode;
import com.google.gdata.data.extensions.Region;
import com.google.gdata.data.extensions.Street;
import com.google.gdata.data.extensions.StructuredPostalAddress;
import com.google.gdata.data.extensions.When;
import com.google.gdata.data.extensions.Where;
import com.google.gdata.util.ServiceException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;

import org.apache.log4j.Logger;

final class ContactUpdater extends ContactSyncFlags {

    /**
     * The entry that every handle method changes in place; nothing here saves it.
     */
    private ContactEntry contact;
    private ContactBatcher syncState;
    private GroupSyncEngine groupSyncEngine;
    private Settings  settings;
    
    static private Logger logger=Logger.getLogger("mainlogger");

    

    public ContactUpdater(ContactEntry contact,boolean forceAll
            ,ContactBatcher syncState, String accountName, GroupSyncEngine groupSyncEngine
            ,Settings  settings) {
        super();
        this.contact = contact;
        // The forceAll flag is kept in the inherited isUpdate field.
        this.isUpdate = forceAll;
        this.syncState = syncState;
        this.groupSyncEngine = groupSyncEngine;
        this.settings=settings;
    }
    

    /**
     * Has nothing to reset: the only state is the fields set in the constructor.
     */
    @Override
    public final void reset() {
       
    }

    @Override
    public final void handle(ContactInfo nameInfo) {

        // A new Name replaces the old one, so any name part left empty in nameInfo disappears from
        // the contact instead of keeping its previous value.
        Name name = new Name();
        contact.setName(name);

        // Each part is tested with isEmpty(), so a null part throws NullPointerException instead
        // of being skipped.
        if (!nameInfo.namePrefix.isEmpty()) {
            name.setNamePrefix(new NamePrefix(nameInfo.namePrefix));
            
        }
        if (!nameInfo.nameSuffix.isEmpty()) {
            name.setNameSuffix(new NameSuffix(nameInfo.nameSuffix));
            
        }
        if (!nameInfo.fullName.isEmpty()) {
            name.setFullName(new FullName());
            contact.getName().getFullName().setValue(nameInfo.fullName);
            
        }
        if (!nameInfo.givenName.isEmpty()) {
            name.setGivenName(new GivenName());
            contact.getName().getGivenName().setValue(nameInfo.givenName);
            
        }
        if (!nameInfo.additionalName.isEmpty()) {
            name.setAdditionalName(new AdditionalName());
            contact.getName().getAdditionalName().setValue(nameInfo.additionalName);
            
        }
        if (!nameInfo.familyName.isEmpty()) {
            name.setFamilyName(new FamilyName());
            contact.getName().getFamilyName().setValue(nameInfo.familyName);
            
        }
        // The short name sits outside Name, so an empty shortName leaves whatever short name the
        // contact already had.
        if (!nameInfo.shortName.isEmpty()) {
            contact.setShortName(new ShortName(nameInfo.shortName));
            
        }
    }


    
    
    
    
    
    @Override
    public final void handle(EmailInfo emailInfo) {
        contact.getEmailAddresses().clear();
        boolean foundPrimary=false;
        int i;
        // A null primaryAddress becomes "", so no entry is marked primary unless an address is itself
        // empty.
        String primaryEmailAddress=(emailInfo.primaryAddress!= null)?emailInfo.primaryAddress:"";
        // Primary address entries first, then all the others.
        ArrayList<Map.Entry<EmailTypes.Types, String>> entries=new ArrayList<Map.Entry<EmailTypes.Types, String>>();
        // Pass 0 takes entries equal to the primary address, pass 1 the rest, each in input order;
        // with [(Work,"a"),(Home,"b")] and primary "b" the result is [(Home,"b"),(Work,"a")].
        for (i=0;i<2;i++){
            for(Map.Entry<EmailTypes.Types, String> e:emailInfo.primaryEmails){
                if((e.getValue().compareTo(primaryEmailAddress)==0)==(i==0)){
                    entries.add(e);
                    
                }
            }
        }
        
        
        
        for(Map.Entry<EmailTypes.Types, String> entry:entries ){
            Email email = new Email();
            email.setAddress(entry.getValue());
            email.setRel(EmailTypes.toRel(entry.getKey()));
            // Only the first entry matching the primary address is flagged, so a duplicate of the
            // primary address is added again without the flag.
            if(!foundPrimary && primaryEmailAddress.compareTo(entry.getValue())==0){
                foundPrimary=true;
                email.setPrimary(true);
                
            }
           
            contact.addEmailAddress(email);
        }
    }

    @Override
    public final void handle(AddressInfo addressInfo) {
        // Both address lists are cleared but only structured addresses are added back, so plain
        // postal addresses are always removed.
        contact.getPostalAddresses().clear();
        contact.getStructuredPostalAddresses().clear();

        


        for (Map.Entry<ContactTypes.AddressType,ContactUtil> aentry:addressInfo.entries) {
            StructuredPostalAddress structuredAddress = new StructuredPostalAddress();
            // Work and Home map to their own rel; every other address type is stored as "other".
            switch(aentry.getKey()){
                case Work:
                    structuredAddress.setRel("http://schemas.google.com/g/2005#work");
                    break;
                case Home:
                    structuredAddress.setRel("http://schemas.google.com/g/2005#home");
                    break;
                default:
                    structuredAddress.setRel("http://schemas.google.com/g/2005#other");
                    break;
            }

            // The Country object is built every time but attached only when the country text is
            // not blank.
            Country country = new Country();
            country.setValue(aentry.getValue().country);

            if (!ContactUtil.isBlank(aentry.getValue().country)) {
                structuredAddress.setCountry(country);
            }

            if (!ContactUtil.isBlank(aentry.getValue().postcode)) {
                structuredAddress.setPostcode(new PostCode(aentry.getValue().postcode));
            }

            if (!ContactUtil.isBlank(aentry.getValue().region)) {
                structuredAddress.setRegion(new Region(aentry.getValue().region));
            }

            if (!ContactUtil.isBlank(aentry.getValue().city)) {
                structuredAddress.setCity(new City(aentry.getValue().city));
            }
            if (!ContactUtil.isBlank(aentry.getValue().street)) {
                structuredAddress.setStreet(new Street(aentry.getValue().street));
            }

            // Unlike the parts above, the formatted address is set even when it is blank.
            structuredAddress.setFormattedAddress(
                    new FormattedAddress(aentry.getValue().formattedAddress));

            contact.addStructuredPostalAddress(structuredAddress);
        }
    }

    @Override
    public final void handle(PhoneInfo phoneInfo) {
        contact.getPhoneNumbers().clear();
        boolean foundPrimary=false;
        // A null primaryNumber becomes "", as for emails.
        String primaryNumber=(phoneInfo.primaryNumber!= null)?phoneInfo.primaryNumber:"";
        // Primary number entries first, then all the others.
        ArrayList<Map.Entry<PhoneTypes.Types, String>> entries=new ArrayList<Map.Entry<PhoneTypes.Types, String>>();
        for (int i=0;i<2;i++){
            for(Map.Entry<PhoneTypes.Types, String> e:phoneInfo.numbers){
                // Same two-pass ordering as for emails.
                if((e.getValue().compareTo(primaryNumber)==0)==(i==0)){
                    entries.add(e);
                    
                }
            }
        }
        // Each number's rel comes from ContactUtil.phoneTypeToUri for its type.
        for(Map.Entry<PhoneTypes.Types, String> entry:entries) {
            PhoneNumber phone = new PhoneNumber();
            phone.setRel(ContactUtil.phoneTypeToUri(entry.getKey()));
            phone.setPhoneNumber(entry.getValue());
            // As with emails, only the first entry equal to the primary number is flagged primary.
            if(!foundPrimary && (entry.getValue().compareTo(primaryNumber)==0)){
                foundPrimary=true;
                phone.setPrimary(true);
                
            }
            contact.addPhoneNumber(phone);
        }
    }

    @Override
    public final void handle(DateInfo dateInfo) {
        // A null date leaves any birthday the contact already has; only events are cleared and
        // rebuilt.
        if (dateInfo.date != null) {
            contact.setBirthday(new Birthday(dateInfo.date.toString()));
        }
        contact.getEvents().clear();
        for (Map.Entry<String, DateTime> row : dateInfo.extraDates) {
            Event event = new Event();
            // Keys follow BirthdayEventsReader: "LABEL:Graduation" becomes label "Graduation" (the
            // six-character prefix removed), and any other key is used as the rel.
            if(row.getKey().startsWith("LABEL:")){
                event.setLabel(row.getKey().substring(6));
            }else{

                event.setRel(row.getKey());
                
            }
            When when = new When();
            when.setStartTime(row.getValue());
            event.setWhen(when);
            contact.getEvents().add(event);
        }
    }

    @Override
    public final void handle(RelationInfo details) {
        // Relations are rebuilt from scratch; blank managers, assistants, children and spouse are
        // skipped, and at most one spouse is written.
        contact.getRelations().clear();
        for (String manager : details.managers) {
            if (!ContactUtil.isBlank(manager)) {
                Relation relation = new Relation();
                relation.setRel(Relation.Rel.MANAGER);
                relation.setValue(manager);
                contact.getRelations().add(relation);
            }
        }
        for (String assistant : details.assistants) {
            if (!ContactUtil.isBlank(assistant)) {
                Relation relation = new Relation();
                relation.setRel(Relation.Rel.ASSISTANT);
                relation.setValue(assistant);
                contact.getRelations().add(relation);
            }
        }
        if (!ContactUtil.isBlank(details.spouse)) {
            Relation relation = new Relation();
            relation.setRel(Relation.Rel.SPOUSE);
            relation.setValue(details.spouse);
            contact.getRelations().add(relation);
        }
        for (String child : details.children) {
            if (!ContactUtil.isBlank(child)) {

                Relation relation = new Relation();
                relation.setRel(Relation.Rel.CHILD);
                relation.setValue(child);
                contact.getRelations().add(relation);
            }
        }

        // Custom entries are "<rel or LABEL:label>~|~<value>".
        for (String custom : details.extraPersons) {
            String label = null;
            Relation.Rel type = null;
            int location;
            String value;
            // The separator must exist and not start the string (index above 0); entries without
            // it are silently skipped. For "LABEL:Friend~|~Ann" the index is 12, giving label
            // "Friend" and value "Ann".
            if ((location = custom.indexOf("~|~")) > 0) {
                if(custom.startsWith("LABEL:")){
                    label=custom.substring(6, location);
                }else{
                    // Without the prefix the text must be an exact Relation.Rel constant name,
                    // since no case change is applied; an unknown name makes valueOf throw
                    // IllegalArgumentException.
                    type=Relation.Rel.valueOf(custom.substring(0,location));
                }
                value = custom.substring(location + 3).trim();

                Relation relation = new Relation(label, type, value);
                contact.getRelations().add(relation);
            }
        }
    }

    @Override
    public final void handle(NameInfo details) {
        // Groups are applied only when an engine was supplied; its checked exceptions are rethrown
        // unchecked, so this handle call stops before any organisation fields are written.
        if (groupSyncEngine != null) {
            try {
                groupSyncEngine.applyGroupChanges(contact, details.groups);
            } catch (IOException e) {
                throw(new RuntimeException("TDB - what to do here?",e));
            } catch (ServiceException e) {
                throw(new RuntimeException("TDB - what to do here?",e));
            }
        }

        // A work organisation is created when none exists so that the first entry can always be
        // updated; organisations after the first are left untouched.
        if (contact.getOrganizations().size() <= 0) {
            Organization main = new Organization();
            main.setRel("http://schemas.google.com/g/2005#work");
            contact.addOrganization(main);
        }
        Organization main = contact.getOrganizations().get(0);

        // A blank title, like the name and department below, is set to null so the value it
        // replaces is removed.
        if (!ContactUtil.isBlank(details.orgTitle)) {
            main.setOrgTitle(new OrgTitle(details.orgTitle));
        }else{
            main.setOrgTitle(null);
        }

        if (!ContactUtil.isBlank(details.orgName)) {
            main.setOrgName(new OrgName(details.orgName));
        }else{
            main.setOrgName(null);
        }

        if (!ContactUtil.isBlank(details.department)) {
            main.setOrgDepartment(new OrgDepartment(details.department));
        }else{
            main.setOrgDepartment(null);
        }
        
        
        
        
        
        
        // The Where is always built but attached only for a non-blank location, and is cleared
        // otherwise.
        Where where = new Where();
        where.setValueString(details.location);

        if (!ContactUtil.isBlank(details.location)) {
            main.setWhere(where);
        }else{
            main.setWhere(null);
        }
        
        // The notes replace the contact's content on every call, wrapped by ContactHelper with a
        // marker that depends on settings.isLicenseMissing(), so settings must not be null here.
        contact.setContent(new PlainTextConstruct(ContactHelper.wrapWithMarker(details.notes,settings.isLicenseMissing())));
        

        // Websites are rebuilt with primary always false; a "LABEL:" key gives a custom label and
        // no rel.
        contact.getWebsites().clear();
        for (Map.Entry<String, String> url : details.websites) {
            Website.Rel type = null;
            String label=null;
            if(url.getKey().startsWith("LABEL:")){
                label=url.getKey().substring(6);
            }else{
                // Keys without "LABEL:" are rel values, upper-cased with '-' as '_' before lookup,
                // so "home-page" maps to Website.Rel.HOME_PAGE; an unknown key throws
                // IllegalArgumentException.
                type=Website.Rel.valueOf((url.getKey().toUpperCase().replace('-', '_')));
            }
            Website website = new Website(url.getValue(), label
                    , false, type);
            contact.addWebsite(website);
        }

        // Custom fields are rebuilt, and a pair with a blank key or a blank value is dropped
        // rather than stored empty.
        contact.getUserDefinedFields().clear();
        for (Map.Entry<String, String> field : details.customFields) {
            if(ContactUtil.isBlank(field.getKey())){
                continue;
            }
            if(ContactUtil.isBlank(field.getValue())){
                continue;
            }
            UserDefinedField udf = new UserDefinedField(field.getKey(), field.getValue());
            contact.addUserDefinedField(udf);
        }
    }
    
}
