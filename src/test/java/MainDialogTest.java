/*
 * Launches MainDialog in child JVMs that share the test JVM's class path, home directory, services
 * URL, Notes data directory and Google client properties. Their combined output is appended to
 * output.txt in the data directory. startRunning saves settings marked as set up, starts a child
 * and polls until lock.txt exists and sync.log contains the start marker. Each test then starts a
 * second child, plain or with -exit, checks that it ends within 20 seconds, and checks how the
 * first child reacts. tearDown kills every child.
 */
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;

import Syncronization.Settings.Settings;
import Utils.NetUtils;
import Utils.TestEnv;

/**
 * The program started as the README starts it, in child JVMs because it ends with System.exit:
 * one instance at a time, and -exit stopping the running one.
 */
public class MainDialogTest {
    @Rule
    public final TestEnv env = new TestEnv();
    /**
     * Every started process is kept here so tearDown can kill those still running after a failed
     * assertion.
     */
    private final List<Process> children = new ArrayList<Process>();

    @After
    public void tearDown() {
        for (Process child : children)
            child.destroyForcibly();
    }

    @Test
    public void aSecondStartExitsAtOnceWhileTheFirstKeepsRunning() throws Exception {
        Process first = startRunning();
        // waitFor is true only if the second process ended within 20 seconds; its exit code is not
        // checked.
        assertTrue(start().waitFor(20, TimeUnit.SECONDS));
        assertTrue(first.isAlive());
    }

    @Test
    public void exitStopsTheRunningInstance() throws Exception {
        Process running = startRunning();
        assertTrue(start("-exit").waitFor(20, TimeUnit.SECONDS));
        // After the -exit run ends, the running instance must stop within 5 more seconds.
        assertTrue(running.waitFor(5, TimeUnit.SECONDS));
    }

    /** Starts the program after its setup has run and waits until it holds the lock and has logged its start. */
    private Process startRunning() throws Exception {
        Settings settings = env.signedInSettings();
        settings.setWizardRan(true);
        // Saved before the child starts, because the child reads its settings through the shared
        // user.home.
        settings.save();
        Process child = start();
        long end = System.currentTimeMillis() + 60000;
        // Polls every 200 ms for up to 60 seconds, and the assertion below fails if the start
        // never shows.
        while (!started() && System.currentTimeMillis() < end)
            Thread.sleep(200);
        assertTrue(started());
        assertTrue(child.isAlive());
        return child;
    }

    private static boolean started() throws Exception {
        File log = new File(Settings.getDataDir(), "Log" + File.separator + "sync.log");
        // Both the lock file and the start marker in the log are required, so a child that has
        // only created one of them does not count as started.
        return new File(Settings.getDataDir(), "lock.txt").exists() && log.exists()
                && new String(Files.readAllBytes(log.toPath()), "UTF-8").contains(" started -----");
    }

    private Process start(String... args) throws Exception {
        // The java binary of the running JRE starts the child, and the same user.home makes it
        // read the settings and data directory this test prepared.
        List<String> command = new ArrayList<String>(Arrays.asList(
                new File(System.getProperty("java.home"), "bin" + File.separator + "java").getPath(),
                "-cp", System.getProperty("java.class.path"),
                "-Duser.home=" + System.getProperty("user.home"),
                "-D" + NetUtils.SERVICES_URL_PROPERTY + "=" + System.getProperty(NetUtils.SERVICES_URL_PROPERTY),
                "-Dnotes.data=" + env.notesData,
                "-Dgoogle.client.id=" + System.getProperty("google.client.id"),
                "-Dgoogle.client.secret=" + System.getProperty("google.client.secret"),
                "MainDialog"));
        // Program arguments such as -exit follow the main class name.
        command.addAll(Arrays.asList(args));
        // Standard error is merged into standard output and appended to one file, so the output of
        // every child is kept and no child blocks on an unread pipe.
        Process child = new ProcessBuilder(command).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.appendTo(new File(Settings.getDataDir(), "output.txt"))).start();
        children.add(child);
        return child;
    }
}
