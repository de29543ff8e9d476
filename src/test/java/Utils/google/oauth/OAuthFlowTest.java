package Utils.google.oauth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.URL;
import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.google.api.client.auth.oauth2.Credential;
import com.google.api.services.gmail.Gmail;
import com.google.api.services.gmail.model.Label;
import com.google.gdata.client.Query;
import com.google.gdata.client.contacts.ContactsService;
import com.google.gdata.data.DateTime;
import com.google.gdata.data.PlainTextConstruct;
import com.google.gdata.data.contacts.ContactEntry;
import com.google.gdata.data.contacts.ContactFeed;
import com.google.gdata.data.contacts.ContactGroupEntry;
import com.google.gdata.data.contacts.ContactGroupFeed;
import com.google.gdata.data.extensions.Email;
import com.google.gdata.data.extensions.Name;
import com.google.gdata.data.extensions.FullName;

import Syncronization.GoogleSyncThread;
import Syncronization.Settings.Settings;
import Utils.TestEnv;
import Utils.activation.ActivationManager;

/**
 * The program's sign-in, Gmail client, GData service and activation request, all pointed at the
 * loopback stand-in by the services.url setting.
 */
public class OAuthFlowTest {
    private TestEnv env;

    @Before
    public void setUp() throws Exception {
        env = TestEnv.start();
    }

    @After
    public void tearDown() {
        env.close();
    }

    @Test
    public void signedInCredentialReachesGmailAndContacts() throws Exception {
        Settings settings = env.signedInSettings();
        Credential credential = OAuthFlow.authorize2(settings, false, false, null);
        assertEquals(env.server.getAccount(), settings.getImapUser());

        Gmail gmail = GoogleSyncThread.buildGmail(credential);
        Label label = gmail.users().labels().create("me",
                new Label().setName("Notes").setLabelListVisibility("labelShow").setMessageListVisibility("show")).execute();
        boolean listed = false;
        for (Label l : gmail.users().labels().list("me").execute().getLabels())
            listed |= l.getId().equals(label.getId()) && "Notes".equals(l.getName());
        assertTrue(listed);

        ContactsService service = new ContactsService(OAuthFlow.getAppName());
        service.setOAuth2Credentials(credential);
        URL contactsUrl = settings.getFormattedUrl("https://www.google.com/m8/feeds/contacts/%s/full");
        DateTime before = new DateTime(new Date(System.currentTimeMillis() - 1000));
        ContactEntry contact = new ContactEntry();
        Name name = new Name();
        name.setFullName(new FullName("Ann Smith", null));
        contact.setName(name);
        Email email = new Email();
        email.setAddress("ann@example.com");
        email.setRel("http://schemas.google.com/g/2005#work");
        contact.addEmailAddress(email);
        contact = service.insert(contactsUrl, contact);

        Query query = new Query(contactsUrl);
        query.setUpdatedMin(before);
        query.setStringCustomParameter("showdeleted", "true");
        assertEquals(1, service.query(query, ContactFeed.class).getEntries().size());
        contact.delete();
        ContactEntry deleted = service.query(query, ContactFeed.class).getEntries().get(0);
        assertTrue(deleted.hasDeleted());

        URL groupsUrl = settings.getFormattedUrl("https://www.google.com/m8/feeds/groups/%s/full");
        ContactGroupEntry group = new ContactGroupEntry();
        group.setTitle(new PlainTextConstruct("Friends of Notes"));
        group = service.insert(groupsUrl, group);
        int groups = service.getFeed(groupsUrl, ContactGroupFeed.class).getEntries().size();
        group.delete();
        assertEquals(groups - 1, service.getFeed(groupsUrl, ContactGroupFeed.class).getEntries().size());
    }

    @Test
    public void activationIsRefusedAndTheKeyCleared() throws Exception {
        Settings settings = new Settings();
        settings.setSerialKey("ABCD-1234");
        settings.setLotusUserCanon("CN=John Doe/O=Acme");
        try {
            ActivationManager.activate(settings, false);
            fail("the licence server refuses");
        } catch (ActivationManager.BadActivationException e) {
            assertEquals("", new Settings().getSerialKey());
            assertTrue(settings.isLicenseMissing());
        }
    }
}
