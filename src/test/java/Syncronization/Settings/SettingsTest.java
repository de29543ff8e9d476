/*
 * Checks that Settings is saved to and reloaded from a data directory under a temporary user.home
 * for each test. The Notes password has to come back from the file without appearing in it as
 * plain text. The trial has to start at 14 days, survive a save from a stale instance, and read as
 * expired once its recorded start is 15 days old.
 */
package Syncronization.Settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import Utils.CommonUtils;
import Utils.PasswordCipher;
import Utils.SortedProperties;
import Utils.activation.TrialPeriod;

import java.io.File;
import java.nio.file.Files;
import java.util.Date;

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
        // Kept so restoreHome can put it back; without that, later tests in the same JVM would
        // look for data in a folder the rule has already deleted.
        userHome = System.getProperty("user.home");
        System.setProperty("user.home", home.getRoot().getPath());
    }

    @After
    public void restoreHome() {
        System.setProperty("user.home", userHome);
    }

    @Test
    public void theNotesPasswordIsStoredEncipheredAndReadBack() throws Exception {
        Settings settings = new Settings();
        settings.setLotusPassword("notes secret");
        settings.save();

        // A new Settings has to read the saved file, so this checks the whole round trip rather
        // than a value held in memory.
        assertEquals("notes secret", new Settings().getLotusPassword());
        String file = new String(Files.readAllBytes(new File(Settings.getSettingsPath("")).toPath()), "UTF-8");
        assertFalse(file.contains("notes secret"));
    }

    @Test
    public void freshInstallRunsTheTrialAndAnOldTrialStartHasExpired() throws Exception {
        Settings settings = new Settings();
        // Loaded before the trial start is recorded; the save of its copy below checks that a
        // stale instance leaves that record in place.
        Settings loadedBefore = new Settings();
        assertTrue(settings.isLicenseMissing());
        assertNull(settings.getEncodedIndexInfo());
        // On a fresh install this gives false, and it records the trial start that the next lines
        // read back as the encoded index info.
        assertFalse(settings.checkLicense());
        assertEquals(14, TrialPeriod.remainingDays(settings));
        String recorded = new Settings().getEncodedIndexInfo();
        assertNotNull(recorded);
        loadedBefore.copy().save();
        assertEquals(recorded, new Settings().getEncodedIndexInfo());

        SortedProperties props = new SortedProperties();
        // One day past the 14-day trial: 15 * 86,400,000 ms = 1,296,000,000 ms back.
        Date start = new Date(System.currentTimeMillis() - 15L * 24 * 60 * 60 * 1000);
        props.put("License.IndexHash", PasswordCipher.encrypt("true~#~" + CommonUtils.formatDateTime(start), true));
        // Replaces the settings file with this single entry, so the next Settings sees only the
        // backdated trial start.
        Settings.storeProperties(Settings.getSettingsPath(""), props);
        Settings expired = new Settings();
        assertTrue(expired.checkLicense());
        assertEquals(0, TrialPeriod.remainingDays(expired));
    }
}
