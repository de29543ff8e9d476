package Syncronization.Settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import Contacts.DotNet;
import Utils.CommonUtils;
import Utils.PasswordCipher;
import Utils.SortedProperties;
import Utils.activation.TrialPeriod;

import java.io.File;
import java.nio.file.Files;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Settings against a data directory in a temporary folder (user.home points there).
 */
public class SettingsTest {
    @Rule
    public TemporaryFolder home = new TemporaryFolder();

    private String userHome;

    @Before
    public void pointHomeAtTemporaryFolder() {
        userHome = System.getProperty("user.home");
        System.setProperty("user.home", home.getRoot().getPath());
    }

    @After
    public void restoreHome() {
        System.setProperty("user.home", userHome);
    }

    @Test
    public void savedValuesLoadBackInANewInstance() throws Exception {
        Settings settings = new Settings();
        assertTrue(settings.isFirstRun());
        settings.setAutoSync(true);
        settings.setImapUser("someone@example.com");
        settings.setProxyPort("3128");
        settings.setContSyncMode(Settings.SyncMode.TwoWaySelectNewer);
        settings.setContCategs(new ArrayList<String>(Arrays.asList("Work", "Family")));
        settings.setFolders(new String[] {"IBM Notes|Label_1", "IBM Notes / Sent|Label_2"});
        Date notes = CommonUtils.parseDateTime("2024-03-01 10:00:00");
        Date google = CommonUtils.parseDateTime("2024-03-01 10:05:00");
        settings.syncDates.put(DotNet.DocType.Lotus, new AbstractMap.SimpleEntry<Date, Date>(notes, google));
        settings.setLotusPassword("notes secret");
        settings.backup.syncEnabled.setValue(false);
        Settings copy = settings.copy();
        copy.setAutoSync(false);
        settings.save();

        Settings loaded = new Settings();
        assertFalse(loaded.isFirstRun());
        assertTrue(loaded.isAutoSync());
        assertEquals("someone@example.com", loaded.getImapUser());
        assertEquals(3128, loaded.getProxyPort());
        assertEquals(Settings.SyncMode.TwoWaySelectNewer, loaded.getContSyncMode());
        assertEquals(Arrays.asList("Work", "Family"), loaded.getContCategs());
        assertEquals("IBM Notes / Sent|Label_2", loaded.findFolderEntry("ibm notes / sent"));
        Map.Entry<Date, Date> times = loaded.syncDates.get(DotNet.DocType.Lotus);
        assertEquals(notes, times.getKey());
        assertEquals(google, times.getValue());
        assertEquals("notes secret", loaded.getLotusPassword());
        assertFalse(loaded.backup.syncEnabled.getValue());
        String file = new String(Files.readAllBytes(new File(Settings.getSettingsPath("")).toPath()), "UTF-8");
        assertFalse(file.contains("notes secret"));
        assertTrue(Settings.getSettingsPath("").startsWith(home.getRoot().getPath()));
    }

    @Test
    public void freshInstallRunsTheTrialAndAnOldTrialStartHasExpired() throws Exception {
        Settings settings = new Settings();
        Settings loadedBefore = new Settings();
        assertTrue(settings.isLicenseMissing());
        assertNull(settings.getEncodedIndexInfo());
        assertFalse(settings.checkLicense());
        assertEquals(14, TrialPeriod.remainingDays(settings));
        String recorded = new Settings().getEncodedIndexInfo();
        assertNotNull(recorded);
        loadedBefore.copy().save();
        assertEquals(recorded, new Settings().getEncodedIndexInfo());

        SortedProperties props = new SortedProperties();
        Date start = new Date(System.currentTimeMillis() - 15L * 24 * 60 * 60 * 1000);
        props.put("License.IndexHash", PasswordCipher.encrypt("true~#~" + CommonUtils.formatDateTime(start), true));
        Settings.storeProperties(Settings.getSettingsPath(""), props);
        Settings expired = new Settings();
        assertTrue(expired.checkLicense());
        assertEquals(0, TrialPeriod.remainingDays(expired));
    }
}
