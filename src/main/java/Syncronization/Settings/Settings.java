/*
 * Holds every program option in one SortedProperties map. Each typed setting field is built over
 * that map under a section prefix such as "General." or "Mail.", and the getters and setters go
 * through it, so nothing reaches disk until save. The constructor loads the main file, then
 * derives the contact sync dates and the editable folder list from it, and finally builds the
 * calendar options, which keep a file of their own. save writes the derived values back into the
 * map, keeps any trial record another instance wrote meanwhile, then stores the main file followed
 * by the calendar file. copy gives an unloaded instance with its own props, calendar options,
 * sync-date map and folder list, filled from this one.
 */
package Syncronization.Settings;

import Contacts.ContactHelper;
import Contacts.ContactTypes;

import com.google.gdata.data.contacts.ContactGroupEntry;
import com.google.gdata.data.contacts.ContactGroupFeed;

import Forms.Utils.SettingTypes.BooleanSetting;
import Forms.Utils.SettingTypes.EnumSetting;
import Forms.Utils.SettingTypes.IntegerSetting;
import Forms.Utils.SettingTypes.MapSetting;
import Forms.Utils.SettingTypes.StringListSetting;
import Forms.Utils.SettingTypes.StringSetting;

import Utils.CommonUtils;
import Utils.NetUtils;
import Utils.PasswordCipher;
import Utils.SortedProperties;
import Utils.activation.ActivationManager;
import Utils.activation.TrialPeriod;
import Utils.errors.SyncException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The program's settings, all backed by one SortedProperties object that is saved to and loaded
 * from the main settings file in the per-user data directory. The calendar options live in their
 * own file (calendarSettings).
 */
public final class Settings {

    /**
     * Direction and conflict rule for contact sync; the contSyncMode field is built with
     * OneWayLotusToGoogle.
     */
    public enum SyncMode {
        TwoWaySelectNewer,
        TwoWayLotusToGoogle,
        TwoWayGoogleToLotus,
        OneWayGoogleToLotus,
        OneWayGoogleToLotusIfOlder,
        OneWayLotusToGoogle,
        OneWayLotusToGoogleIfOlder
    }

    /**
     * How contacts are grouped; contGroupType is built with Categories.
     */
    public enum ContactsGroupType {
        Categories,
        Groups,
        Both
    }

    /**
     * Where the Notes contacts come from; contLotusDbType is built with LocalMainAddressBook.
     */
    public enum AddrBookType {
        LocalMainAddressBook,
        MailDatabase,
        ManualDatabase
    }

    /**
     * How the first contact sync treats both sides; setFirstTimeModeFlags picks one of these from
     * three flags.
     */
    public enum ContactsFirstTimeMode {
        Merge,
        LotusOverwrites,
        GoogleOverwrites
    }

    /**
     * Inside CurrentOS the nested enum System hides java.lang.System. Settings' own
     * System.getProperty calls are outside that scope, so they still reach java.lang.System.
     */
    public static final class CurrentOS {
        public enum System {
            WINDOWS,
            MAC,
            LINUX
        }
    }

    /**
     * One user's serial and licence key as held in the License.Keys list. The fields are public
     * and can change after creation, but only code in this package can construct a pair.
     */
    public static final class LicenseKeyPair {
        public String serialKey;
        public String licKey;

        LicenseKeyPair(String serialKey, String licKey) {
            this.serialKey = serialKey;
            this.licKey = licKey;
        }
    }

    /** "No date yet": before any real date. */
    public static final Date minDate = new Date(0L);
    /** "Unlimited": after any licence expiry. */
    public static final Date maxDate = CommonUtils.parseDateTime("9999-12-31 23:59:59");

    /**
     * Must name the same property the indexHash field is built on ("License." plus "IndexHash"),
     * because save and recordTrialStart read the raw properties under this key rather than through
     * that field.
     */
    private static final String TRIAL_KEY = "License.IndexHash";

    /**
     * Declared before every setting field on purpose: instance fields initialise in text order, so
     * a setting declared above this line would be built with a null map.
     */
    private SortedProperties props = new SortedProperties();

    /** The calendar options, kept in the "_cal" settings file. */
    public CalendarSettings calendarSettings;

    /** Contact sync times per side: the key is the Notes time, the value the Google time. */
    public Map<ContactTypes.DocType, Map.Entry<Date, Date>> syncDates = new HashMap<ContactTypes.DocType, Map.Entry<Date, Date>>();

    /** The folder selection being edited; starts as the stored list, not saved by itself. */
    public ArrayList<String> folderList;

    /** Number of contact operations sent in one batch. */
    public int batchSize = 50;

    /**
     * Loads both settings files; if neither exists, every option keeps its default.
     */
    public Settings() throws IOException {
        this(true);
    }

    /**
     * With load false no file is read, syncDates stays empty and folderList stays null; only copy
     * uses this path, and it overwrites those values afterwards.
     */
    private Settings(boolean load) throws IOException {
        if (load) {
            // Must run first, since the two following calls read values out of props.
            loadProperties(props, getSettingsPath(""));
            // Passing false makes it take the stored sync times instead of leaving the map empty.
            loadContactSyncTimes(false);
            // The working list starts out as the stored one and is null when no list is stored.
            folderList = getSyncFoldersList();
        }
        // Built last and handed this instance, so it can see the main options after they are
        // loaded.
        calendarSettings = new CalendarSettings(this, load);
    }

    /**
     * The calendar file is not read again: the unloaded constructor builds a throwaway
     * CalendarSettings, and calendarSettings.copy() replaces it.
     */
    public Settings copy() throws IOException {
        final Settings newSettings = new Settings(false);
        // Fills the existing props object in place, the one the setting fields were built with,
        // instead of assigning a new map.
        newSettings.props.copyFrom(props);
        newSettings.calendarSettings = calendarSettings.copy();
        // Copies the mappings only; both maps end up holding the same date-pair entry objects.
        newSettings.syncDates.putAll(syncDates);
        // A new list, so edits to the copy's folder selection leave this instance's list alone.
        newSettings.folderList = folderList == null ? null : new ArrayList<String>(folderList);
        newSettings.batchSize = batchSize;
        return newSettings;
    }

    /**
     * Stores the main file and the calendar file. Trial data another instance recorded since this one
     * was loaded is kept.
     */
    public void save() throws IOException {
        // Only when this instance holds no trial record: the file on disk is read again, and any
        // record found there is carried over. Without this step, storing props would erase a trial
        // start that another instance recorded after this one loaded.
        if (!props.containsKey(TRIAL_KEY)) {
            SortedProperties stored = new SortedProperties();
            loadProperties(stored, getSettingsPath(""));
            if (stored.containsKey(TRIAL_KEY))
                props.put(TRIAL_KEY, stored.getProperty(TRIAL_KEY));
        }
        // Cleared before storing, so every later load sees isFirstRun as false.
        firstRun.setValue(false);
        // Each DocType name maps to a pair: the Notes time turned into text, and the Google time
        // kept as a Date. loadContactSyncTimes reverses this.
        LinkedHashMap<String, Map.Entry<String, Date>> times = new LinkedHashMap<String, Map.Entry<String, Date>>();
        for (Map.Entry<ContactTypes.DocType, Map.Entry<Date, Date>> entry : syncDates.entrySet())
            times.put(entry.getKey().toString(), new AbstractMap.SimpleEntry<String, Date>(CommonUtils.formatDateTime(entry.getValue().getKey()), entry.getValue().getValue()));
        // Has to happen before storeProperties, otherwise the file would hold the previous sync
        // times.
        contactSyncTimes.setEntries(times);
        // The main file is written in full and replaces the old file; the calendar file follows.
        // If the first write fails, the second never runs.
        storeProperties(getSettingsPath(""), props);
        calendarSettings.save();
    }

    //------------------------
    // Files and folders

    /** The per-user data directory, created if missing, ending with a separator. */
    public static String getDataDir() {
        // Example: with user.home "/home/u" the directory is "/home/u/.notes-google-sync", and the
        // method returns it with a trailing separator.
        File dir = new File(System.getProperty("user.home") + File.separator + ".notes-google-sync");
        // The result of mkdirs is ignored, so the path comes back even when the directory could
        // not be created.
        dir.mkdirs();
        return dir.getPath() + File.separator;
    }

    /** A folder for backups under the data directory, created if missing, ending with a separator. */
    public static String getBackupDir(String folder) {
        // Example: folder "Mail" gives "<data dir>Backup/Mail/" on a system whose separator is
        // "/".
        File dir = new File(getDataDir() + "Backup" + File.separator + folder);
        dir.mkdirs();
        return dir.getPath() + File.separator;
    }

    /**
     * Example: suffix "" gives "<data dir>settings.properties", and "_cal" gives "<data
     * dir>settings_cal.properties".
     */
    public static String getSettingsPath(String suffix) {
        return getDataDir() + "settings" + suffix + ".properties";
    }

    public static String getPathSeparator() {
        return File.separator;
    }

    /** Reads and writes with the platform charset, as CalendarSettings reads. */
    static void storeProperties(String path, SortedProperties properties) throws IOException {
        // FileOutputStream truncates the file, and try-with-resources closes the writer even when
        // store throws. Changing the charset here alone would garble non-ASCII values when they
        // are read back.
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(path))) {
            properties.store(writer, null);
        }
    }

    private static void loadProperties(SortedProperties properties, String path) throws IOException {
        final File f = new File(path);
        // When the file is missing, properties is left unchanged and no error is raised. A fresh
        // install therefore starts from defaults, and save or recordTrialStart simply find no
        // stored trial.
        if (f.exists()) {
            try (InputStreamReader reader = new InputStreamReader(new FileInputStream(f))) {
                properties.load(reader);
            }
        }
    }

    //------------------------
    // General

    private BooleanSetting firstRun =             new BooleanSetting("General.", props, "FirstRun",               true,  null);
    private BooleanSetting autoSync =             new BooleanSetting("General.", props, "AutoSync",               false, null);
    private BooleanSetting autoSyncForced =       new BooleanSetting("General.", props, "AutoSyncForced",         false, null);
    private IntegerSetting autoSyncInterval =     new IntegerSetting("General.", props, "AutoSyncInterval",       0, Integer.MAX_VALUE, null);
    private BooleanSetting autoStart =            new BooleanSetting("General.", props, "AutoStart",              true,  null);
    private BooleanSetting minimizeOnStart =      new BooleanSetting("General.", props, "MinimizeOnStart",        false, null);
    private BooleanSetting checkForUpdateWhenStarted = new BooleanSetting("General.", props, "CheckForUpdateWhenStarted", false, null);
    private BooleanSetting checkForUpdateDaily =  new BooleanSetting("General.", props, "CheckForUpdateDaily",    false, null);
    /**
     * Kept as text in the CommonUtils date format and read back through readDate.
     */
    private StringSetting  checkForUpdateLast =   new StringSetting("General.", props, "CheckForUpdateLast",      "",    null);
    private BooleanSetting wizardRan =            new BooleanSetting("General.", props, "WizardRan",              false, null);

    /** True until the settings are saved for the first time. */
    public boolean isFirstRun() {
        return firstRun.getValue();
    }

    public boolean isAutoSync() {
        return autoSync.getValue();
    }

    public void setAutoSync(boolean value) {
        autoSync.setValue(value);
    }

    public boolean isAutoSyncForced() {
        return autoSyncForced.getValue();
    }

    /** Minutes between automatic syncs. */
    public int getAutoSyncInterval() {
        return autoSyncInterval.getValue();
    }

    /**
     * Takes the value as text; IntegerSetting handles the conversion.
     */
    public void setAutoSyncInterval(String value) {
        autoSyncInterval.setValue(value);
    }

    public boolean isAutoStart() {
        return autoStart.getValue();
    }

    public void setAutoStart(boolean value) {
        autoStart.setValue(value);
    }

    public boolean isMinimizeOnStart() {
        return minimizeOnStart.getValue();
    }

    public void setMinimizeOnStart(boolean value) {
        minimizeOnStart.setValue(value);
    }

    public boolean isCheckForUpdateWhenStarted() {
        return checkForUpdateWhenStarted.getValue();
    }

    public void setCheckForUpdateWhenStarted(boolean value) {
        checkForUpdateWhenStarted.setValue(value);
    }

    public boolean isCheckForUpdateDaily() {
        return checkForUpdateDaily.getValue();
    }

    public void setCheckForUpdateDaily(boolean value) {
        checkForUpdateDaily.setValue(value);
    }

    /**
     * Returns minDate when nothing is stored yet, so a comparison with "now" treats the update
     * check as never having happened.
     */
    public Date getCheckForUpdateLast() {
        return readDate(checkForUpdateLast);
    }

    public void setCheckForUpdateLast(Date value) {
        checkForUpdateLast.setValue(CommonUtils.formatDateTime(value));
    }

    public boolean isWizardRan() {
        return wizardRan.getValue();
    }

    public void setWizardRan(boolean value) {
        wizardRan.setValue(value);
    }

    /** A stored date, or minDate when none is stored. */
    private static Date readDate(StringSetting setting) {
        // An empty or unreadable value parses to null and is turned into minDate here, so callers
        // never receive null.
        Date date = CommonUtils.parseDateTime(setting.getValue());
        return date == null ? minDate : date;
    }

    //------------------------
    // Licence and trial

    private StringSetting     serialKey =         new StringSetting("License.", props, "SerialKey",               "",    null);
    private StringSetting     licKey =            new StringSetting("License.", props, "LicKey",                  "",    null);
    /**
     * Each element packs one user, serial and licence key into a single string; getLicenseKeys and
     * addLicenseKey are the only readers and writers in this code.
     */
    private StringListSetting licenseKeys =       new StringListSetting("License.", props, "Keys",                       null);
    private StringSetting     licenseChecked =    new StringSetting("License.", props, "Checked",                 "",    null);
    private BooleanSetting    notifyAboutExpiring = new BooleanSetting("License.", props, "NotifyAboutExpiring",    false, null);
    private IntegerSetting    notifyAboutExpiringDays = new IntegerSetting("License.", props, "NotifyAboutExpiringDays", 0, Integer.MAX_VALUE, null);
    private StringSetting     indexHash =         new StringSetting("License.", props, "IndexHash",               "",    null);

    public String getSerialKey() {
        return serialKey.getValue();
    }

    public void setSerialKey(String value) {
        serialKey.setValue(value);
    }

    public String getLicKey() {
        return licKey.getValue();
    }

    public void setLicKey(String value) {
        licKey.setValue(value);
    }

    /** Serial and licence key per canonical Notes user, each entry stored as "user~$~serial~$~licKey". */
    public Map<String, LicenseKeyPair> getLicenseKeys() {
        // Insertion-ordered, so the stored order of users is kept when addLicenseKey writes the
        // list back.
        LinkedHashMap<String, LicenseKeyPair> keys = new LinkedHashMap<String, LicenseKeyPair>();
        ArrayList<String> entries = licenseKeys.getValues();
        // A missing list gives an empty map, not null.
        if (entries != null) {
            for (String entry : entries) {
                // Example: "u~$~s~$~k" yields user "u", serial "s", licence key "k".
                ArrayList<String> parts = CommonUtils.splitToList(entry, "~$~");
                // Entries with fewer than three parts are skipped. Parts after the third are
                // ignored, and a later entry for the same user replaces an earlier one.
                if (parts.size() >= 3)
                    keys.put(parts.get(0), new LicenseKeyPair(parts.get(1), parts.get(2)));
            }
        }
        return keys;
    }

    /**
     * Rewrites the whole list from the parsed map. An existing user keeps their position with the
     * new keys, and a new user is appended. Neither key may contain "~$~", or the entry would
     * split differently when read back.
     */
    public void addLicenseKey(String userCanon, String serial, String lic) {
        Map<String, LicenseKeyPair> keys = getLicenseKeys();
        keys.put(userCanon, new LicenseKeyPair(serial, lic));
        ArrayList<String> entries = new ArrayList<String>();
        for (Map.Entry<String, LicenseKeyPair> entry : keys.entrySet())
            entries.add(entry.getKey() + "~$~" + entry.getValue().serialKey + "~$~" + entry.getValue().licKey);
        licenseKeys.setValues(entries);
    }

    public boolean isLicenseMissing() {
        // Missing if either of the two keys is empty.
        return getSerialKey().isEmpty() || getLicKey().isEmpty();
    }

    /** True when the trial has run out. */
    public boolean checkLicense() {
        // Delegates to TrialPeriod, which receives this instance and so reads the trial data
        // through getIndexHash.
        return TrialPeriod.isExpired(this);
    }

    /** Asks the licence server for the key of the stored serial; gives the expiry date. */
    public Date validateLicense(boolean save) throws SyncException, IOException, ActivationManager.BadActivationException, ActivationManager.RevokedException, ActivationManager.UserLimitException, ActivationManager.ExpiredException, ActivationManager.ActivationFailedException {
        // The save flag is passed through unchanged to ActivationManager.activate; the listed
        // exceptions come from there.
        return ActivationManager.activate(this, save);
    }

    public void markLicenseChecked() {
        // Records the current time in the CommonUtils date format.
        licenseChecked.setValue(CommonUtils.formatDateTime(new Date()));
    }

    /** The expiry date of the licence key (its "~#~yyyyMMdd" suffix), else maxDate. */
    public Date getLicenseDate() {
        // Example: licence key "ABC~#~20301231rest" splits into "ABC" and "20301231rest"; the
        // first eight characters of the second part give 31 Dec 2030, at midnight local time.
        ArrayList<String> parts = CommonUtils.splitToList(getLicKey(), "~#~");
        // A key without the separator, or with fewer than eight characters after it, falls through
        // to maxDate.
        if (parts.size() >= 2 && parts.get(1).length() >= 8) {
            try {
                // A new SimpleDateFormat on each call, since that class is not safe to share
                // between threads.
                return new SimpleDateFormat("yyyyMMdd").parse(parts.get(1).substring(0, 8));
            } catch (ParseException e) {
                // no readable expiry: unlimited
            }
        }
        return maxDate;
    }

    public boolean isNotifyAboutExpiring() {
        return notifyAboutExpiring.getValue();
    }

    public void setNotifyAboutExpiring(boolean value) {
        notifyAboutExpiring.setValue(value);
    }

    public int getNotifyAboutExpiringDays() {
        return notifyAboutExpiringDays.getValue();
    }

    public void setNotifyAboutExpiringDays(Integer value) {
        notifyAboutExpiringDays.setValue(String.valueOf(value));
    }

    /**
     * The trial data: the key is true for the 14-day trial and false for the 90-day one, the value
     * the trial start. The first call on a fresh install records the start (now, 14-day trial) in the
     * settings file; once recorded it is never replaced.
     */
    public Map.Entry<Boolean, Date> getIndexHash() throws GeneralSecurityException, IOException {
        String value = indexHash.getValue();
        // Empty means this instance has no record. recordTrialStart then looks in the file before
        // creating one, so a record another instance wrote is used.
        if (value.isEmpty())
            value = recordTrialStart();
        // The deciphered text has the form "flag~#~start", and the flag part is read with
        // Boolean.valueOf, so anything other than "true" (ignoring case) counts as false. A record
        // that cannot be deciphered raises GeneralSecurityException.
        ArrayList<String> parts = CommonUtils.splitToList(PasswordCipher.decrypt(value), "~#~");
        return new AbstractMap.SimpleEntry<Boolean, Date>(Boolean.valueOf(parts.get(0)), CommonUtils.parseDateTime(parts.get(1)));
    }

    /**
     * Writes only the trial data into the settings file, so no other unsaved change goes with it;
     * trial data already in the file is taken as it is.
     */
    private String recordTrialStart() throws GeneralSecurityException, IOException {
        // A separate map read fresh from disk, so none of the unsaved changes in props are written
        // along with the record.
        SortedProperties stored = new SortedProperties();
        loadProperties(stored, getSettingsPath(""));
        String value = stored.getProperty(TRIAL_KEY, "");
        if (value.isEmpty()) {
            // Only a fresh install reaches this point: the flag is true (the 14-day trial) and the
            // start is now.
            value = PasswordCipher.encrypt(Boolean.TRUE + "~#~" + CommonUtils.formatDateTime(new Date()), true);
            stored.put(TRIAL_KEY, value);
            // Writes the whole file again with just this one key added to what was stored.
            storeProperties(getSettingsPath(""), stored);
        }
        // Also placed in props, so getEncodedIndexInfo sees it and a later save writes it back
        // instead of dropping it.
        indexHash.setValue(value);
        return value;
    }

    /** The stored trial data as it is kept (enciphered), or null when none is recorded. */
    public String getEncodedIndexInfo() {
        // Does not create a record, unlike getIndexHash.
        String value = indexHash.getValue();
        return value.isEmpty() ? null : value;
    }

    //------------------------
    // Proxy

    private BooleanSetting useProxy =             new BooleanSetting("Proxy.", props, "UseProxy",                 false, null);
    /**
     * Stored under the key "UseSystemProxy", and on by default.
     */
    private BooleanSetting useIE =                new BooleanSetting("Proxy.", props, "UseSystemProxy",           true,  null);
    private StringSetting  proxyServer =          new StringSetting("Proxy.", props, "Server",                    "",    null);
    private IntegerSetting proxyPort =            new IntegerSetting("Proxy.", props, "Port",                     0, Integer.MAX_VALUE, null);
    private BooleanSetting useProxyAuth =         new BooleanSetting("Proxy.", props, "UseAuth",                  false, null);
    private StringSetting  proxyUsername =        new StringSetting("Proxy.", props, "Username",                  "",    null);
    private StringSetting  proxyPassword =        new StringSetting("Proxy.", props, "Password",                  "",    null);
    private StringSetting  proxyServiceProtocol = new StringSetting("Proxy.", props, "ServiceProtocol",           "https", null);
    private StringSetting  proxyServiceServer =   new StringSetting("Proxy.", props, "ServiceServer",             "www.googleapis.com", null);

    public boolean isUseProxy() {
        return useProxy.getValue();
    }

    public void setUseProxy(boolean value) {
        useProxy.setValue(value);
    }

    /** Use the operating system's proxy settings. */
    public boolean isUseIE() {
        return useIE.getValue();
    }

    public void setUseIE(boolean value) {
        useIE.setValue(value);
    }

    public String getProxyServer() {
        return proxyServer.getValue();
    }

    public void setProxyServer(String value) {
        proxyServer.setValue(value);
    }

    public int getProxyPort() {
        return proxyPort.getValue();
    }

    public void setProxyPort(String value) {
        proxyPort.setValue(value);
    }

    public boolean isUseProxyAuth() {
        return useProxyAuth.getValue();
    }

    public void setUseProxyAuth(boolean value) {
        useProxyAuth.setValue(value);
    }

    public String getProxyUsername() {
        return proxyUsername.getValue();
    }

    public void setProxyUsername(String value) {
        proxyUsername.setValue(value);
    }

    /**
     * Deciphered on each read; the enciphered form is what stays in props and on disk.
     */
    public String getProxyPassword() throws GeneralSecurityException {
        return readSecret(proxyPassword);
    }

    public void setProxyPassword(String value) throws GeneralSecurityException {
        // The setter enciphers whatever it is given, including "".
        proxyPassword.setValue(PasswordCipher.encrypt(value, false));
    }

    public String getProxyServiceProtocol() {
        return proxyServiceProtocol.getValue();
    }

    public void setProxyServiceProtocol(String value) {
        proxyServiceProtocol.setValue(value);
    }

    public String getProxyServiceServer() {
        return proxyServiceServer.getValue();
    }

    /** A secret stored enciphered; nothing stored reads as "". */
    private static String readSecret(StringSetting setting) throws GeneralSecurityException {
        String value = setting.getValue();
        // Empty stays "" without calling decrypt; any other value must be something
        // PasswordCipher.encrypt produced.
        return value.isEmpty() ? "" : PasswordCipher.decrypt(value);
    }

    //------------------------
    // Google account

    private StringSetting  imapUser =             new StringSetting("Google.", props, "ImapUser",                 "",    null);
    private BooleanSetting defaultOAuth =         new BooleanSetting("Google.", props, "DefaultOAuth",            true,  null);
    private StringSetting  googleClientId =       new StringSetting("Google.", props, "ClientId",                 "",    null);
    private StringSetting  googleClientSecret =   new StringSetting("Google.", props, "ClientSecret",             "",    null);

    /** The Google e-mail address. */
    public String getImapUser() {
        return imapUser.getValue();
    }

    public void setImapUser(String value) {
        imapUser.setValue(value);
    }

    public boolean isDefaultOAuth() {
        return defaultOAuth.getValue();
    }

    public void setDefaultOAuth(boolean value) {
        defaultOAuth.setValue(value);
    }

    public String getStoredGoogleClientId() {
        return googleClientId.getValue();
    }

    public void setStoredGoogleClientId(String value) {
        googleClientId.setValue(value);
    }

    public String getStoredGoogleClientSecret() {
        return googleClientSecret.getValue();
    }

    public void setStoredGoogleClientSecret(String value) {
        googleClientSecret.setValue(value);
    }

    /** The default client comes from the system property google.client.id ("" when unset). */
    public String getGoogleClientId() {
        // When the default client is used, the stored id is ignored but kept, so switching back
        // restores it.
        return isDefaultOAuth() ? System.getProperty("google.client.id", "") : getStoredGoogleClientId();
    }

    /** The default client comes from the system property google.client.secret ("" when unset). */
    public String getGoogleClientSecret() {
        return isDefaultOAuth() ? System.getProperty("google.client.secret", "") : getStoredGoogleClientSecret();
    }

    /** The feed address format with the URL-encoded Google user filled in. */
    public URL getFormattedUrl(String format) throws MalformedURLException {
        // The format needs exactly one %s for the encoded user. The text then passes through
        // NetUtils.serviceUrl before parsing, and MalformedURLException propagates if the result
        // is not a valid URL.
        return new URL(NetUtils.serviceUrl(String.format(format, CommonUtils.urlEncode(getImapUser()))));
    }

    //------------------------
    // IBM Notes

    private StringSetting  lotusPassword =        new StringSetting("Lotus.", props, "Password",                  "",    null);
    private BooleanSetting lotusLocalDb =         new BooleanSetting("Lotus.", props, "LocalDb",                  false, null);
    private StringSetting  lotusServer =          new StringSetting("Lotus.", props, "Server",                    "",    null);
    private StringSetting  lotusFilePath =        new StringSetting("Lotus.", props, "FilePath",                  "",    null);
    private StringSetting  lotusUserAbbr =        new StringSetting("Lotus.", props, "UserAbbr",                  "",    null);
    private StringSetting  lotusUserCanon =       new StringSetting("Lotus.", props, "UserCanon",                 "",    null);
    private IntegerSetting lotusBuildVersion =    new IntegerSetting("Lotus.", props, "BuildVersion",             0, Integer.MAX_VALUE, null);

    /**
     * Same cipher handling as the proxy password.
     */
    public String getLotusPassword() throws GeneralSecurityException {
        return readSecret(lotusPassword);
    }

    public void setLotusPassword(String value) throws GeneralSecurityException {
        lotusPassword.setValue(PasswordCipher.encrypt(value, false));
    }

    public boolean isLotusLocalDb() {
        return lotusLocalDb.getValue();
    }

    public void setLotusLocalDb(boolean value) {
        lotusLocalDb.setValue(value);
    }

    /** The mail server. */
    public String getLotusServer() {
        return lotusServer.getValue();
    }

    public void setLotusServer(String value) {
        lotusServer.setValue(value);
    }

    /** The mail database path. */
    public String getLotusFilePath() {
        return lotusFilePath.getValue();
    }

    public void setLotusFilePath(String value) {
        lotusFilePath.setValue(value);
    }

    public String getLotusUserAbbr() {
        return lotusUserAbbr.getValue();
    }

    public void setLotusUserAbbr(String value) {
        lotusUserAbbr.setValue(value);
    }

    public String getLotusUserCanon() {
        return lotusUserCanon.getValue();
    }

    public void setLotusUserCanon(String value) {
        lotusUserCanon.setValue(value);
    }

    public int getLotusBuildVersion() {
        return lotusBuildVersion.getValue();
    }

    public void setLotusBuildVersion(int value) {
        // Stored as text; IntegerSetting reads it back.
        lotusBuildVersion.setValue(String.valueOf(value));
    }

    //------------------------
    // Mail

    private BooleanSetting    mailSyncEnabled =   new BooleanSetting("Mail.", props, "SyncEnabled",               true,  null);
    private BooleanSetting    syncFoldersAll =    new BooleanSetting("Mail.", props, "SyncFoldersAll",            true,  null);
    /**
     * Stored list of folder names; the public folderList field is the working copy taken from it
     * at load time.
     */
    private StringListSetting syncFoldersList =   new StringListSetting("Mail.", props, "SyncFoldersList",               null);
    private IntegerSetting    syncOldEmailsDays = new IntegerSetting("Mail.", props, "SyncOldEmailsDays",         0, Integer.MAX_VALUE, null);
    private BooleanSetting    putMessageToInbox = new BooleanSetting("Mail.", props, "PutMessageToInbox",         false, null);
    private BooleanSetting    syncLotusEncryptedMails = new BooleanSetting("Mail.", props, "SyncLotusEncryptedMails", false, null);
    private BooleanSetting    markAsReadAlways =  new BooleanSetting("Mail.", props, "MarkAsReadAlways",          false, null);
    private BooleanSetting    syncReadMark =      new BooleanSetting("Mail.", props, "SyncReadMark",              false, null);
    private IntegerSetting    syncReadMarkDays =  new IntegerSetting("Mail.", props, "SyncReadMarkDays",          0, Integer.MAX_VALUE, null);
    private BooleanSetting    syncReadMarkToLotus = new BooleanSetting("Mail.", props, "SyncReadMarkToLotus",     false, null);
    private BooleanSetting    deleteGoogleEmails = new BooleanSetting("Mail.", props, "DeleteGoogleEmails",       false, null);
    private BooleanSetting    deleteLotusEmails = new BooleanSetting("Mail.", props, "DeleteLotusEmails",         false, null);
    private BooleanSetting    needResetPrevStartDate = new BooleanSetting("Mail.", props, "NeedResetPrevStartDate", false, null);
    private StringListSetting folders =           new StringListSetting("Mail.", props, "Folders",                       null);
    private StringSetting     selectedFolder =    new StringSetting("Mail.", props, "SelectedFolder",             "",    null);
    private StringSetting     targetFolder =      new StringSetting("Mail.", props, "TargetFolder",               "",    null);
    private BooleanSetting    convertToMime =     new BooleanSetting("Mail.", props, "ConvertToMime",             true,  null);
    private IntegerSetting    indexConverted =    new IntegerSetting("Mail.", props, "IndexConverted",            0, Integer.MAX_VALUE, null);

    public boolean isMailSyncEnabled() {
        return mailSyncEnabled.getValue();
    }

    public void setMailSyncEnabled(boolean value) {
        mailSyncEnabled.setValue(value);
    }

    public boolean isSyncFoldersAll() {
        return syncFoldersAll.getValue();
    }

    public void setSyncFoldersAll(boolean value) {
        syncFoldersAll.setValue(value);
    }

    /** The Notes folders to sync; null when no list is stored. */
    public ArrayList<String> getSyncFoldersList() {
        return syncFoldersList.getValues();
    }

    public void setSyncFoldersList(ArrayList<String> value) {
        syncFoldersList.setValues(value);
    }

    /** 30 days until the user sets it; in the trial it cannot be changed. */
    public int getSyncOldEmailsDays() {
        // The raw key is checked because a missing value should give 30 here. The IntegerSetting
        // is built with 0, and reading through it would give its own result, not 30. This key must
        // match the field's "Mail." plus "SyncOldEmailsDays".
        return props.getProperty("Mail.SyncOldEmailsDays") == null ? 30 : syncOldEmailsDays.getValue();
    }

    public void setSyncOldEmailsDays(String value) {
        syncOldEmailsDays.setValue(value);
    }

    public boolean isPutMessageToInbox() {
        return putMessageToInbox.getValue();
    }

    public void setPutMessageToInbox(boolean value) {
        putMessageToInbox.setValue(value);
    }

    public boolean isSyncLotusEncryptedMails() {
        return syncLotusEncryptedMails.getValue();
    }

    public void setSyncLotusEncryptedMails(boolean value) {
        syncLotusEncryptedMails.setValue(value);
    }

    public boolean isMarkAsReadAlways() {
        return markAsReadAlways.getValue();
    }

    public void setMarkAsReadAlways(boolean value) {
        markAsReadAlways.setValue(value);
    }

    public boolean isSyncReadMark() {
        return syncReadMark.getValue();
    }

    public void setSyncReadMark(boolean value) {
        syncReadMark.setValue(value);
    }

    public int getSyncReadMarkDays() {
        return syncReadMarkDays.getValue();
    }

    public void setSyncReadMarkDays(Integer value) {
        syncReadMarkDays.setValue(String.valueOf(value));
    }

    public boolean isSyncReadMarkToLotus() {
        return syncReadMarkToLotus.getValue();
    }

    public void setSyncReadMarkToLotus(boolean value) {
        syncReadMarkToLotus.setValue(value);
    }

    public boolean isDeleteGoogleEmails() {
        return deleteGoogleEmails.getValue();
    }

    public void setDeleteGoogleEmails(boolean value) {
        deleteGoogleEmails.setValue(value);
    }

    public boolean isDeleteLotusEmails() {
        return deleteLotusEmails.getValue();
    }

    public void setDeleteLotusEmails(boolean value) {
        deleteLotusEmails.setValue(value);
    }

    public void setNeedResetPrevStartDate(boolean value) {
        needResetPrevStartDate.setValue(value);
    }

    /**
     * The Google folders, each "path|labelId"; never null. Until the account's labels are listed
     * it holds the default target folder, so a new user has a folder to choose.
     */
    public String[] getFolders() {
        ArrayList<String> values = folders.getValues();
        // With nothing stored, both halves are the default folder: "IBM Notes|IBM Notes". Either
        // way a new array is returned on each call.
        return values == null ? new String[] { getDefaultTargetFolder() + "|" + getDefaultTargetFolder() } : values.toArray(new String[values.size()]);
    }

    public void setFolders(String[] value) {
        // Arrays.asList throws NullPointerException on a null array, so callers must pass an
        // array, which may be empty.
        folders.setValues(Arrays.asList(value));
    }

    /** The label id (or, when it has none, the name) of the Google folder mail goes to. */
    public void setSelectedFolder(String value) {
        selectedFolder.setValue(value);
    }

    public String getSelectedFolderName() {
        return selectedFolder.getValue();
    }

    /** The path of the selected folder's entry; the stored value when no entry has its id. */
    public String getSelectedFolderEntry() {
        // Despite the name, this returns the path part of the entry, not the whole "path|labelId"
        // string.
        return getFolderEntryByName(getSelectedFolderName());
    }

    /** The "path|labelId" entry whose path is the given one (ignoring case), or null. */
    public String findFolderEntry(String path) {
        return findEntry(path, false);
    }

    /** The path of the entry whose label id or path is the given name; the name when none matches. */
    public String getFolderEntryByName(String name) {
        String entry = findEntry(name, true);
        // The path is cut at the last bar and trimmed. Example: entries "Work|Projects|Label_5",
        // name "Label_5" gives "Work|Projects"; name "work|projects" gives the same.
        return entry == null ? name : entry.substring(0, entry.lastIndexOf("|")).trim();
    }

    /** The first "path|labelId" entry whose path (ignoring case) or, when byId, label id is the name; null when none. */
    private String findEntry(String name, boolean byId) {
        for (String entry : getFolders()) {
            // The last bar is used because a path may itself contain bars; only the text after it
            // is the label id.
            int sepIndex = entry.lastIndexOf("|");
            // && binds tighter than ||, so byId only gates the id test. The path is trimmed and
            // matched ignoring case, while the id is trimmed and must match exactly. Entries
            // without a bar never match.
            if (sepIndex >= 0 && (entry.substring(0, sepIndex).trim().equalsIgnoreCase(name) || byId && entry.substring(sepIndex + 1).trim().equals(name)))
                return entry;
        }
        return null;
    }

    public String getTargetFolder() {
        return targetFolder.getValue();
    }

    public void setTargetFolder(String value) {
        targetFolder.setValue(value);
    }

    /** The Gmail label used when no other is chosen or exists. */
    public static String getLotusLabel() {
        // The default target folder and the fallback folder entries both come from this name.
        return "IBM Notes";
    }

    public static String getDefaultTargetFolder() {
        return getLotusLabel();
    }

    public boolean isConvertToMime() {
        return convertToMime.getValue();
    }

    public int getIndexConvertedVersion() {
        return indexConverted.getValue();
    }

    public void setIndexConverted(int value) {
        indexConverted.setValue(String.valueOf(value));
    }

    /** Reads a date as CommonUtils.formatDateTime writes it; null when unreadable. */
    public Date parseDate(String value) {
        // Instance wrapper over the same parser used for every date stored in these settings.
        return CommonUtils.parseDateTime(value);
    }

    //------------------------
    // Contacts

    private BooleanSetting    contSyncEnabled =   new BooleanSetting("Contacts.", props, "SyncEnabled",           false, null);
    /**
     * Enum settings are given the enum class, so they can turn stored text back into a constant.
     */
    private EnumSetting<SyncMode> contSyncMode =  new EnumSetting<SyncMode>("Contacts.", props, "SyncMode",       SyncMode.OneWayLotusToGoogle, null, SyncMode.class);
    private BooleanSetting    contOneWayRestore = new BooleanSetting("Contacts.", props, "OneWayRestore",         false, null);
    private BooleanSetting    contSyncRemoved =   new BooleanSetting("Contacts.", props, "SyncRemoved",           false, null);
    private EnumSetting<AddrBookType> contLotusDbType = new EnumSetting<AddrBookType>("Contacts.", props, "LotusDbType", AddrBookType.LocalMainAddressBook, null, AddrBookType.class);
    private BooleanSetting    contDbOnServer =    new BooleanSetting("Contacts.", props, "DbOnServer",            false, null);
    private StringSetting     contDbServer =      new StringSetting("Contacts.", props, "DbServer",               "",    null);
    private StringSetting     contDbPath =        new StringSetting("Contacts.", props, "DbPath",                 "",    null);
    private EnumSetting<ContactsGroupType> contGroupType = new EnumSetting<ContactsGroupType>("Contacts.", props, "GroupType", ContactsGroupType.Categories, null, ContactsGroupType.class);
    private BooleanSetting    contMoveToMyContacts = new BooleanSetting("Contacts.", props, "MoveToMyContacts",   false, null);
    private BooleanSetting    contCategsSyncAll = new BooleanSetting("Contacts.", props, "CategsSyncAll",         true,  null);
    private BooleanSetting    contCategsSyncEmpty = new BooleanSetting("Contacts.", props, "CategsSyncEmpty",     false, null);
    private BooleanSetting    contCategsSyncNew = new BooleanSetting("Contacts.", props, "CategsSyncNew",         false, null);
    private BooleanSetting    contSkipEmpty =     new BooleanSetting("Contacts.", props, "SkipEmpty",             false, null);
    private StringListSetting contCategs =        new StringListSetting("Contacts.", props, "Categs",                    null);
    private StringListSetting contCategsSelected = new StringListSetting("Contacts.", props, "CategsSelected",           null);
    private StringListSetting contCategsSystSelected = new StringListSetting("Contacts.", props, "CategsSystSelected",   null);
    private EnumSetting<ContactsFirstTimeMode> contactsFirstTimeMode = new EnumSetting<ContactsFirstTimeMode>("Contacts.", props, "FirstTimeMode", ContactsFirstTimeMode.Merge, null, ContactsFirstTimeMode.class);
    private BooleanSetting    contactsFirstSyncDone = new BooleanSetting("Contacts.", props, "FirstSyncDone",     false, null);
    private MapSetting        contactSyncTimes =  new MapSetting("Contacts.", props, "SyncTimes",                        null);

    public boolean isContSyncEnabled() {
        return contSyncEnabled.getValue();
    }

    public void setContSyncEnabled(boolean value) {
        contSyncEnabled.setValue(value);
    }

    public SyncMode getContSyncMode() {
        return contSyncMode.getValue();
    }

    public void setContSyncMode(SyncMode value) {
        contSyncMode.setValue(value);
    }

    public boolean isContOneWayRestore() {
        return contOneWayRestore.getValue();
    }

    public void setContOneWayRestore(boolean value) {
        contOneWayRestore.setValue(value);
    }

    public boolean isContSyncRemoved() {
        return contSyncRemoved.getValue();
    }

    public void setContSyncRemoved(boolean value) {
        contSyncRemoved.setValue(value);
    }

    public AddrBookType getContLotusDbType() {
        return contLotusDbType.getValue();
    }

    public void setContLotusDbType(AddrBookType value) {
        contLotusDbType.setValue(value);
    }

    public boolean isContDbOnServer() {
        return contDbOnServer.getValue();
    }

    public void setContDbOnServer(boolean value) {
        contDbOnServer.setValue(value);
    }

    public String getContDbServer() {
        return contDbServer.getValue();
    }

    public void setContDbServer(String value) {
        contDbServer.setValue(value);
    }

    public String getContDbPath() {
        return contDbPath.getValue();
    }

    public void setContDbPath(String value) {
        contDbPath.setValue(value);
    }

    public ContactsGroupType getContGroupType() {
        return contGroupType.getValue();
    }

    public void setContGroupType(ContactsGroupType value) {
        contGroupType.setValue(value);
    }

    public boolean isContMoveToMyContacts() {
        return contMoveToMyContacts.getValue();
    }

    public void setContMoveToMyContacts(boolean value) {
        contMoveToMyContacts.setValue(value);
    }

    public boolean isContCategsSyncAll() {
        return contCategsSyncAll.getValue();
    }

    public void setContCategsSyncAll(boolean value) {
        contCategsSyncAll.setValue(value);
    }

    public boolean isContCategsSyncEmpty() {
        return contCategsSyncEmpty.getValue();
    }

    public void setContCategsSyncEmpty(boolean value) {
        contCategsSyncEmpty.setValue(value);
    }

    public boolean isContCategsSyncNew() {
        return contCategsSyncNew.getValue();
    }

    public void setContCategsSyncNew(boolean value) {
        contCategsSyncNew.setValue(value);
    }

    public boolean isContSkipEmpty() {
        return contSkipEmpty.getValue();
    }

    public void setContSkipEmpty(boolean value) {
        contSkipEmpty.setValue(value);
    }

    /** A fresh copy; empty when nothing is stored. */
    public ArrayList<String> getContCategs() {
        // Shares listOrEmpty with the two getters below, so callers never have to test for null.
        return listOrEmpty(contCategs);
    }

    public void setContCategs(ArrayList<String> value) {
        contCategs.setValues(value);
    }

    public ArrayList<String> getContCategsSelected() {
        return listOrEmpty(contCategsSelected);
    }

    public void setContCategsSelected(ArrayList<String> value) {
        contCategsSelected.setValues(value);
    }

    public ArrayList<String> getContCategsSystSelected() {
        return listOrEmpty(contCategsSystSelected);
    }

    public void setContCategsSystSelected(ArrayList<String> value) {
        contCategsSystSelected.setValues(value);
    }

    private static ArrayList<String> listOrEmpty(StringListSetting setting) {
        ArrayList<String> values = setting.getValues();
        // Only a null list is replaced, with a new empty one; otherwise the list from getValues is
        // returned as it is.
        return values == null ? new ArrayList<String>() : values;
    }

    public ContactsFirstTimeMode getContactsFirstTimeMode() {
        return contactsFirstTimeMode.getValue();
    }

    /** Takes the three first-time radio buttons; with none set the mode is Merge. */
    public void setFirstTimeModeFlags(boolean merge, boolean lotusOverwrites, boolean googleOverwrites) {
        // Checked in order: merge, then Notes overwrites, then Google overwrites. With several
        // flags set, the first one wins; with none set, the result is Merge.
        contactsFirstTimeMode.setValue(merge ? ContactsFirstTimeMode.Merge
                : lotusOverwrites ? ContactsFirstTimeMode.LotusOverwrites
                : googleOverwrites ? ContactsFirstTimeMode.GoogleOverwrites : ContactsFirstTimeMode.Merge);
    }

    public boolean isContactsFirstSyncDone() {
        return contactsFirstSyncDone.getValue();
    }

    public void setContactsFirstSyncDone(boolean value) {
        contactsFirstSyncDone.setValue(value);
    }

    /** Fills syncDates from the store; on a first run it stays empty, so every contact counts as changed. */
    public void loadContactSyncTimes(boolean firstRun) {
        // Cleared first, so entries loaded earlier never survive a reload.
        syncDates.clear();
        if (firstRun)
            return;
        // Keys must be DocType constant names. save writes them with toString, so the round trip
        // holds only while that gives the constant name; valueOf throws IllegalArgumentException
        // otherwise. An unreadable Notes time becomes a null date.
        for (Map.Entry<String, Map.Entry<String, Date>> entry : contactSyncTimes.getEntries().entrySet())
            syncDates.put(ContactTypes.DocType.valueOf(entry.getKey()), new AbstractMap.SimpleEntry<Date, Date>(CommonUtils.parseDateTime(entry.getValue().getKey()), entry.getValue().getValue()));
    }

    /** Parent folders the new-folder dialog always offers. */
    public static String[] getFolderOptions() {
        // A new one-element array on each call.
        return new String[] { getDefaultTargetFolder() };
    }

    /**
     * The names of the account's own Google contact groups; the system groups have their own
     * check boxes.
     */
    public ArrayList<String> getGoogleCategories() throws Exception {
        // Asks for up to 10000 groups in a single feed request; groups beyond that are not listed.
        // Service and network errors propagate to the caller.
        ContactGroupFeed feed = ContactHelper.createContactsService(this).getFeed(
                getFormattedUrl("https://www.google.com/m8/feeds/groups/%s/full?max-results=10000"), ContactGroupFeed.class);
        ArrayList<String> names = new ArrayList<String>();
        for (ContactGroupEntry group : feed.getEntries()) {
            // System groups are skipped; getCategoryName names those instead.
            if (!group.hasSystemGroup())
                names.add(group.getTitle().getPlainText());
        }
        return names;
    }

    /** The display name of a Google system group id ("", when the id is no system group's). */
    public static String getCategoryName(String groupId) {
        // The ids and names arrays are parallel: the name at each index belongs to the id at that
        // index, so both must change together.
        String[] ids = {"/base/6", "/base/d", "/base/e", "/base/f"};
        String[] names = {"My Contacts", "Friends", "Family", "Coworkers"};
        // A null id skips the loop and gives "".
        for (int i = 0; groupId != null && i < ids.length; i++) {
            // Matched as a suffix, so a full group address ending in "/base/d" gives "Friends".
            if (groupId.endsWith(ids[i]))
                return names[i];
        }
        return "";
    }
}
