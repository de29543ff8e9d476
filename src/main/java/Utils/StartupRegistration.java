/*
 * Adds or removes a per-user entry that relaunches the program at login, choosing the mechanism
 * from the OS that ContactUtil reports. apply takes one of three branches: on Windows it runs reg
 * through run, while on macOS and other systems it writes a file with write or removes it with
 * delete. Every branch relaunches the same command, which commandLine builds from the running
 * Java, the absolute class path and MAIN_CLASS. Failures reach the caller as IOException, and the
 * log line is written only after the branch completes.
 */
package Utils;

import Contacts.ContactUtil;
import Forms.AboutForm;
import Syncronization.Settings.Settings;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Starts the program when the user logs in, through the mechanism of the running OS: the
 * registry Run key on Windows, a LaunchAgent on macOS, an XDG autostart entry elsewhere.
 */
public final class StartupRegistration {
    private static final Logger log = Logger.getLogger("mainlogger");
    private static final String MAIN_CLASS = "MainDialog";
    private static final String RUN_KEY = "HKCU\\Software\\Microsoft\\Windows\\CurrentVersion\\Run";
    private static final String AGENT_LABEL = "example.notebridge.mail";

    /**
     * Adds (enabled) or removes the start-up entry for the current user.
     */
    public static void apply(boolean enabled) throws IOException, InterruptedException {
        // The relaunch must start in this same directory: on Windows it is passed as -Duser.dir,
        // in the plist as WorkingDirectory and in the desktop entry as Path.
        String workDir = System.getProperty("user.dir");
        Settings.CurrentOS.System os = ContactUtil.currentOperatingSystem();
        if (os == Settings.CurrentOS.System.WINDOWS) {
            if (enabled) {
                StringBuilder value = new StringBuilder();
                // javaw.exe starts the program without a console window.
                for (String arg : commandLine("javaw.exe", "-Duser.dir=" + workDir)) {
                    // Each argument is wrapped in backslash-escaped quotes so that reg receives
                    // plain double quotes around it, and a path with spaces stays one argument in
                    // the stored value.
                    value.append(value.length() > 0 ? " " : "").append("\\\"").append(arg).append("\\\"");
                }
                // /f overwrites an existing value without asking, so enabling again replaces the
                // entry.
                run(true, "reg", "add", RUN_KEY, "/v", AboutForm.PRODUCT_NAME, "/t", "REG_SZ", "/d", value.toString(), "/f");
            }
            else {
                // Fails when the value is absent, which is the wanted state.
                run(false, "reg", "delete", RUN_KEY, "/v", AboutForm.PRODUCT_NAME, "/f");
            }
        }
        else if (os == Settings.CurrentOS.System.MAC) {
            File plist = new File(System.getProperty("user.home"), "Library/LaunchAgents/" + AGENT_LABEL + ".plist");
            if (enabled) {
                StringBuilder sb = new StringBuilder();
                sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
                sb.append("<!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\" \"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">\n");
                sb.append("<plist version=\"1.0\">\n<dict>\n");
                sb.append("  <key>Label</key><string>").append(AGENT_LABEL).append("</string>\n");
                sb.append("  <key>ProgramArguments</key>\n  <array>\n");
                for (String arg : commandLine("java")) {
                    // escapeHtml escapes &, <, > and ", so a path containing them still gives
                    // valid XML.
                    sb.append("    <string>").append(IoUtils.escapeHtml(arg)).append("</string>\n");
                }
                sb.append("  </array>\n");
                sb.append("  <key>WorkingDirectory</key><string>").append(IoUtils.escapeHtml(workDir)).append("</string>\n");
                // RunAtLoad has launchd start the program as soon as the agent is loaded, which
                // happens at login.
                sb.append("  <key>RunAtLoad</key><true/>\n</dict>\n</plist>\n");
                write(plist, sb.toString());
            }
            else {
                delete(plist);
            }
        }
        else {
            // A missing or empty XDG_CONFIG_HOME falls back to ~/.config, as the XDG base
            // directory rules say.
            String configHome = System.getenv("XDG_CONFIG_HOME");
            if (CommonUtils.isNullOrEmpty(configHome)) {
                configHome = System.getProperty("user.home") + File.separator + ".config";
            }
            File entry = new File(configHome, "autostart" + File.separator + AboutForm.PRODUCT_NAME + ".desktop");
            if (enabled) {
                StringBuilder exec = new StringBuilder();
                for (String arg : commandLine("java")) {
                    // Desktop entry quoting: each argument in double quotes, with \ " ` $ escaped
                    // (the backslashes doubled once more for the string value).
                    String quoted = arg.replace("\\", "\\\\").replace("\"", "\\\"").replace("`", "\\`").replace("$", "\\$");
                    // The second doubling undoes the string-value unescaping done before Exec is
                    // parsed. For example, a"b becomes a\"b and is written as a\\"b; the reader
                    // turns this back into a\"b, and Exec quoting then yields a"b.
                    exec.append(exec.length() > 0 ? " " : "").append('"').append(quoted.replace("\\", "\\\\")).append('"');
                }
                write(entry, "[Desktop Entry]\nType=Application\nName=" + AboutForm.PRODUCT_NAME + "\nExec=" + exec
                        + "\nPath=" + workDir + "\nTerminal=false\nX-GNOME-Autostart-enabled=true\n");
            }
            else {
                delete(entry);
            }
        }
        log.info("Start with the system " + (enabled ? "enabled." : "disabled."));
    }

    /**
     * The command that starts this program again: the running Java with the absolute class path.
     */
    private static List<String> commandLine(String javaName, String... options) {
        StringBuilder classPath = new StringBuilder();
        // Class path entries are made absolute so the relaunch does not depend on how relative
        // paths resolve.
        for (String item : System.getProperty("java.class.path").split(File.pathSeparator)) {
            classPath.append(classPath.length() > 0 ? File.pathSeparator : "").append(new File(item).getAbsolutePath());
        }
        List<String> command = new ArrayList<String>();
        // The Java running now is reused, with javaName choosing the binary (javaw.exe or java).
        command.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + javaName);
        command.addAll(Arrays.asList(options));
        command.add("-cp");
        command.add(classPath.toString());
        command.add(MAIN_CLASS);
        return command;
    }

    private static void run(boolean mustSucceed, String... command) throws IOException, InterruptedException {
        // Merging stderr into stdout and draining it before waitFor keeps a chatty child from
        // blocking on a full pipe, and the collected text goes into the error message.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        InputStream in = process.getInputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) > 0) {
            output.write(buffer, 0, n);
        }
        int exitCode = process.waitFor();
        // When mustSucceed is false, a non-zero exit is ignored.
        if (exitCode != 0 && mustSucceed) {
            throw new IOException("Can't register the program to start with the system: " + output.toString().trim());
        }
    }

    private static void write(File file, String text) throws IOException {
        File dir = file.getParentFile();
        // The LaunchAgents or autostart folder is created on first use.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Can't create folder " + dir.getPath());
        }
        // Any existing file is overwritten, and the writer is closed in finally even when the
        // write fails.
        Writer writer = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
        try {
            writer.write(text);
        }
        finally {
            writer.close();
        }
    }

    private static void delete(File file) throws IOException {
        // A file that does not exist counts as already removed, matching the reg delete case.
        if (file.exists() && !file.delete()) {
            throw new IOException("Can't delete " + file.getPath());
        }
    }
}
