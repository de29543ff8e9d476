/*
 * Runs a sign-in sequence on a shared thread pool, started and stopped from a Swing button.
 * toggleRefresh saves the button's label, relabels it "Stop" and submits a task that calls
 * authenticate. authenticate calls loadSettings, then createSession, then onSessionReady, and
 * stops quietly if either of the first two returns null. Any throwable is logged and handed to
 * onError, and the saved label is put back in every case. Subclasses supply those four hooks, and
 * cancelRefresh stops a run without toggling.
 */
package Forms.Utils;

import Syncronization.Settings.Settings;
import Syncronization.Sync.SyncWorker;

import Utils.CommonUtils;

import java.io.IOException;
import java.text.ParseException;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.swing.JButton;

import org.apache.log4j.Logger;

public abstract class AuthenticationAction {

    private static Logger logger = Logger.getLogger("mainlogger");
    private JButton button;
    /**
     * Label captured when a run starts; put back by authenticate's finally block, by a stopping
     * toggleRefresh and by cancelRefresh.
     */
    private String originalText;
    /**
     * Future of the current run: null before the first run and after toggleRefresh stops one.
     */
    private Future<Object> task;
    /**
     * Static, so numbering runs across all instances: the first run's thread is named
     * "Authentication_0", the next "Authentication_1".
     */
    private static int threadCounter;
    /**
     * Cached pool shared by every instance; idle threads are reused, which is why each run renames
     * its thread.
     */
    private static ExecutorService executor = Executors.newCachedThreadPool();

    protected AuthenticationAction(JButton actionButton) {
        this.button = actionButton;
    }

    private String authenticate() throws Exception {
        // A reused pool thread keeps its last name, so the name is set again at the start of every
        // run.
        Thread.currentThread().setName("Authentication_" + threadCounter++);
        try {
            Settings settings;
            if ((settings = loadSettings()) == null) return null;
            SyncWorker session;
            if ((session = createSession(settings)) == null) return null;
            onSessionReady(session);
        } catch (Throwable ex) {
            logger.error(CommonUtils.getErrorMessage(ex), ex);
            onError(ex);
        } finally {
            // Runs on a null return, on success and after onError alike, so the button never stays
            // on "Stop".
            if (button != null) button.setText(originalText);
        }
        // The Future's value is never read; it is kept only so the run can be checked and
        // cancelled.
        return null;
    }

    protected abstract SyncWorker createSession(Settings settings) throws Exception;

    protected abstract void onSessionReady(SyncWorker session);

    public abstract Settings loadSettings() throws IOException, ParseException;

    protected abstract void onError(Throwable er);

    public final void toggleRefresh() {
        try {

            // A second call while the task still runs stops it and clears the field; once it has
            // finished or was cancelled, the call starts a fresh run.
            if (task != null && !task.isDone()) {

                // cancel(true) interrupts the pool thread, so the hooks see an interrupt rather
                // than being stopped outright.
                if (!task.isCancelled() && !task.isDone()) task.cancel(true);

                if (button != null) button.setText(originalText);
                task = null;
                return;
            }
            if (button != null) {
                originalText = button.getText();
                button.setText("Stop");
            }

            Callable task = new Callable<Object>() {
                @Override
                public Object call() throws Exception {

                    return authenticate();
                }
            };
            // The local Callable shadows the field, so this.task is needed to store the Future.
            this.task = executor.submit(task);
        } catch (Throwable ex) {
            logger.warn("Error in refreshListOfFolders.", ex);
        }
    }

    public final void cancelRefresh() {
        // The task field is left set; being done, it lets the next toggleRefresh start a new run.
        if (task != null && !task.isDone() && !task.isCancelled()) task.cancel(true);
        if (button != null) button.setText(originalText);
    }
}
