package Utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import Syncronization.Settings.Settings;
import lotus.domino.Database;
import lotus.domino.Document;
import lotus.domino.Session;

public class LotusHelperTest {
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
    public void mailIsBackedUpAsDxlAndImportedBack() throws Exception {
        Settings settings = env.signedInSettings();
        Session session = LotusHelper.openSession("secret", settings);
        LotusHelper.MailDbInfo info = LotusHelper.getMailInfo(session);
        assertEquals("mail/jdoe.nsf", info.getMailFile());
        settings.setLotusLocalDb(true);
        settings.setLotusFilePath(info.getMailFile());
        Database db = LotusHelper.getDatabase(session, "", info.getMailFile());

        String unid = db.getView("($Inbox)").createViewNav().getFirst().getUniversalID();
        Document doc = db.getDocumentByUNID(unid);
        String subject = doc.getItemValueString("Subject");
        LotusHelper.exportDxlToFile(session, doc);
        File backup = new File(Settings.getBackupDir("Lotus") + unid + ".dxl");
        assertTrue(backup.length() > 0);

        doc.remove(true);
        assertNull(LotusHelper.getDocumentByUnid(db, unid, true));

        LotusHelper.importDxl2(backup.getPath(), settings);
        assertEquals(subject, LotusHelper.getDocumentByUnid(db, unid, true).getItemValueString("Subject"));
    }
}
