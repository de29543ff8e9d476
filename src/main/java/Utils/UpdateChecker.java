package Utils;

import Forms.AboutForm;
import Syncronization.Settings.Settings;

import java.awt.Window;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;

import javax.swing.JOptionPane;

import org.apache.log4j.Logger;

/**
 * Asks the update server for the latest version and tells the user when a newer one exists.
 */
public final class UpdateChecker {
    private static final Logger log = Logger.getLogger("mainlogger");

    /** Answers GET with one line: the latest version number, e.g. "1.2". */
    private static final String UPDATE_URL = "https://www.vendor.example/update/latest";
    /**
     * Used as both the connect and the read timeout, and each limit applies on its own.
     */
    private static final int TIMEOUT_MILLIS = 15000;

    /**
     * Asks the update server, tells whether a newer version exists and records the check date.
     * Without manually, only a newer version is reported; failures are just logged.
     * @param connectionSettings settings whose proxy is used for the request
     * @param settings settings that receive the check date
     * @return true when settings changed (the check succeeded and its date was recorded); the
     *         caller saves them
     */
    public static boolean checkForUpdate(Window owner, boolean manually, Settings connectionSettings, Settings settings) {
        String latest;
        try {
            latest = readLatestVersion(connectionSettings);
        }
        catch (Exception e) {
            // Every exception ends here, a malformed answer included, so a failed check returns
            // false and leaves the settings untouched.
            log.warn("Can't check for update: " + CommonUtils.getErrorMessage(e), e);
            if (manually) {
                JOptionPane.showMessageDialog(owner, "Can't check for update: " + CommonUtils.getErrorMessage(e), "Check for Update", JOptionPane.WARNING_MESSAGE);
            }
            return false;
        }
        // Recorded only once a version was read, so a failed check keeps the previous date.
        settings.setCheckForUpdateLast(new Date());
        log.info("Update check: latest version " + latest + ", installed " + AboutForm.VERSION + ".");
        // latest has passed the digit pattern, so every one of its parts parses.
        if (compareVersions(latest, AboutForm.VERSION) > 0) {
            // A newer version is reported even on an automatic check.
            JOptionPane.showMessageDialog(owner, "A new version of " + AboutForm.PRODUCT_NAME + " is available: " + latest
                    + " (installed: " + AboutForm.VERSION + ").", "Check for Update", JOptionPane.INFORMATION_MESSAGE);
        }
        else if (manually) {
            JOptionPane.showMessageDialog(owner, "You have the latest version of " + AboutForm.PRODUCT_NAME + " (" + AboutForm.VERSION + ").",
                    "Check for Update", JOptionPane.INFORMATION_MESSAGE);
        }
        return true;
    }

    private static String readLatestVersion(Settings connectionSettings) throws IOException {
        String url = NetUtils.serviceUrl(UPDATE_URL);
        NetUtils.configureProxy(connectionSettings, url);
        HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
        try {
            con.setConnectTimeout(TIMEOUT_MILLIS);
            con.setReadTimeout(TIMEOUT_MILLIS);
            // The timeouts are set before getResponseCode, which sends the request; set after it
            // they would not apply.
            if (con.getResponseCode() != HttpURLConnection.HTTP_OK) {
                NetUtils.logResponse(con);
                throw new IOException("The update server answered " + con.getResponseCode() + " " + con.getResponseMessage() + ".");
            }
            BufferedReader reader = new BufferedReader(new InputStreamReader(con.getInputStream(), "UTF-8"));
            try {
                String line = reader.readLine();
                // Only the first line counts. It must be dot-separated digits such as "1.2". An
                // empty body reads as null and fails here.
                if (line == null || !line.trim().matches("\\d+(\\.\\d+)*")) {
                    throw new IOException("The update server sent no version number" + (line == null ? "." : ": " + line));
                }
                return line.trim();
            }
            finally {
                reader.close();
            }
        }
        finally {
            // Runs on every path, the error ones included.
            con.disconnect();
        }
    }

    /**
     * Compares dotted version numbers part by part ("1.10" is above "1.9"; missing parts count as 0).
     */
    private static int compareVersions(String a, String b) {
        // Example: "1.10" against "1.9" compares 10 with 9 and gives 1. "1.2" against "1.2.0"
        // gives 0, because the missing part counts as 0.
        String[] partsA = a.split("\\.");
        String[] partsB = b.split("\\.");
        for (int i = 0; i < Math.max(partsA.length, partsB.length); i++) {
            int partA = i < partsA.length ? Integer.parseInt(partsA[i]) : 0;
            int partB = i < partsB.length ? Integer.parseInt(partsB[i]) : 0;
            if (partA != partB) {
                return partA < partB ? -1 : 1;
            }
        }
        return 0;
    }
}
