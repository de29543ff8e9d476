/*
 * Saves settings for a mail-only sync of the example Notes mail file, with read marks and
 * deletions synced in both directions, and runs a Synchronizer directly on the test thread. Its
 * listener is a dynamic proxy that records each call as the method name plus its first argument,
 * and it cancels the run when that argument equals cancelAt; finished and count read the outcome
 * from this record. Helpers find each Gmail message by its X-Lotus-UniversalID header and map its
 * label ids to names, so the assertions compare Notes documents with what the server holds.
 * Further tests cover lost index files, an expired trial, a cancel, rich text markup and header
 * parsing.
 */
package Syncronization;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.internet.MimeMessage;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

import Syncronization.Settings.Settings;
import Utils.CommonUtils;
import Utils.LotusHelper;
import Utils.PasswordCipher;
import Utils.TestEnv;
import Xml.SaxBodyExtractor;
import interfaces.IMainFormListener;
import interfaces.IMainFormListener.SyncStatus;
import lotus.domino.Database;
import lotus.domino.Document;
import lotus.domino.Session;
import standin.GmailStandIn;

/**
 * Mail sync runs as the main window starts them, on the example mail database (stubs/notes-data)
 * and the Gmail stand-in: Notes mails and their changes reach Gmail, Gmail read marks and trash
 * reach Notes, and a cancel stops the run.
 */
public class MailSyncTest {
    // the example mails: ($Inbox) rich text; ($Inbox) unread with an attachment; ($Inbox) MIME;
    // Projects\Alpha; ($Sent)
    private static final String WELCOME = "A4C123B1612DD272D1371C17149D4395";
    private static final String AGENDA = "36B3216FDAEEB975729FAE923D5A4FD1";
    private static final String NEWS = "2AABFE228F219E9CB0EB53F16947CCF2";
    private static final String REPLY = "5EC84D8DBC74254770F58904DBA41ECC";
    private static final String THANKS = "CC3FC1626E53A13043B026C48BBF33FE";

    @Rule
    public final TestEnv env = new TestEnv();
    /**
     * Set by notes(); the first test passes its user name to markRead.
     */
    private Session session;
    /**
     * Replaced by each sync(), so the listener always cancels the current run.
     */
    private Synchronizer synchronizer;
    /**
     * Left null except in cancelStopsTheRun.
     */
    private SyncStatus cancelAt;
    private final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
    private final IMainFormListener listener = (IMainFormListener) Proxy.newProxyInstance(
            getClass().getClassLoader(), new Class<?>[] { IMainFormListener.class }, new InvocationHandler() {
                public Object invoke(Object proxy, Method method, Object[] args) {
                    // For example, onSyncFinished(SyncStatus.COMPLETED) is recorded as
                    // "onSyncFinished COMPLETED", which finished() parses back; a call with no
                    // arguments is recorded as its bare name.
                    calls.add(method.getName() + (args == null ? "" : " " + args[0]));
                    if (args != null && args[0] == cancelAt)
                        synchronizer.cancel();
                    // Returning null suits void listener methods; a method with a primitive return
                    // type would make the proxy throw NullPointerException.
                    return null;
                }
            });

    @Before
    public void setUp() throws Exception {
        // what the settings dialog stores for a mail sync of the mail file named in notes.ini
        Settings settings = env.signedInSettings();
        // Contacts are off, so only mail runs even though sync() asks for ContAndMail.
        settings.setContSyncEnabled(false);
        settings.setMailSyncEnabled(true);
        settings.setLotusLocalDb(true);
        settings.setLotusFilePath("mail/jdoe.nsf");
        settings.setSyncFoldersAll(true);
        settings.setPutMessageToInbox(true);
        // the trial's 30 days of mail (TestEnv dates the example mails within them)
        settings.setSyncReadMark(true);
        settings.setSyncReadMarkDays(30);
        settings.setSyncReadMarkToLotus(true);
        // Deletion is enabled in both directions, which the trash and removal checks rely on.
        settings.setDeleteGoogleEmails(true);
        settings.setDeleteLotusEmails(true);
        settings.save();
    }

    @Test
    public void notesMailsAndTheirChangesReachGmail() throws Exception {
        // the Gmail label chosen in the settings dialog, which stores its id
        Settings settings = new Settings();
        // createLabel returns the label id, and that id is stored as the selected folder.
        settings.setSelectedFolder(env.server.gmail().createLabel("Mail/Notes"));
        settings.save();

        sync();
        assertEquals(SyncStatus.COMPLETED, finished());
        // Each of the five example mails is reported as added once.
        assertEquals(5, count("incrementGoogleMailsAdded"));
        // The mail folders become labels under the chosen label: the ($Inbox) mails get INBOX and
        // "Mail/Notes", Projects\Alpha becomes "Mail/Notes/Projects/Alpha" and ($Sent) becomes
        // "Mail/Notes/Sent"; the unread mail also carries UNREAD.
        assertEquals(set("INBOX", "Mail/Notes"), labels(WELCOME));
        assertEquals(set("INBOX", "Mail/Notes", "UNREAD"), labels(AGENDA));
        assertEquals(set("INBOX", "Mail/Notes"), labels(NEWS));
        assertEquals(set("Mail/Notes/Projects/Alpha"), labels(REPLY));
        assertEquals(set("Mail/Notes/Sent"), labels(THANKS));

        Database db = notes();
        for (String unid : new String[] { WELCOME, AGENDA, NEWS, REPLY, THANKS }) {
            MimeMessage mail = mime(unid);
            Document doc = db.getDocumentByUNID(unid);
            assertEquals(doc.getItemValueString("Subject"), mail.getSubject());
            assertEquals(doc.getItemValueString("$MessageID"), mail.getMessageID());
        }
        assertTrue(text(mime(WELCOME)).contains("welcome to Acme! Your desk is on the second floor."));
        Part attachment = ((Multipart) mime(AGENDA).getContent()).getBodyPart(1);
        assertEquals("agenda.txt", attachment.getFileName());
        assertArrayEquals(bytes(db.getDocumentByUNID(AGENDA).getAttachment("agenda.txt").getInputStream()),
                bytes(attachment.getInputStream()));

        // in Notes: a mail moved to another folder, one read, one deleted
        File nsf = new File(env.notesData, "mail/jdoe.nsf");
        // The database file is edited as text: the first regex removes WELCOME's first entry
        // together with its leading whitespace, and the replace puts WELCOME into the empty
        // Projects folder.
        String xml = new String(Files.readAllBytes(nsf.toPath()), "UTF-8")
                .replaceFirst("\\s*<doc unid=\"" + WELCOME + "\"/>", "")
                .replace("<folder name=\"Projects\"></folder>", "<folder name=\"Projects\"><doc unid=\"" + WELCOME + "\"/></folder>");
        Files.write(nsf.toPath(), xml.getBytes("UTF-8"));
        db = notes();
        // The mark uses the session's user name, the one the sync reads the read state for.
        db.getDocumentByUNID(AGENDA).markRead(session.getUserName());
        db.getDocumentByUNID(THANKS).remove(true);

        sync();
        assertEquals(SyncStatus.COMPLETED, finished());
        // The second run adds nothing. The moved mail and the read mail give two updates, and the
        // mail removed in Notes is trashed in Gmail, so five messages remain.
        assertEquals(0, count("incrementGoogleMailsAdded"));
        assertEquals(5, env.server.gmail().messages().size());
        assertEquals(set("Mail/Notes/Projects"), labels(WELCOME));
        assertEquals(set("INBOX", "Mail/Notes"), labels(AGENDA));
        // The trashed message keeps its Sent label and gains TRASH.
        assertEquals(set("Mail/Notes/Sent", "TRASH"), labels(THANKS));
        assertEquals(2, count("incrementGoogleMailsUpdated"));
        assertEquals(1, count("incrementGoogleMailsDeleted"));
    }

    @Test
    public void richTextMarkupForTheStylesheetKeepsTheMailTextAsText() throws Exception {
        // the first pass of the HTML conversion of a rich text mail, as writeHtmlBody runs it
        Document doc = notes().getDocumentByUNID(WELCOME);
        String dxl = LotusHelper.getDxlExporter(session).exportDxl(doc);
        SaxBodyExtractor markup = new SaxBodyExtractor(new ByteArrayInputStream(dxl.getBytes("UTF-8")),
                new MultipartWriter(new ByteArrayOutputStream()), true, false, false);
        String text = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(markup.getBody().toByteArray())).getDocumentElement().getTextContent();
        assertTrue(text.contains("<welcome.1@acme.example>"));
    }

    @Test
    public void gmailReadMarksAndTrashReachNotes() throws Exception {
        sync();
        // The first sync pushed the mails; now one is marked read and one is trashed on the server
        // side.
        env.server.gmail().markRead(message(AGENDA).id);
        env.server.gmail().trash(message(NEWS).id);

        sync();
        assertEquals(SyncStatus.COMPLETED, finished());
        assertEquals(1, count("incrementIbmMailsUpdated"));
        assertEquals(1, count("incrementIbmMailsDeleted"));
        Database db = notes();
        assertTrue(db.getDocumentByUNID(AGENDA).getRead());
        // NEWS is gone from Notes, and a DXL backup named after its UNID, holding the mail's
        // subject, is left in the Lotus backup directory.
        assertNull(LotusHelper.getDocumentByUnid(db, NEWS, true));
        String backup = new String(Files.readAllBytes(new File(Settings.getBackupDir("Lotus") + NEWS + ".dxl").toPath()), "UTF-8");
        assertTrue(backup.contains("Example News, January"));
    }

    @Test
    public void aLostIndexRelabelsTheGmailMessagesInsteadOfPushingThemAgain() throws Exception {
        sync();
        GmailStandIn.StoredMessage reply = message(REPLY);
        // Every label is stripped from REPLY and every .db file in the data directory is deleted,
        // so the next run has no record of what it pushed.
        env.server.gmail().removeLabels(reply.id, reply.labelIds.toArray(new String[0]));
        for (File file : new File(Settings.getDataDir()).listFiles())
            if (file.getName().endsWith(".db"))
                assertTrue(file.delete());

        sync();
        assertEquals(SyncStatus.COMPLETED, finished());
        assertEquals(0, count("incrementGoogleMailsAdded"));
        assertEquals(5, env.server.gmail().messages().size());
        // Nothing is pushed again: the message is found again and relabelled under the IBM Notes
        // prefix.
        assertEquals(set("IBM Notes/Projects/Alpha"), labels(REPLY));
    }

    @Test
    public void anExpiredTrialEndsTheRunWithTheTrialErrorAndPushesNothing() throws Exception {
        // the trial start recorded 15 days ago, past the 14-day trial
        Date start = new Date(System.currentTimeMillis() - 15L * 24 * 60 * 60 * 1000);
        // Appends an entry to the settings file whose value is the encrypted "true~#~" followed by
        // the formatted start time.
        Files.write(Paths.get(Settings.getSettingsPath("")), ("License.IndexHash="
                + PasswordCipher.encrypt("true~#~" + CommonUtils.formatDateTime(start), true) + "\n").getBytes("UTF-8"),
                StandardOpenOption.APPEND);

        sync();
        assertEquals(SyncStatus.TRIAL_EXCEPTION, finished());
        assertTrue(env.server.gmail().messages().isEmpty());
    }

    @Test
    public void cancelStopsTheRun() throws Exception {
        cancelAt = SyncStatus.SYNCHRONIZING;
        sync();
        // A cancelled run records no onSyncFinished call, so finished() returns null.
        assertNull(finished());
        assertTrue(env.server.gmail().messages().isEmpty());
    }

    @Test
    public void aHeaderFileEndingAfterItsLastHeaderKeepsThatHeader() throws Exception {
        File file = new File(env.notesData, "headers.eml");
        Files.write(file.toPath(), "Subject: Hello\r\nX-Lotus-UniversalID: ABC".getBytes("UTF-8"));
        // The file ends without a trailing CRLF after its last header, and the map key is the
        // upper-cased header name.
        assertEquals(Arrays.asList("ABC"), MailHeaders.readHeaders(file.getPath(), true).get("X-LOTUS-UNIVERSALID"));
    }

    private void sync() {
        calls.clear();
        synchronizer = new Synchronizer(Synchronizer.SyncType.ContAndMail, Synchronizer.SyncInitiator.Button, null);
        synchronizer.setListener(listener);
        synchronizer.run();
    }

    /**
     * Returns the status of the first onSyncFinished call, or null if there was none; 15 is the
     * length of "onSyncFinished ".
     */
    private SyncStatus finished() {
        for (String call : calls)
            if (call.startsWith("onSyncFinished "))
                return SyncStatus.valueOf(call.substring(15));
        return null;
    }

    private int count(String call) {
        // Counts exact matches only, so it counts calls recorded with no argument, such as the
        // increment counters.
        return Collections.frequency(calls, call);
    }

    private Database notes() throws Exception {
        // Opens a new session on each call, replacing the field.
        session = LotusHelper.openSession("secret", new Settings());
        return LotusHelper.getDatabase(session, "", "mail/jdoe.nsf");
    }

    /**
     * Parses every stored raw message and fails if two carry the UNID. It returns null when none
     * does, and callers reading .id or .raw then throw NullPointerException.
     */
    private GmailStandIn.StoredMessage message(String unid) throws Exception {
        GmailStandIn.StoredMessage found = null;
        for (GmailStandIn.StoredMessage message : env.server.gmail().messages())
            if (unid.equals(new MimeMessage(null, new ByteArrayInputStream(message.raw)).getHeader("X-Lotus-UniversalID", null))) {
                assertNull("pushed once", found);
                found = message;
            }
        return found;
    }

    private MimeMessage mime(String unid) throws Exception {
        return new MimeMessage(null, new ByteArrayInputStream(message(unid).raw));
    }

    /** The label names of the mail's Gmail message. */
    private Set<String> labels(String unid) throws Exception {
        Map<String, String> names = env.server.gmail().labels();
        Set<String> labels = new HashSet<String>();
        // An id missing from the name map adds null to the set.
        for (String id : message(unid).labelIds)
            labels.add(names.get(id));
        return labels;
    }

    /**
     * Returns a plain-text part, or otherwise recurses into the first body part; any other single
     * part type throws ClassCastException.
     */
    private static String text(Part part) throws Exception {
        if (part.isMimeType("text/plain"))
            return (String) part.getContent();
        Multipart parts = (Multipart) part.getContent();
        return text(parts.getBodyPart(0));
    }

    private static Set<String> set(String... values) {
        return new HashSet<String>(Arrays.asList(values));
    }

    private static byte[] bytes(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // read returns -1 at the end of the stream, and the loop also stops on a read of 0 bytes.
        for (int n; (n = in.read(buffer)) > 0;)
            out.write(buffer, 0, n);
        in.close();
        return out.toByteArray();
    }
}
