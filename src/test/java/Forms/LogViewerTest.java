/*
 * Writes two files into the data directory's Log folder and builds the viewer on the event thread.
 * One file is an older rotated log whose modification time is a day back; the other is a current
 * sync.log. The viewer's private list and text pane are read through SettingsDialogTest.get. The
 * recorded values show that the newer file is listed first and shown on opening, that selecting
 * row 1 switches the text, and that clearing the selection leaves the text unchanged.
 */
package Forms;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JList;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;

import Syncronization.Settings.Settings;
import Utils.TestEnv;

/**
 * The log viewer as the "Full Log" button opens it, on the data directory's Log folder.
 */
public class LogViewerTest {
    @Rule
    public final TestEnv env = new TestEnv();

    @Test
    public void listsTheLogsNewestFirstAndShowsTheSelectedOneUntilAnotherIsSelected() throws Exception {
        File dir = new File(Settings.getDataDir(), "Log");
        dir.mkdirs();
        File older = new File(dir, "sync.log.2026-12-01");
        Files.write(older.toPath(), "older line\n".getBytes("UTF-8"));
        // 86400000 ms is 24 hours, so this file is older than sync.log, which is written just
        // after it.
        older.setLastModified(System.currentTimeMillis() - 86400000L);
        Files.write(new File(dir, "sync.log").toPath(), "newest line\n".getBytes("UTF-8"));

        final Settings settings = new Settings();
        final List<Object> seen = new ArrayList<Object>();
        // invokeAndWait runs the Runnable on the event thread and returns only when it has
        // finished, so every value is in seen before the assertion reads it.
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                LogViewer viewer = new LogViewer(null, settings);
                try {
                    JList<?> files = (JList<?>) SettingsDialogTest.get(viewer, "fileList");
                    JTextPane text = (JTextPane) SettingsDialogTest.get(viewer, "logTextPane");
                    seen.add(files.getModel().getElementAt(0));
                    seen.add(files.getModel().getElementAt(1));
                    seen.add(text.getText());
                    files.setSelectedIndex(1);
                    seen.add(text.getText());
                    // a cleared selection keeps the log shown
                    files.clearSelection();
                    seen.add(text.getText());
                } finally {
                    // The finally block disposes the viewer even when a reflective field lookup
                    // throws.
                    viewer.dispose();
                }
            }
        });

        assertEquals(Arrays.asList("sync.log", "sync.log.2026-12-01", "newest line\n", "older line\n", "older line\n"), seen);
    }
}
