/*
 * Shows the application's log files in a modal dialog: a list of files in the data directory's Log
 * folder, newest first, beside a text pane that shows the selected file. Selecting a list entry
 * calls showLog, which reads the file into the pane in chunks and then starts a one-second Swing
 * timer whose LogTailer appends any bytes added to the file later. The list model and logPaths are
 * filled together, so list index i and logPaths index i name the same file. A right-click menu on
 * the list copies the folder path, opens the folder, or starts an e-mail that names the selected
 * file.
 */
package Forms;

import Syncronization.Settings.Settings;

import Forms.base.OwnedDialog;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;

import Utils.CommonUtils;
import Utils.errors.SyncException;
import Utils.ui.EditorPopupMenu;

import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Properties;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextPane;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.Timer;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.StyledDocument;

import org.apache.log4j.Logger;

public final class LogViewer extends OwnedDialog {
    /**
     * Log4j returns the same Logger instance for the same name, so this class writes to the shared
     * "mainlogger" logger.
     */
    private static Logger logger = Logger.getLogger("mainlogger");

    private JPanel contentPanel;
    private JButton okButton;
    private JTextPane logTextPane;
    private JList fileList;

    /**
     * Absolute paths in the same order as the list model entries, so a selected list index is used
     * directly as an index here. Items are only ever added, and loadLogFiles is called once from
     * the constructor.
     */
    private ArrayList<String> logPaths = new ArrayList<String>();
    /**
     * Index of the file now shown, or -1 before any file has loaded; showLog compares against it
     * to skip reloading the same entry.
     */
    private int currentIndex = -1;

    /**
     * Set by loadLogFiles and read later by the three context menu actions.
     */
    String logDirectory;

    // Timer to reload current file.
    private volatile Timer reloadTimer = null;

    /**
     * Builds the layout, wires the close paths, selection and menu handlers, then loads the file
     * list, which also shows the newest file. A failure while loading is logged and reported, but
     * the dialog is still built.
     */
    public LogViewer(Window owner, Settings settings) {
        super(owner, "Postbridge Log Viewer");

        // Build the form layout.
        contentPanel = new JPanel();
        // Two rows in one column: the split pane goes in the first row and the button row in the
        // second.
        contentPanel.setLayout(new GridLayoutManager(2, 1, new Insets(10, 10, 10, 10), -1, -1, false, false));
        contentPanel.setPreferredSize(new Dimension(700, 600));
        JPanel buttonsPanel = new JPanel();
        buttonsPanel.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), -1, -1, false, false));
        contentPanel.add(buttonsPanel, new GridConstraints(1, 0, 1, 1, 0, 3, 3, 1, null, null, null));
        // The spacer fills the first column of the button row, so the OK panel in the second
        // column sits at the right edge.
        buttonsPanel.add(new Spacer(), new GridConstraints(0, 0, 1, 1, 0, 1, 6, 1, null, null, null));
        JPanel okPanel = new JPanel();
        okPanel.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
        buttonsPanel.add(okPanel, new GridConstraints(0, 1, 1, 1, 0, 3, 3, 3, null, null, null));
        okButton = new JButton();
        okButton.setText("OK");
        okPanel.add(okButton, new GridConstraints(0, 0, 1, 1, 0, 1, 3, 0, null, null, null));
        JPanel splitPanel = new JPanel();
        splitPanel.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
        contentPanel.add(splitPanel, new GridConstraints(0, 0, 1, 1, 0, 3, 3, 3, null, null, null));
        JSplitPane splitPane = new JSplitPane();
        splitPanel.add(splitPane, new GridConstraints(0, 0, 1, 1, 0, 3, 3, 3, null, new Dimension(200, 200), null));
        JScrollPane listScrollPane = new JScrollPane();
        listScrollPane.setMinimumSize(new Dimension(150, 22));
        splitPane.setLeftComponent(listScrollPane);
        fileList = new JList();
        fileList.setMinimumSize(new Dimension(150, 0));
        fileList.setPreferredSize(new Dimension(150, 0));
        // Single selection means getSelectedIndex names exactly one file or is -1.
        fileList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        listScrollPane.setViewportView(fileList);
        JScrollPane textScrollPane = new JScrollPane();
        splitPane.setRightComponent(textScrollPane);
        logTextPane = new JTextPane();
        logTextPane.setRequestFocusEnabled(true);
        logTextPane.setVerifyInputWhenFocusTarget(false);
        logTextPane.setMinimumSize(new Dimension(500, 25));
        logTextPane.setEnabled(true);
        logTextPane.setEditable(true);
        logTextPane.putClientProperty("charset", "");
        textScrollPane.setViewportView(logTextPane);

        final LogViewer viewer = this;

        setContentPane(contentPanel);
        // Being modal, showing the dialog blocks its caller until dispose runs.
        setModal(true);
        getRootPane().setDefaultButton(okButton);
        setIconImages(SettingsDialog.loadIconImages());

        // On close button pressed.
        okButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent e) {
                onOK();
            }
        });

        // The window close box does nothing by itself; windowClosing calls onOK instead, so OK,
        // Escape and the close box all end in the same dispose.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);

        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(final WindowEvent e) {
                onOK();
            }
        });

        // Escape works while any component inside the content panel has focus.
        contentPanel.registerKeyboardAction(new ActionListener() {
                                                @Override
                                                public void actionPerformed(ActionEvent e) {
                                                    onOK();
                                                }
                                            },
                KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
                JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);

        // Listen selection of file.
        fileList.addListSelectionListener(new ListSelectionListener() {
            @Override
            public void valueChanged(ListSelectionEvent e) {
                try {
                    // Dragging the selection fires several adjusting events; only the final one
                    // loads a file. A cleared selection gives -1, which showLog ignores.
                    if (!e.getValueIsAdjusting()) {
                        showLog(fileList.getSelectedIndex(), false);
                    }
                } catch (IOException ex) {
                    logger.error(CommonUtils.getErrorMessage(ex), ex);
                    JOptionPane.showMessageDialog(null,
                            "Error: " + CommonUtils.getErrorMessage(ex),
                            "Error",
                            JOptionPane.ERROR_MESSAGE, null);
                }
            }
        });

        // Load list of log files.
        try {
            loadLogFiles();
        } catch (Exception ex) {
            logger.error(CommonUtils.getErrorMessage(ex), ex);
            JOptionPane.showMessageDialog(viewer,
                    "Error: " + CommonUtils.getErrorMessage(ex),
                    "Error",
                    JOptionPane.ERROR_MESSAGE, null);

        }

        // Copy log file path in clipboard.
        copyPathItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Copies the log folder path, not the selected file's path.
                StringSelection stringSelection = new StringSelection(logDirectory);
                Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
                clipboard.setContents(stringSelection, null);
            }
        });

        // Open log files folder.
        openFolderItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                try {
                    Desktop.getDesktop().open(new File(logDirectory));
                } catch (Throwable ex) {
                    logger.error(CommonUtils.getErrorMessage(ex), ex);
                }
            }
        });

        // Send file to support.
        sendFileItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                try {
                    // The body names the full path of the selected file and adds the system
                    // properties below, each on its own indented line, so the text can be pasted
                    // into the mail.
                    String fileName = (String)fileList.getSelectedValue();
                    StringBuilder env = new StringBuilder();
                    env.append("\nSystem Environment:");
                    Properties p = System.getProperties();
                    String[] properties = {
                            "java.runtime.version",
                            "os.arch",
                            "os.name",
                            "os.version",
                            "sun.arch.data.model",
                            "java.library.path",
                            "java.class.path",

                    };
                    // A property missing from the system properties is written as "null" by string
                    // concatenation.
                    for(String property : properties) {
                        env.append("\n\t"
                                + property
                                + ": "
                                + p.getProperty(property));
                    }

                    // Mail to support.
                    Desktop.getDesktop().mail(
                            new URI(
                                    "mailto:support@postbridge.example?subject="
                                            + CommonUtils.urlEncode("Postbridge log.")
                                            + "&"
                                            + "body="
                                            + CommonUtils.urlEncode("Please attach the following file here: \n"
                                            + CommonUtils.combinePath(logDirectory, fileName)
                                            + "\n\n\n"
                                            + env.toString())
                            )
                    );

                } catch (Exception ex) {
                    logger.warn("Error: " + CommonUtils.getErrorMessage(ex));
                    JOptionPane.showMessageDialog(viewer,
                            CommonUtils.getErrorMessage(ex),
                            "Error",
                            JOptionPane.ERROR_MESSAGE);
                }
            }
        });

        // The menu items appear in the order they are added here.
        popupMenu.add(copyPathItem);
        popupMenu.add(openFolderItem);
        popupMenu.add(sendFileItem);

        fileList.addMouseListener(new PopupListener());
        // An AWT PopupMenu has to be added to a component before it can be shown on it.
        fileList.add(popupMenu);

        // Built once: the menu attaches itself to the pane and shows on a right-button press.
        new EditorPopupMenu(logTextPane);

        // Cleanup timer on destroy.
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosed(WindowEvent e) {
                // Runs after dispose, so no tailer keeps firing and appending to a closed dialog.
                if (reloadTimer != null) {
                    reloadTimer.stop();
                    reloadTimer = null;
                }
            }
        });

    }

    // Close the viewer.
    private void onOK() {
        // dispose triggers windowClosed, which stops the reload timer.
        dispose();
    }

    private void loadLogFiles() throws SyncException, IOException {
        DefaultListModel listModel = new DefaultListModel();

        // getDataDir is expected to end with a separator, since "Log" is appended directly.
        logDirectory = Settings.getDataDir() + "Log";
        File dir = new File(logDirectory);
        File[] paths = dir.listFiles();

        // Load list of files.
        ArrayList<LogFileInfo> infoArr = new ArrayList<LogFileInfo>();
        // Collects the listing in reverse order; the sort that follows is stable, so files with
        // equal modification times keep this reversed order.
        for (int idx = paths.length - 1; idx >= 0; idx--) {
            infoArr.add(new LogFileInfo(paths[idx]));
        }

        // Sort files by modified date.
        LogFileInfo[] logFileInfoArr = infoArr.toArray(
                new LogFileInfo[infoArr.size()]);

        // Returns 1 when the first file is older, so larger lastModified values come first: times
        // 300, 100, 200 sort to 300, 200, 100.
        Arrays.sort(logFileInfoArr, new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                LogFileInfo info1 = (LogFileInfo)o1;
                LogFileInfo info2 = (LogFileInfo)o2;

                if (info1.lastModified < info2.lastModified) {
                    return 1;
                } else if (info1.lastModified > info2.lastModified) {
                    return -1;
                }

                return 0;

            }
        });

        // Add log names to control's list.
        for (LogFileInfo info: logFileInfoArr) {
            listModel.addElement(info.fileName);
            logPaths.add(info.filePath);
        }

        // Setting the model clears any selection; the first entry is then the newest file.
        fileList.setModel(listModel);
        if (logPaths.size() > 0) {
            // Setting the selection fires the list listener, which calls showLog(0, false); index
            // 0 forces caret keeping, and once currentIndex is 0 the call on the next line returns
            // at once.
            fileList.setSelectedIndex(0);
            showLog(0, true);
        }
    }

    /**
     * Show log with specified index from
     * logPaths[] array.
     * @param index - index in logPaths[] array.
     * @param keepCaretPosition - should caret on same position
     * after update if it can be done.
     * @throws IOException - throws IOException if log can't be opened.
     */
    private void showLog(final int index, boolean keepCaretPosition)
            throws IOException {

        // Selecting the entry already shown, or clearing the selection (-1), does nothing, so the
        // text, the caret and the tailing are left alone.
        if (index == currentIndex || index < 0) {
            return;
        }
        // Counts characters already flushed into the document; it is both the next insert offset
        // and the measure for the size limit.
        int inserted = 0;
        String path = "";

        try {

            // The first entry keeps the caret where it is instead of jumping to the top.
            if (index <= 0) {
                keepCaretPosition = true;
            }

            // Stop reload timer (if exists).
            if (reloadTimer != null) {
                // Stops the previous file's tailer first, so it cannot append to the pane after it
                // has been cleared for the new file.
                reloadTimer.stop();
                reloadTimer = null;
            }

            // Set Wait cursor.
            setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

            // Clear old data.
            logTextPane.setText("");
            // From here on the pane is read-only.
            logTextPane.setEditable(false);

            // Get file path from list of logPaths.
            path = logPaths.get(index);

            StyledDocument document = logTextPane.getStyledDocument();
            BufferedReader reader = new BufferedReader(
                    new FileReader(path));

            StringBuilder builder = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                builder.append(line);
                builder.append("\n");

                // Only flushed text counts, so the limit is tested in about 50,000-character
                // steps: after about 20 flushes inserted passes 1,000,000, then the next line gets
                // the notice appended and reading stops, and the insert after the loop writes
                // both.
                if (inserted > 1000000) {
                    builder.append("\n");
                    builder.append("--- THIS VIEWER CAN DISPLAY 1 MB ONLY ---");
                    builder.append("\n");
                    break;
                }

                // Insert 50K limited string buffer.
                if (builder.length() > 50 * 1000) {
                    // Chunked inserts keep each document update bounded instead of building one
                    // string for the whole file.
                    document.insertString(inserted, builder.toString(), null);
                    inserted += builder.length();
                    builder = new StringBuilder();
                }
            }
            reader.close();
            // Writes whatever is left after the last flush, including the size notice when the
            // limit was reached.
            document.insertString(inserted, builder.toString(), null);

            // Reset caret position.
            if (!keepCaretPosition) {
                logTextPane.setCaretPosition(0);
            }

            // Update current index.
            currentIndex = index;

        } catch (BadLocationException ex) {
            // currentIndex is not updated on failure, so selecting the same entry again tries to
            // load it once more.
            logger.error(CommonUtils.getErrorMessage(ex) + ". Inserted: " + inserted, ex);
            JOptionPane.showMessageDialog(this,
                    "Error: " + CommonUtils.getErrorMessage(ex) + ". Inserted: " + inserted,
                    "Error",
                    JOptionPane.ERROR_MESSAGE, null);
        } catch (OutOfMemoryError ex) {
            // The pane is emptied so the partly loaded text is not left on screen.
            logger.error(CommonUtils.getErrorMessage(ex) + ". Inserted: " + inserted, ex);
            JOptionPane.showMessageDialog(this,
                    "Error: " + CommonUtils.getErrorMessage(ex) + ". Inserted: " + inserted,
                    "Error",
                    JOptionPane.ERROR_MESSAGE, null);
            logTextPane.setText("");
            logTextPane.repaint();
        } finally {

            // Remove wait cursor.
            setCursor(Cursor.getDefaultCursor());

            // Tail the file to show lines appended later.
            if (path != null && path.length() > 0) {
                // Starts even after a caught error, as long as a path was picked. A Swing Timer
                // calls the tailer on the event dispatch thread, so the document is changed on the
                // UI thread.
                reloadTimer = new javax.swing.Timer(1000, new LogTailer(path));
                reloadTimer.start();
            }
        }
    }

    /**
     * Records a file's name, absolute path and modification time once, so the sort compares stored
     * values instead of asking the file system again.
     */
    final class LogFileInfo {
        String fileName;
        String filePath;
        long lastModified;

        public LogFileInfo(File file) {
            fileName = file.getName();
            filePath = file.getAbsolutePath();
            lastModified = file.lastModified();
        }
    }

    /**
     * Each tick compares the file's length with the length seen last time and appends only the new
     * bytes, decoded as UTF-8, to the end of the pane.
     */
    final class LogTailer implements ActionListener {
        private String path;
        /**
         * Zero until the first tick, so that tick only records the current length as the baseline
         * and appends nothing.
         */
        private long lastLength = 0;

        LogTailer(String path) {
            this.path = path;
        }

        @Override
        public void actionPerformed(final ActionEvent e) {
            long length = 0;
            try {
                File file = new File(path);
                length = file.length();
                // Example: tick one sees 5,000 bytes and stores 5,000; tick two sees 5,200, reads
                // 200 bytes from offset 5,000 and appends them. If the file gets shorter, nothing
                // is read and the smaller length becomes the new baseline.
                if (lastLength > 0 && lastLength < length) {
                    FileInputStream fileInputStream = new FileInputStream(file);
                    try {
                        // The cast to int is safe only while the growth between two ticks fits in
                        // an int.
                        int size = (int)(length - lastLength);
                        byte[] data = new byte[size];
                        // Positions the stream at the first byte not yet shown.
                        fileInputStream.skip(lastLength);
                        int readed = fileInputStream.read(data, 0, data.length);

                        if (readed > 0) {
                            // Only the bytes read are decoded; the rest is read on a later tick.
                            String dataString = new String(data, 0, readed, Charset.forName("UTF-8"));
                            StyledDocument document = logTextPane.getStyledDocument();
                            document.insertString(document.getLength(), dataString, null);
                            // Moves the baseline only past the bytes actually read.
                            length = lastLength + readed;
                        }
                    } finally {
                        fileInputStream.close();
                    }
                }
            } catch (Exception ex) {
                logger.warn("Can't read log file: " + CommonUtils.getErrorMessage(ex));
            }

            // Updated even when reading failed, so a failed read is not retried.
            lastLength = length;
        }
    }

    /**
     * Opens the list's context menu at the mouse position.
     */
    final class PopupListener extends MouseAdapter
    {
        @Override
        public void mousePressed(MouseEvent e)
        {
            // Some platforms report the popup trigger on press and others on release, so both
            // events go through the same check.
            mouseReleased(e);
        }

        @Override
        public void mouseReleased(MouseEvent e)
        {
            if(e.isPopupTrigger())
            {
                popupMenu.show(fileList, e.getX(), e.getY());
            }
        }
    }
    /**
     * Field initializers run before the constructor body, so these menu objects already exist when
     * the constructor adds listeners to them, even though they are declared last.
     */
    private PopupMenu popupMenu = new PopupMenu("Context Menu");

    private MenuItem copyPathItem = new MenuItem("Copy Log Path");
    private MenuItem openFolderItem = new MenuItem("Open Log Folder");
    private MenuItem sendFileItem = new MenuItem("Send Selected File to Support");

}
