/*
 * Runs one queued sync task on a pool thread: it checks the run's shared failure and cancel state,
 * waits out any shared backoff, builds a Gmail-backed worker with createPusher, then pushes the
 * task's file, applies folder changes or updates the index, depending on the action. Each path is
 * then marked done or failed on the Synchronizer. Rate-limit and I/O errors raise the
 * GoogleSyncThread's backoff counter, and other exceptions are recorded as the run's failure,
 * which every later task checks before doing anything. run catches every Throwable and logs it.
 * findStoredDate scans index entries in batches of ten for a stored date tagged with a given
 * Google id.
 */
package Syncronization;

import Syncronization.Settings.Settings;

import Syncronization.Sync.GmailSynchronizer;
import Syncronization.Sync.SyncWorker;

import Utils.CommonUtils;
import Utils.errors.ConfigException;
import Syncronization.Sync.SyncWorker.AbortException;
import Utils.PasswordCipher;
import Utils.errors.SyncIoException;

import Xml.Index.EmailIndexEntry;
import Xml.Index.EmailsIndex;

import com.google.api.client.googleapis.json.GoogleJsonResponseException;

import java.net.HttpURLConnection;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map.Entry;

import org.apache.log4j.Logger;

public final class FilePushTask implements Runnable {

    private static Logger LOG = Logger.getLogger("mainlogger");

	/**
	 * The queued item that supplies the action, file paths, size and display name.
	 */
	private Synchronizer.SyncStatusListener task;
	/**
	 * The owning manager thread, whose failure and backoff state is shared by all tasks of the
	 * run.
	 */
	private GoogleSyncThread worker;
    private Synchronizer synchronizer;
	private EmailsIndex index;
    private Settings settings;
    private String accountName;

	public FilePushTask(Synchronizer.SyncStatusListener task,
                        GoogleSyncThread worker, Synchronizer synchronizer,
                        EmailsIndex index, Settings settings, String accountName) {
		this.task = task;
		this.worker = worker;
		this.synchronizer = synchronizer;
		this.index = index;
        this.settings = settings;
        this.accountName = accountName;
	}

	@Override
	public final void run() {
        try {

            // Passing null only reads the failure without registering this thread as finished, so
            // a failure from any earlier task stops this one before it does any work.
            if (worker.checkFailure(null) != null) {
                return;
            }
            if (synchronizer.isCancelled()) {
                return;
            }

            // Uses the last four characters of the display name when it is longer than four,
            // otherwise the file path; for example "Inbox/report" gives "port".
            String threadName = task.getDisplayName() != null && task.getDisplayName().length() > 4 ? task.getDisplayName().substring(task.getDisplayName().length() - 4, task.getDisplayName().length()) : task.getFilePath();
			Thread.currentThread().setName("ASM Pusher " + threadName + " " + Thread.currentThread().getId() + " ");

            long startTime = new Date().getTime();
            long size = 0;

            LOG.debug("  Started: " + (task.getDisplayName() != null && task.getDisplayName().length() > 0 ? task.getDisplayName() : task.getFilePath()) + (task.getSize() <= 0 ? "" : ". Size: " + task.getSize()) + ". Type: " + task.getAction());

            // applyBackoff may sleep while holding the shared counter lock, so concurrent tasks
            // wait in turn; an interrupt here goes straight to the outer catch and is only logged.
            worker.applyBackoff();

            SyncWorker pusher = null;
            try {

                // Any failure building the pusher ends the task quietly; createPusher already
                // logged and recorded it unless it was a config or interrupt error.
                try {
                    pusher = createPusher(synchronizer, worker, task, settings, index, false, accountName);
                } catch (Exception e) {
                    // treated the same as no pusher
                }
                if (pusher == null) {
                    return;
                }

                // Size is captured only once a pusher exists, so a task that ends early logs its
                // finish without a size.
                size = task.getSize();

                boolean labeled = false;

                // The task's own path comes first and the second path after it; the loop relies on
                // this order, because only the first entry is pushed.
                List<String> filePaths = new ArrayList<String>();
                filePaths.add(task.getFilePath());
                if (!CommonUtils.isNullOrEmpty(task.getSecondFilePath())) {
                    filePaths.add(task.getSecondFilePath());
                }

                for (String path : filePaths) {
                    boolean backoff = false;
                    boolean markDone = false;
                    try {
                        // Only the first path is pushed; once it succeeds, later paths (the second
                        // file) are just marked done without a push of their own. A push skipped
                        // for a cancel or failure marks nothing done.
                        if (! labeled) {
                            labeled = PushOneFileToGoogle(path, pusher);
                        }
                        markDone = labeled;
                    } catch (GoogleJsonResponseException e) {
                        // 429 is Too Many Requests and is handled like a SyncIoException, by
                        // backing off.
                        if (e.getStatusCode() == 429) {
                            backoff = true;
                        } else if (e.getStatusCode() == HttpURLConnection.HTTP_ENTITY_TOO_LARGE) {
                            LOG.warn("Can't process file: " + path, e);
                            markDone = true;
                        } else {
                            // Any other HTTP error leaves markDone false, reaches the outer catch,
                            // is recorded as the run failure and is rethrown to the final logging
                            // catch.
                            throw e;
                        }
                    } catch (SyncIoException e) {
                        backoff = true;
                    } catch(AbortException e) {
                        markDone = false;

                        // An abort marks the task's own file, not the current path, as failed with
                        // true, where the backoff case passes false, and skips any remaining path.
                        synchronizer.markFileFailed(task.getFilePath(), true);
                        break;

                    } finally {
                        // A 429 or SyncIoException marks the task file failed as retryable, raises
                        // the shared backoff and stops the remaining paths.
                        if (backoff) {
                            synchronizer.markFileFailed(task.getFilePath(), false);
                            worker.incrementBackoff();
                            markDone = false;
                        }
                        // A restore is never marked done here even on success; a 413 still marks
                        // the path done, so the file is not retried; any other failure marks
                        // nothing done.
                        if (markDone && task.getAction() != Synchronizer.Action.RestoreEmailToGoogle) {
                            synchronizer.markFileDone(path);
                        }
                    }
                    if (backoff) {
                        break;
                    }
                }
            } catch(Exception e){
                // recordFailure keeps only the first failure of the run, so later tasks and the
                // manager loop stop; rethrowing hands it to the logging catch below.
                worker.recordFailure(e);
                throw e;
            } finally {
                // Elapsed time in seconds with at most two decimals; for example 1234 ms prints
                // "1.23".
                DecimalFormat df = new DecimalFormat("#0.##");
                LOG.debug("  Finished: " + (task.getDisplayName() != null && task.getDisplayName().length() > 0 ? task.getDisplayName() : task.getFilePath()) + ". Spent: " + df.format((new Date().getTime() - startTime) / 1000.0) + (size <= 0 ? "" : ". Size: " + size));
            }
        }
        catch(Throwable e) {
            LOG.error("Error in PushOneFileToGoogle.run: " + CommonUtils.getErrorMessage(e), e);
        }
	}

    /** False when the push is skipped because the run was cancelled or has failed. */
    private boolean PushOneFileToGoogle(String filePath, SyncWorker pusher) throws Exception {

		// Failure and cancel are checked again because either can change after run's checks and
		// during the backoff sleep.
		if (worker.checkFailure(null) != null) {
			return false;
        }
		if (synchronizer.isCancelled()) {
            return false;
        }

		try {
            // Sync and restore push the file at filePath; UpdateFolders and CheckGoogleDocs ignore
            // filePath; any other action throws, which run records as the run failure.
            if (task.getAction() == Synchronizer.Action.Sync ||
                    task.getAction() == Synchronizer.Action.RestoreEmailToGoogle) {

                pusher.pushFile(filePath);
            }
            else if (task.getAction() == Synchronizer.Action.UpdateFolders) {
                pusher.applyFolderChanges();
            }
            else if (task.getAction() == Synchronizer.Action.CheckGoogleDocs) {
                pusher.updateIndex();
            }
            else {
                throw new Exception("Task type " + task.getAction() + " is not supported.");
            }
		} catch (Throwable e) {
            // Aborts are rethrown without logging, because run handles them by marking the file
            // failed.
            if (! (e instanceof AbortException)) {
                final String errorMessage = CommonUtils.getErrorMessage(e);
                // A SyncIoException whose message lacks "Utils.errors.SyncIoException" is logged without its stack trace to
                // keep routine rate errors short.
                LOG.error("Error in PushOneFileToGoogle. File: " + filePath + ". Message: " + errorMessage, e instanceof SyncIoException && errorMessage != null && !errorMessage.contains("Utils.errors.SyncIoException") ? null : e);
            }
            // Every error is rethrown so that run chooses between backoff, marking done and
            // recording a failure.
            throw e;
        }
        return true;
    }

    /**
     * Returns an initialized GmailSynchronizer, or null when initialize returns false or
     * construction fails. ConfigException and InterruptedException give null without logging or
     * recording. Other errors are rethrown when throwUp is true; otherwise they are logged,
     * recorded as the run failure, and null is returned.
     */
    public static SyncWorker createPusher(
            Synchronizer synchronizer, GoogleSyncThread worker, Synchronizer.SyncStatusListener task,
            Settings settings, EmailsIndex index,
            boolean throwUp, String accountName) throws Exception {

        SyncWorker pusher = null;

        try {

            pusher = new GmailSynchronizer(task, worker, synchronizer, index, settings, accountName);
            if (pusher != null && ((GmailSynchronizer)pusher).initialize()) {
                return pusher;
            }
        }
        catch (Exception e) {
            if (e instanceof ConfigException || e instanceof InterruptedException) {
                // not reported
            }
            else if (throwUp) {
                throw e;
            } else {
                LOG.error(CommonUtils.getErrorMessage(e), e);
                worker.recordFailure(e);
            }
        }
        return null;
    }

	/**
	 * Per-email change flags set once in the constructor: whether to move to trash, whether read
	 * state changed and its new unread value, and whether folders changed, with the previous and
	 * new folder names.
	 */
	public static final class PushOptions {

		private boolean moveToTrash;
		private boolean readChanged;
		private boolean unread;
		private boolean foldersChanged;
		private String[] prevFolders;
		private String[] newFolders;

		PushOptions(boolean moveToTrash, boolean readChanged,
				boolean unread, boolean foldersChanged,
				String[] prevFolders, String[] newFolders) {
			this.moveToTrash = moveToTrash;
			this.readChanged = readChanged;
			this.unread = unread;
			this.foldersChanged = foldersChanged;
			this.prevFolders = prevFolders;
			this.newFolders = newFolders;
		}

		public final boolean getMoveToTrash() {
			return this.moveToTrash;
		}

		public final boolean getReadChanged() {
			return this.readChanged;
		}

		public final boolean getUnread() {
			return this.unread;
		}

		public final boolean getFoldersChanged() {
			return this.foldersChanged;
		}

		public final String[] getPrevFolders() {
			return this.prevFolders;
		}

		public final String[] getNewFolders() {
			return this.newFolders;
		}
	}

    /**
     * Returns the first non-minimum date stored for fileGoogleId in the given field of the
     * entries' descriptions, or null when nothing matches or no pusher could be built. It builds
     * its own pusher under a random account id. Descriptions are read in batches of ten; for
     * example, 23 entries give reads of 10, 10 and 3, and the scan stops after the first batch
     * that contains a match.
     */
    final Date findStoredDate(
            Iterable<Entry<String, EmailIndexEntry>> set, String fileGoogleId, String field) throws Exception {

        Date dateObj = null;

        SyncWorker pusher = createPusher(
                synchronizer, worker, task, settings, index, false, CommonUtils.generateRandomId());
        if (pusher == null) {
            return null;
        }

        List<EmailIndexEntry> entries = new ArrayList<EmailIndexEntry>();

        Iterator<Entry<String, EmailIndexEntry>> iter =
                set.iterator();
        while (iter.hasNext()) {
            entries.add(iter.next().getValue());

            if (entries.size() >= 10) {

                String[] descriptionList = pusher.readDescriptions(
                        entries.toArray(new EmailIndexEntry[entries.size()]), field);

                dateObj = processDescriptionList(fileGoogleId, descriptionList);
                if (dateObj != null) {
                    return dateObj;
                }

                // The list is reused for the next batch, so leftovers below ten are handled after
                // the loop.
                entries.clear();
            }
        }

        // the last, incomplete batch
        if (!entries.isEmpty()) {
            String[] descriptionList = pusher.readDescriptions(
                    entries.toArray(new EmailIndexEntry[entries.size()]), field);

            dateObj = processDescriptionList(fileGoogleId, descriptionList);
            if (dateObj != null) {
                return dateObj;
            }
        }

        return null;
    }

    /**
     * Each non-empty description is decrypted and split on "~". The first part must equal
     * fileGoogleId, ignoring case, and the second is parsed as a date by settings; extra parts are
     * ignored. The first match in array order wins, and a description that cannot be decrypted or
     * parsed is skipped.
     */
    private Date processDescriptionList(String fileGoogleId, String[] descriptionList) {
        for (String description : descriptionList) {
            if (description == null || description.length() <= 0) {
                continue;
            }
            try {
                description = PasswordCipher.decrypt(description);
                String[] parts = description.split("~");
                if (parts.length >= 2) {
                    if (parts[0].equalsIgnoreCase(fileGoogleId)) {
                        Date dateObj = settings.parseDate(parts[1]);
                        // A date equal to Settings.minDate counts as no stored date, so the search
                        // goes on.
                        if (dateObj != null && dateObj.getTime() != Settings.minDate.getTime()) {
                            return dateObj;
                        }
                    }
                }
            } catch (Exception e) {
                // unreadable description, skip it
            }
        }
        return null;
    }
}
