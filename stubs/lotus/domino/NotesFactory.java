// Stand-in for the IBM Notes Java API (lotus.domino), written for this project: it serves
// the program's own calls on hand-written data (see DbFile for the data layout).

package lotus.domino;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.BufferedReader;
import java.util.HashMap;
import java.util.Map;

/**
 * Opens sessions on the Notes data directory named by the system property notes.data (default
 * user.home/notesdata). Its notes.ini gives the user (UserName, canonical) and the ID password
 * (Password; empty or absent means none).
 */
public class NotesFactory {

    static File dataDir() {
        String dir = System.getProperty("notes.data");
        return new File(dir != null && dir.length() > 0 ? dir : new File(System.getProperty("user.home"), "notesdata").getPath());
    }

    /** Reads notes.ini as Key=Value lines; keys are case-insensitive, [sections] are skipped. */
    static Map<String, String> readIni(File dir) throws NotesException {
        Map<String, String> ini = new HashMap<String, String>();
        File file = new File(dir, "notes.ini");
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
            try {
                String line;
                while ((line = in.readLine()) != null) {
                    int eq = line.indexOf('=');
                    if (eq > 0 && !line.trim().startsWith("[") && !line.trim().startsWith(";"))
                        ini.put(line.substring(0, eq).trim().toLowerCase(), line.substring(eq + 1).trim());
                }
            } finally {
                in.close();
            }
        } catch (IOException e) {
            throw new NotesException(NotesException.ERR_ERROR, "Notes initialization failed: can't read " + file, e);
        }
        return ini;
    }

    public static Session createSessionWithFullAccess(String password) throws NotesException {
        File dir = dataDir();
        Map<String, String> ini = readIni(dir);
        String expected = ini.get("password");
        // The password is compared with the plain notes.ini Password value, whereas Notes checks
        // it against the user's ID file.
        if (expected != null && expected.length() > 0 && !expected.equals(password))
            throw new NotesException(NotesException.ERR_BAD_PASSWORD,
                    "Wrong Password. (Passwords are case sensitive - be sure to use correct upper and lower case.)");
        String user = ini.get("username");
        if (user == null || user.length() == 0)
            throw new NotesException(NotesException.ERR_ERROR, "No UserName in " + new File(dir, "notes.ini"));
        return new SessionImpl(dir, ini);
    }
}
