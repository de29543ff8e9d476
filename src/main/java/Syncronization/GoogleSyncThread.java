/*
 * Runs the sync manager thread: it first updates the Google folders with a pusher that rethrows
 * its errors. It then polls the Synchronizer for tasks and submits each to a ten-thread pool as a
 * FilePushTask, until a failure is recorded, the run is cancelled or finished, or the poll sleep
 * is interrupted, and then waits on the submitted futures. It holds the state the tasks share: the
 * first recorded failure, a backoff counter that spaces out requests after rate or I/O errors, and
 * a lazily built Gmail client. Pool threads call into it, so that state is guarded by locks.
 */
package Syncronization;

import Syncronization.Settings.Settings;

import Syncronization.Sync.SyncWorker;

import Utils.CommonUtils;
import Utils.NetUtils;
import Utils.google.oauth.OAuthFlow;

import Xml.Index.EmailsIndex;

import Forms.SettingsDialog;

import com.google.api.client.auth.oauth2.Credential;
import com.google.api.services.gmail.Gmail;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.log4j.Logger;

public final class GoogleSyncThread extends Thread {

    private Settings settings;
    private Credential credential;
    private Synchronizer synchronizer;
    private Gmail gmail;
    public ReentrantLock lock = new ReentrantLock();
    private volatile Exception failure = null;
    private EmailsIndex index;
    private String accountName;

	public GoogleSyncThread(Synchronizer synchronizer, Settings settings, Credential credential, EmailsIndex index, String accountName) {
        this.synchronizer = synchronizer;
        this.settings = settings;
        this.credential = credential;
        this.index = index;
        this.accountName = accountName;
	}

    /**
     * The client is built once under this instance's lock, so concurrent callers share one
     * instance.
     */
    public final Gmail getGmail() throws GeneralSecurityException, IOException {
        synchronized (this) {
            if (gmail == null) {
                gmail = buildGmail(credential);
            }
            return gmail;
        }
    }

    public static Gmail buildGmail(
            Credential credential) throws GeneralSecurityException, IOException {

        return new com.google.api.services.gmail.Gmail.Builder(OAuthFlow.newHttpTransport(false),
                OAuthFlow.getJsonFactory(), credential).setApplicationName(OAuthFlow.getAppName())
                .setRootUrl(NetUtils.serviceUrl(Gmail.DEFAULT_ROOT_URL)).build();
    }

    /**
     * "me" is the Gmail API alias for the authenticated user.
     */
    public static String currentUserId() {
		return "me";
	}

	@Override
	public final void run() {

        ExecutorService execService = null;

		try {
            Thread.currentThread().setName("ASM SyncMgr");

            // update the Google folders once before the files are pushed
            {

                SyncWorker pusher = null;
                // With throwUp true, any error other than a config or interrupt error reaches the
                // catch below and ends the run before any task is submitted.
                pusher = FilePushTask.createPusher(
                        synchronizer, this, null, settings, null, true, CommonUtils.generateRandomId());
                if (pusher != null) {
                    SettingsDialog.updateGoogleFolders(pusher, settings, null, true);
                }
            }

            execService = Executors.newFixedThreadPool(10);
            List<Future<?>> futures = new ArrayList<Future<?>>();

            // Passing this thread makes checkFailure add it to the finished threads once a failure
            // exists.
            while (checkFailure(Thread.currentThread()) == null) {
                if (synchronizer.isCancelled()) {
                    // The pool stops accepting work, but tasks already submitted still run and are
                    // waited on below.
                    shutdownService(execService);
					break;
                }

                Synchronizer.SyncStatusListener task = synchronizer.nextTask();
                if (task != null) {
                    futures.add(execService.submit(
                            new FilePushTask(task, this, synchronizer, index, settings, accountName)));
                    // Loops again without sleeping, so a full queue is drained at once.
                    continue;
                }

                // Finished is checked only when no task is waiting, so every queued task is
                // submitted first.
                if (synchronizer.isFinished()) {
                    break;
                }

                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    LOG.error(CommonUtils.getErrorMessage(e), e);
                    break;
                }
            }

            for (Future<?> future : futures) {
                // Blocks until each submitted task has completed, so this thread ends only after
                // its pushes.
                future.get();
            }
        }
        catch (Exception e) {
            recordFailure(e);
            LOG.error(CommonUtils.getErrorMessage(e), e);
        } finally {
            // shutdown lets running tasks finish and does not wait for them.
            shutdownService(execService);
        }
	}

    private static void shutdownService(ExecutorService execService) {
        if (execService == null) {
            return;
        }
        try {
            if (! execService.isShutdown() && ! execService.isTerminated()) {
                execService.shutdown();
            }
        }
        catch (Throwable e) {
            LOG.warn("Error in SyncFilesToGoogle.execServiceShutdown", e);
        }
    }

    /**
     * Only the first exception is kept, but the Synchronizer's error message is overwritten on
     * every call, so it shows the latest one.
     */
    final void recordFailure(Exception ex) {
        synchronized (this) {
            if (failure == null) {
                failure = ex;
            }
            synchronizer.setErrorMessage(CommonUtils.getErrorMessage(ex));
        }
    }

    /**
     * Returns the first recorded failure or null. With a thread and a recorded failure, it also
     * logs that thread's stack and adds it to the Synchronizer's finished threads under that
     * collection's lock.
     */
    final Exception checkFailure(Thread thread) {
        synchronized (this) {
            if (failure != null && thread != null) {
                synchronized (synchronizer.getFinishedThreads()) {
                    LOG.debug("Finishing thread: " + thread.getName() + ". Stack: \n" + CommonUtils.getStackTraceText(thread));
                    synchronizer.getFinishedThreads().add(thread);
                }
            }

            return failure;
        }
    }

    /**
     * A one-element array serves as both the counter and the lock that guards it.
     */
    private final long[] backoffCounter = new long[1];

    final void incrementBackoff() {
        synchronized (backoffCounter) {
            ++backoffCounter[0];
        }
    }

    /**
     * Sleeps twice the counter in seconds, then lowers it by one, all while holding the lock, so
     * callers queue behind each other; for example, counter 3 sleeps 6 s and leaves 2, and the
     * next caller sleeps 4 s.
     */
    final void applyBackoff() throws InterruptedException {
        synchronized (backoffCounter) {
            if (backoffCounter[0] <= 0) {
                return;
            }
            Thread.sleep((backoffCounter[0] << 1) * 1000);
            --backoffCounter[0];
            if (backoffCounter[0] < 0) {
                backoffCounter[0] = 0;
            }
        }
    }

    private static Logger LOG = Logger.getLogger("mainlogger");
}
