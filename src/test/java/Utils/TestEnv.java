package Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.stream.Stream;

import org.junit.rules.ExternalResource;

import com.google.api.client.auth.oauth2.StoredCredential;

import Syncronization.Settings.Settings;
import standin.StandInServer;

/**
 * A test's own world: a temporary user home (the data directory), a copy of the example Notes data
 * folder, the loopback stand-in for the Google services, and a stored Google sign-in, so the
 * program's code runs against them and no test touches a real user's files or the network.
 */
public final class TestEnv extends ExternalResource {
    private static final String CLIENT_ID = "test-client";

    public File notesData;
    public StandInServer server;

    /** Sets the data directory, the Notes data folder and the service address for this test. */
    @Override
    protected void before() throws Exception {
        File home = Files.createTempDirectory("sync-home").toFile();
        // The data directory follows user.home, so every test starts with an empty one.
        System.setProperty("user.home", home.getPath());
        notesData = new File(home, "notesdata");
        // Tests edit this copy, never stubs/notes-data itself.
        copyTree(Paths.get("stubs", "notes-data"), notesData.toPath());
        redateMails(new File(notesData, "mail/jdoe.nsf"));
        System.setProperty("notes.data", notesData.getPath());
        server = StandInServer.start(0, "1.0");
        System.setProperty(NetUtils.SERVICES_URL_PROPERTY, server.getBaseUrl());
        // The client id also names the stored credential file below.
        System.setProperty("google.client.id", CLIENT_ID);
        System.setProperty("google.client.secret", "test-secret");
    }

    /** Settings signed in to the stand-in's account with the example Notes password, saved. */
    public Settings signedInSettings() throws Exception {
        Settings settings = new Settings();
        settings.setImapUser(server.getAccount());
        settings.setLotusPassword("secret");
        settings.save();
        storeCredential(server.getAccount());
        return settings;
    }

    /** Writes the credential file a past sign-in leaves, so no browser step is needed. */
    private void storeCredential(String email) throws IOException {
        File dir = new File(Settings.getDataDir(), "OAuth");
        dir.mkdirs();
        // Valid for one more hour (3600000 ms).
        StoredCredential credential = new StoredCredential()
                .setAccessToken("stored-access").setRefreshToken("stored-refresh")
                .setExpirationTimeMilliseconds(System.currentTimeMillis() + 3600000L);
        // The file name joins client id and account, for example test-client-<account>.json.
        FileOutputStream out = new FileOutputStream(new File(dir, CLIENT_ID + "-" + email + ".json"));
        com.google.api.client.util.IOUtils.serialize(credential, out);
        out.close();
    }

    /** Closes the Notes session the test opened and stops the stand-in. */
    @Override
    protected void after() {
        LotusHelper.closeSession(false);
        server.stop();
        System.clearProperty(NetUtils.SERVICES_URL_PROPERTY);
    }

    /**
     * Moves the example mails' dates (5 to 8 January 2026) to the last days, inside the 30 days a
     * sync takes in the trial.
     */
    private static void redateMails(File nsf) throws IOException {
        String xml = new String(Files.readAllBytes(nsf.toPath()), "UTF-8");
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd'T'");
        // UTC, so the day written does not depend on the machine's time zone.
        day.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Day d moves to 10 - d days before today: the 5th becomes 5 days ago and the 8th 2 days
        // ago, keeping their order and time of day.
        for (int d = 5; d <= 8; d++)
            xml = xml.replace("2026-01-0" + d + "T", day.format(new Date(System.currentTimeMillis() - (10 - d) * 86400000L)));
        Files.write(nsf.toPath(), xml.getBytes("UTF-8"));
    }

    private static void copyTree(Path from, Path to) throws IOException {
        try (Stream<Path> paths = Files.walk(from)) {
            // Files.walk lists a directory before its contents, so each target folder exists
            // before files are copied into it.
            for (Path p : (Iterable<Path>) paths::iterator) {
                Path target = to.resolve(from.relativize(p).toString());
                if (Files.isDirectory(p))
                    Files.createDirectories(target);
                else
                    Files.copy(p, target, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }
}
