package Syncronization;

import Contacts.ContactsEngine;

import Forms.SettingsDialog;

import Syncronization.Settings.Settings;

import Utils.CommonUtils;
import Utils.LotusHelper;
import Utils.PasswordCipher;
import Utils.activation.ActivationManager;
import Utils.errors.ConfigException;
import Utils.errors.SyncException;

import Xml.Index.EmailIndexEntry;
import Xml.Index.EmailsIndex;

import com.google.api.client.auth.oauth2.Credential;

import interfaces.IMainFormListener;
import interfaces.ProgressListener;

import java.awt.Window;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lotus.domino.Database;
import lotus.domino.Document;
import lotus.domino.DocumentCollection;
import lotus.domino.Session;

import org.apache.log4j.Logger;

/**
 * One synchronization run on its own thread: the licence check, then the contacts half and the
 * mail half as the settings enable them. The mail half reads the Notes mails, queues tasks for the
 * GoogleSyncThread and applies the Gmail-side results to Notes on this thread, which owns the
 * Notes session. Counters, progress and status go to the listener.
 */
public final class Synchronizer implements Runnable, ProgressListener {

    static Logger logger = Logger.getLogger("mainlogger");

    /** A Gmail batch takes at most 100 requests, so a batch task carries at most 100 mails. */
    private static final int BATCH_SIZE = 100;
    /** Tasks queued or running at once while mails are read; bounds the temporary files. */
    private static final int MAX_ACTIVE_TASKS = 20;

    public enum SyncType {
        ContAndMail
    }

    public enum SyncInitiator {
        Auto, TrayItem, Button, Settings
    }

    public enum Action {
        Sync, RestoreEmailToGoogle, UpdateFolders, CheckGoogleDocs
    }

    /**
     * One task for the GoogleSyncThread: a Sync task carries one Notes mail, written as a full and
     * a reduced .eml file; an UpdateFolders task the folder, read and deletion changes of indexed
     * mails; a CheckGoogleDocs task the indexed mails whose Gmail state is read back.
     */
    public interface SyncStatusListener {
        Action getAction();
        String getDisplayName();
        /** The full .eml file; a batch task has no file, only this name. */
        String getFilePath();
        /** The .eml file without attachments, pushed when Gmail refuses the full one (413). */
        String getSecondFilePath();
        long getSize();
        String getUnid();
        String getMessageId();
        boolean isRead();
        /** The Notes folders of the mail, such as ($Inbox), Sent or A\B. */
        String[] getFolderPaths();
        /** The Message-IDs the mail refers to, which place it in its Gmail thread. */
        String[] getReferenceIds();
        Date getLotusDate();
        Map<String, FilePushTask.PushOptions> getFolderChanges();
        Map<String, EmailIndexEntry> getPendingDocs();
    }

    private final SyncType syncType;
    private final SyncInitiator initiator;
    private final Window parent;
    private IMainFormListener listener;

    /**
     * Set from another thread by cancel, so the run thread reads it without a lock.
     */
    private volatile boolean cancelled = false;
    private volatile String errorMessage = null;
    private final List<Thread> finishedThreads = new ArrayList<Thread>();

    private Settings settings;
    private Session session;
    private Database database;
    private EmailsIndex index;
    private GoogleSyncThread googleThread;

    /** Tasks waiting for the GoogleSyncThread; also the lock of active. */
    private final LinkedList<Task> queue = new LinkedList<Task>();
    /** Tasks queued or running, until their last file is done or fails for good. */
    private final List<Task> active = new ArrayList<Task>();
    /**
     * Written without the lock but read under it in isFinished; volatile makes the write visible
     * to the GoogleSyncThread.
     */
    private volatile boolean producing = false;
    /**
     * Numbers the batch names across the whole run, so no two batches share a name.
     */
    private int batchCount = 0;
    /** Gmail-side changes for Notes mails, applied on this thread once the tasks are done. */
    private final List<LotusChange> lotusChanges = new ArrayList<LotusChange>();
    /** The Notes mails a Google restore pushes again, or null for a sync. */
    private Collection<String> restoreUnids;

    public Synchronizer(SyncType syncType, SyncInitiator initiator, Window parent) {
        this.syncType = syncType;
        this.initiator = initiator;
        this.parent = parent;
    }

    public final void setListener(IMainFormListener listener) {
        this.listener = listener;
    }

    /** Makes the run a Google restore: only these Notes mails (UNIDs) are pushed to Gmail again. */
    public final void setRestoreUnids(Collection<String> unids) {
        restoreUnids = unids;
    }

    /**
     * Stops the run. The run then ends without onSyncFinished, because the main form reports the
     * cancel itself.
     */
    public final void cancel() {
        cancelled = true;
    }

    @Override
    public final void run() {
        Thread.currentThread().setName("ASM Synchronizer");
        IMainFormListener.SyncStatus status = IMainFormListener.SyncStatus.COMPLETED;
        logger.info("Synchronization started. Type: " + syncType + ". Initiator: " + initiator);
        try {
            settings = new Settings();
            try {
                ActivationManager.ensureActivated(settings);
            } catch (ActivationManager.ExpiredException e) {
                status = IMainFormListener.SyncStatus.LICENSE_EXPIRED_EXCEPTION;
            } catch (ActivationManager.ActivationException e) {
                status = IMainFormListener.SyncStatus.TRIAL_EXCEPTION;
            }
            // A licence failure skips both halves. A restore skips contacts.
            if (status == IMainFormListener.SyncStatus.COMPLETED && settings.isContSyncEnabled() && restoreUnids == null) {
                try {
                    syncContacts();
                } catch (Exception e) {
                    failed("Contacts", e);
                } finally {
                    // The contacts session is closed here; syncMails opens its own.
                    LotusHelper.closeSession(true);
                }
            }
            if (status == IMainFormListener.SyncStatus.COMPLETED && (settings.isMailSyncEnabled() || restoreUnids != null)) {
                try {
                    syncMails();
                } catch (Exception e) {
                    failed("Mail", e);
                } finally {
                    closeMails();
                }
            }
        } catch (Throwable e) {
            // Catches everything, including the ConfigException a cancel throws, so settings are
            // still saved below.
            if (!cancelled) {
                logger.error(CommonUtils.getErrorMessage(e), e);
                setErrorMessage(CommonUtils.getErrorMessage(e));
            }
        } finally {
            try {
                if (settings != null) {
                    settings.save();
                }
            } catch (IOException e) {
                logger.warn("Can't save settings: " + CommonUtils.getErrorMessage(e), e);
            }
        }
        if (cancelled) {
            logger.info("Synchronization cancelled.");
            return;
        }
        // Only a COMPLETED run becomes COMPLETED_WITH_ERROR. A licence status is reported as it
        // is.
        if (errorMessage != null && status == IMainFormListener.SyncStatus.COMPLETED) {
            status = IMainFormListener.SyncStatus.COMPLETED_WITH_ERROR;
            listener.setPendingError(errorMessage);
            listener.showPendingError();
        }
        logger.info("Synchronization finished: " + status);
        listener.onSyncFinished(status);
    }

    /** A failed half is logged and reported at the end; a cancel ends the whole run. */
    private void failed(String half, Exception e) throws ConfigException {
        // A half that failed because of a cancel rethrows as ConfigException. That skips the other
        // half and reaches the outer catch, which does not log it.
        checkCancelled();
        logger.error(half + " synchronization failed: " + CommonUtils.getErrorMessage(e), e);
        // Only the first error is kept and shown.
        if (errorMessage == null) {
            setErrorMessage(CommonUtils.getErrorMessage(e));
        }
    }

    private void syncContacts() throws Exception {
        setStatus(IMainFormListener.SyncStatus.CONT_SYNCHRONIZING);
        ContactsEngine engine = new ContactsEngine(settings, this, !settings.isContactsFirstSyncDone());
        engine.sync();
        // the engine leaves saving its index to the caller; its sync times go with the settings
        engine.index.save();
    }

    private void syncMails() throws Exception {
        checkCancelled();
        setStatus(IMainFormListener.SyncStatus.PREPARING);
        setProgress(0);
        session = LotusHelper.openSession(settings.getLotusPassword(), settings);
        // An empty server name opens the local database.
        database = LotusHelper.getDatabase(session, settings.isLotusLocalDb() ? "" : settings.getLotusServer(),
                settings.getLotusFilePath());
        Credential credential = SettingsDialog.authorizeGoogle(parent, settings, null, false);
        // one index per Notes mail database and Google account
        String indexName = "mail_" + PasswordCipher.encodeBase64(
                (database.getReplicaID() + "_" + settings.getImapUser().toLowerCase()).getBytes("UTF-8"));
        index = new EmailsIndex(Settings.getDataDir() + indexName, database, settings, this);
        FolderList folders = new FolderList(database, this);

        producing = true;
        googleThread = new GoogleSyncThread(this, settings, credential, index, settings.getImapUser());
        googleThread.start();
        try {
            setStatus(IMainFormListener.SyncStatus.SYNCHRONIZING);
            if (restoreUnids != null) {
                restoreMails(folders);
                return;
            }
            Map<String, FilePushTask.PushOptions> changes = new HashMap<String, FilePushTask.PushOptions>();
            List<String> indexed = new ArrayList<String>();
            Set<String> unids = readMails(folders, changes, indexed);
            // All Sync tasks end before the folder-change batches are queued.
            waitForTasks(0);

            setStatus(IMainFormListener.SyncStatus.SYNC_BY_REFS);
            if (settings.isDeleteGoogleEmails()) {
                // unids holds every Notes document, including those outside the sync window. Only
                // mails really gone from Notes are trashed in Gmail.
                addDeletions(unids, changes);
            }
            Task task = null;
            for (Map.Entry<String, FilePushTask.PushOptions> change : changes.entrySet()) {
                task = nextBatch(task, Action.UpdateFolders);
                task.folderChanges.put(change.getKey(), change.getValue());
            }
            if (task != null) {
                addTask(task);
            }
            waitForTasks(0);

            setStatus(IMainFormListener.SyncStatus.SYNC_WAIT_REMAININGS);
            if (settings.isSyncReadMarkToLotus() || settings.isDeleteLotusEmails()) {
                task = null;
                for (String unid : indexed) {
                    // The entry is looked up again because the earlier tasks may have removed its
                    // row. Missing rows are skipped.
                    EmailIndexEntry entry = index.findByUnid(unid);
                    if (entry != null) {
                        task = nextBatch(task, Action.CheckGoogleDocs);
                        task.pendingDocs.put(unid, entry);
                    }
                }
                if (task != null) {
                    addTask(task);
                }
                waitForTasks(0);
            }
            // Runs on this thread after all tasks have ended, because only this thread uses the
            // Notes session.
            applyLotusChanges();
        } finally {
            producing = false;
            // producing goes false first so the GoogleSyncThread sees isFinished and ends.
            googleThread.join();
        }
    }

    /**
     * Queues a Sync task for each new or redated mail of the selected folders inside the sync
     * window and collects the folder and read changes of the indexed ones. Returns the UNIDs of
     * all Notes documents, which tell the deleted mails.
     */
    private Set<String> readMails(FolderList folders, Map<String, FilePushTask.PushOptions> changes,
            List<String> indexed) throws Exception {
        boolean readMarks = LotusHelper.isReadMarksSupported(0);
        Set<String> unread = new HashSet<String>();
        if (readMarks) {
            collectUnids(database.getAllUnreadDocuments(), unread);
        }
        Date since = daysAgo(settings.getSyncOldEmailsDays());
        Date readMarksSince = daysAgo(settings.getSyncReadMarkDays());

        Set<String> unids = new HashSet<String>();
        DocumentCollection docs = database.getAllDocuments();
        int total = docs.getCount();
        Document doc = docs.getFirstDocument();
        while (doc != null) {
            checkCancelled();
            // Progress is taken before the current document is added, so the first document shows
            // 0. For example, 250 of 1000 shows 25.
            setProgress(unids.size() * 100 / total);
            String unid = doc.getUniversalID();
            unids.add(unid);
            Date date = LotusHelper.getMessageDate(doc);
            ArrayList<String> docFolders = folders.getFoldersContaining(unid, settings);
            EmailIndexEntry entry = index.findByUnid(unid);
            // without read marks in Notes, the setting says whether new mails arrive read
            boolean docUnread = readMarks ? unread.contains(unid) : !settings.isMarkAsReadAlways();
            // Skipped are mails older than the sync window, unindexed mails in no selected folder,
            // and sealed mails when encrypted sync is off. An indexed mail that left every folder
            // still reaches the folder comparison.
            if (date.before(since) || (entry == null && docFolders.isEmpty())
                    || (!settings.isSyncLotusEncryptedMails() && doc.hasItem("$Seal"))) {
                // outside the selection
            } else if (entry == null || entry.getLotusTime() == null
                    || entry.getLotusTime().getTime() / 1000 != date.getTime() / 1000) {
                writeMail(doc, unid, date, docFolders, !docUnread, Action.Sync);
            } else {
                indexed.add(unid);
                boolean foldersChanged = !sameFolders(entry.getFolders(), docFolders);
                // A read change counts only when Notes supports read marks, the setting is on and
                // the mail falls inside the read-mark window.
                boolean readChanged = readMarks && settings.isSyncReadMark() && !date.before(readMarksSince)
                        && docUnread != entry.isUnread();
                if (foldersChanged || readChanged) {
                    changes.put(unid, new FilePushTask.PushOptions(false, readChanged, docUnread, foldersChanged,
                            entry.getFolders(), docFolders.toArray(new String[docFolders.size()])));
                }
            }
            // The next document is fetched before recycling the current one, because a recycled
            // document can no longer be used to step through the collection.
            Document next = docs.getNextDocument();
            doc.recycle();
            doc = next;
        }
        return unids;
    }

    /**
     * Pushes the chosen Notes mails to Gmail again. A restore task is never marked done, so the run
     * does not wait for it: its files go once the GoogleSyncThread has ended.
     */
    private void restoreMails(FolderList folders) throws Exception {
        List<Task> tasks = new ArrayList<Task>();
        for (String unid : restoreUnids) {
            Document doc = LotusHelper.getDocumentByUnid(database, unid, true);
            if (LotusHelper.isDocumentValid(doc)) {
                Task task = writeMail(doc, unid, LotusHelper.getMessageDate(doc), folders.getFoldersContaining(unid, settings),
                        doc.getRead(), Action.RestoreEmailToGoogle);
                if (task != null) {
                    tasks.add(task);
                }
            }
        }
        // producing goes false before the join so isFinished can turn true. The files are deleted
        // only after the GoogleSyncThread has ended and can no longer read them.
        producing = false;
        googleThread.join();
        for (Task task : tasks) {
            finishTask(task);
        }
    }

    /** Writes the mail as a full and a reduced .eml file and queues its task; null when it can't be read. */
    private Task writeMail(Document doc, String unid, Date date, List<String> docFolders, boolean read, Action action) throws Exception {
        Task task = new Task(action, File.createTempFile(unid, ".eml").getPath());
        task.secondFilePath = File.createTempFile(unid, ".eml").getPath();
        LotusDocReaderToInputStream reader = new LotusDocReaderToInputStream(settings, session, database, true);
        OutputStream full = new BufferedOutputStream(new FileOutputStream(task.filePath));
        OutputStream reduced = new BufferedOutputStream(new FileOutputStream(task.secondFilePath));
        boolean written = false;
        try {
            reader.writeMessage(doc, full, reduced);
            written = true;
        } catch (Exception e) {
            // one unreadable mail does not stop the others
            logger.warn("Can't convert IBM Notes mail " + unid + ": " + CommonUtils.getErrorMessage(e), e);
        } finally {
            full.close();
            reduced.close();
        }
        if (!written) {
            // The task never reached active, so this only deletes its two temporary files.
            finishTask(task);
            return null;
        }
        task.displayName = LotusHelper.getItemText(doc, "Subject");
        task.size = new File(task.filePath).length();
        task.unid = unid;
        task.messageId = reader.getMessageId(doc);
        task.read = read;
        task.folderPaths = docFolders.toArray(new String[docFolders.size()]);
        task.referenceIds = LotusHelper.getReferenceIds(database, doc);
        task.lotusDate = date;
        addTask(task);
        // Back-pressure: after each mail at most 20 tasks stay active, which caps the temporary
        // .eml pairs on disk at about 21.
        waitForTasks(MAX_ACTIVE_TASKS);
        return task;
    }

    /** Indexed mails gone from Notes go to the Gmail trash. */
    private void addDeletions(Set<String> unids, Map<String, FilePushTask.PushOptions> changes) throws SQLException {
        EmailsIndex.MessageIterable rows = index.iterateMessages(EmailsIndex.SortType.ByUnid, true);
        try {
            for (Map.Entry<String, EmailIndexEntry> row : rows) {
                // Null rows are skipped.
                if (row != null && !unids.contains(row.getKey())) {
                    changes.put(row.getKey(), new FilePushTask.PushOptions(true, false, false, false,
                            row.getValue().getFolders(), null));
                }
            }
        } finally {
            rows.close();
        }
    }

    /**
     * Applies the Gmail read marks and deletions to Notes. A deleted mail is first exported to the
     * backup folder, from which it can be restored.
     */
    private void applyLotusChanges() throws Exception {
        for (LotusChange change : lotusChanges) {
            Document doc = LotusHelper.getDocumentByUnid(database, change.unid, true);
            if (!LotusHelper.isDocumentValid(doc)) {
                continue;
            }
            // A null read mark means Gmail lost or trashed the message.
            if (change.read == null) {
                // The export comes before the removal. If the export throws, the mail stays in
                // Notes.
                LotusHelper.exportDxlToFile(session, doc);
                // true forces the removal even if the document was changed meanwhile.
                doc.remove(true);
                index.deleteByUnid(change.unid);
                listener.incrementIbmMailsDeleted();
            } else {
                if (change.read) {
                    doc.markRead(session.getUserName());
                } else {
                    doc.markUnread(session.getUserName());
                }
                index.updateMessageState(change.unid, change.read, change.historyId);
                listener.incrementIbmMailsUpdated();
            }
            doc.recycle();
        }
    }

    private void closeMails() {
        try {
            if (index != null) {
                index.close();
            }
        } catch (SQLException e) {
            logger.warn("Can't close the mail index: " + CommonUtils.getErrorMessage(e), e);
        }
        // the temporary files of tasks a failure or cancel left behind
        synchronized (queue) {
            // Iterates over a copy because finishTask removes from active.
            for (Task task : new ArrayList<Task>(active)) {
                finishTask(task);
            }
            // Queued tasks are dropped here, so the GoogleSyncThread takes none of them after
            // this.
            queue.clear();
        }
        LotusHelper.closeSession(true);
    }

    private static void collectUnids(DocumentCollection docs, Set<String> unids) throws Exception {
        Document doc = docs.getFirstDocument();
        while (doc != null) {
            unids.add(doc.getUniversalID());
            Document next = docs.getNextDocument();
            doc.recycle();
            doc = next;
        }
    }

    private static boolean sameFolders(String[] indexed, List<String> current) {
        // Order does not matter and names compare without case, so ($Inbox) and ($INBOX) count as
        // the same folder.
        if (indexed.length != current.size()) {
            return false;
        }
        for (String folder : indexed) {
            if (!CommonUtils.containsIgnoreCase(folder, current, false)) {
                return false;
            }
        }
        return true;
    }

    private static Date daysAgo(int days) {
        Calendar calendar = Calendar.getInstance();
        // Keeps the current time of day. For example, 30 gives the same clock time 30 days back,
        // and 0 gives now.
        calendar.add(Calendar.DAY_OF_MONTH, -days);
        return calendar.getTime();
    }

    // task queue of the GoogleSyncThread

    public final SyncStatusListener nextTask() {
        synchronized (queue) {
            return queue.poll();
        }
    }

    /** True once every task is produced and done, so the GoogleSyncThread can stop. */
    public final boolean isFinished() {
        synchronized (queue) {
            return !producing && active.isEmpty();
        }
    }

    /** A file is pushed: the task ends with its last file, and its .eml files are deleted. */
    public final void markFileDone(String path) {
        synchronized (queue) {
            Task task = findTask(path);
            // A batch task has no second file and ends on its first done mark. A mail task ends
            // only when its second path is reported.
            if (task != null && (task.secondFilePath == null || task.secondFilePath.equals(path))) {
                finishTask(task);
            }
        }
    }

    /** A push failed: the task is queued again after the back-off, or dropped when permanent. */
    public final void markFileFailed(String path, boolean permanent) {
        synchronized (queue) {
            Task task = findTask(path);
            if (task == null) {
                return;
            }
            if (permanent) {
                logger.warn("Can't synchronize \"" + task.getDisplayName() + "\". File: " + path);
                finishTask(task);
            } else {
                // A transient failure stays in active, so waitForTasks and isFinished keep
                // counting the task until it succeeds or fails for good.
                queue.add(task);
            }
        }
    }

    /** A task stops its Gmail work once the run is cancelled or has failed. */
    public final boolean isStopped(SyncStatusListener task) {
        // A non-null result of checkFailure(null) counts as a failed GoogleSyncThread.
        return cancelled || (googleThread != null && googleThread.checkFailure(null) != null);
    }

    public final Collection<Thread> getFinishedThreads() {
        return finishedThreads;
    }

    public final void setErrorMessage(String message) {
        errorMessage = message;
    }

    private Task findTask(String path) {
        // Callers must hold the queue lock; both markFile methods do.
        for (Task task : active) {
            if (path.equals(task.filePath) || path.equals(task.secondFilePath)) {
                return task;
            }
        }
        return null;
    }

    private void finishTask(Task task) {
        synchronized (queue) {
            // The lock is reentrant, so this also works when the caller already holds it.
            active.remove(task);
        }
        if (task.action == Action.Sync || task.action == Action.RestoreEmailToGoogle) {
            new File(task.filePath).delete();
            new File(task.secondFilePath).delete();
        }
    }

    private void addTask(Task task) {
        synchronized (queue) {
            // Restore tasks never enter active, so waitForTasks and isFinished ignore them.
            // restoreMails deletes their files itself after the join.
            if (task.action != Action.RestoreEmailToGoogle) {
                active.add(task);
            }
            queue.add(task);
        }
    }

    /** Returns task while it has room, else queues it and starts a new batch task. */
    private Task nextBatch(Task task, Action action) {
        // Both maps count toward the limit, though each batch fills only one. For example, 250
        // changes give batches of 100, 100 and 50. The caller queues the last, partly filled one.
        if (task != null && task.folderChanges.size() + task.pendingDocs.size() < BATCH_SIZE) {
            return task;
        }
        if (task != null) {
            addTask(task);
        }
        // The batch name stands in as filePath. findTask matches it against the path reported
        // back, and finishTask deletes no file for it.
        return new Task(action, action + " batch " + (++batchCount));
    }

    /** Waits until at most limit tasks are left; fails when the GoogleSyncThread has stopped. */
    private void waitForTasks(int limit) throws ConfigException, SyncException, InterruptedException {
        while (true) {
            synchronized (queue) {
                // With limit 0 this waits until every queued or running task has ended.
                if (active.size() <= limit) {
                    return;
                }
            }
            checkCancelled();
            // Without this check, a dead GoogleSyncThread would leave this loop waiting forever.
            if (!googleThread.isAlive()) {
                throw new SyncException("Gmail synchronization stopped.");
            }
            Thread.sleep(100);
        }
    }

    // results of the Gmail side

    public final void onInserted() {
        listener.incrementGoogleMailsAdded();
    }

    public final void onUpdated() {
        listener.incrementGoogleMailsUpdated();
    }

    /** The index row went with the Gmail message, which was moved to the trash. */
    public final void onDeleted() {
        listener.incrementGoogleMailsDeleted();
    }

    /** Gmail lost or trashed the message; the Notes mail is backed up and deleted after the tasks. */
    public final void removeDocument(String unid) {
        // Called from the GoogleSyncThread, hence the lock on the list.
        synchronized (lotusChanges) {
            lotusChanges.add(new LotusChange(unid, null, null));
        }
    }

    /** The Gmail read mark differs; the Notes mail follows after the tasks. */
    public final void updateUnread(String unid, boolean read, BigInteger historyId) {
        synchronized (lotusChanges) {
            lotusChanges.add(new LotusChange(unid, read, historyId));
        }
    }

    // progress, status and the contacts engine's counters

    @Override
    public final void setProgress(int progress) {
        listener.setProgress(progress);
    }

    @Override
    public final void setStatus(IMainFormListener.SyncStatus status) {
        listener.showSyncStatus(status);
    }

    @Override
    public final boolean isCancelled() {
        return cancelled;
    }

    public final void checkCancelled() throws ConfigException {
        if (cancelled) {
            throw new ConfigException();
        }
    }

    /** Called for each contact batch result, so a long batch stops on cancel. */
    public final void tick() throws ConfigException {
        checkCancelled();
    }

    public final void incrementCreated() {
        listener.incrementGoogleContactsAdded();
    }

    public final void googleContactUpdated() {
        listener.incrementGoogleContactsUpdated();
    }

    public final void incrementRemoved() {
        listener.incrementGoogleContactsDeleted();
    }

    public final void lotusContactAdded() {
        listener.incrementIbmContactsAdded();
    }

    public final void lotusContactUpdated() {
        listener.incrementIbmContactsUpdated();
    }

    public final void lotusContactDeleted() {
        listener.incrementIbmContactsDeleted();
    }

    /** A Gmail read mark (read set) or deletion (read null) for one Notes mail. */
    private static final class LotusChange {
        private final String unid;
        private final Boolean read;
        private final BigInteger historyId;

        LotusChange(String unid, Boolean read, BigInteger historyId) {
            this.unid = unid;
            this.read = read;
            this.historyId = historyId;
        }
    }

    private static final class Task implements SyncStatusListener {
        private final Action action;
        private final String filePath;
        private String secondFilePath;
        private String displayName;
        private long size;
        private String unid;
        private String messageId;
        private boolean read;
        private String[] folderPaths;
        private String[] referenceIds;
        private Date lotusDate;
        private final Map<String, FilePushTask.PushOptions> folderChanges = new HashMap<String, FilePushTask.PushOptions>();
        private final Map<String, EmailIndexEntry> pendingDocs = new HashMap<String, EmailIndexEntry>();

        Task(Action action, String filePath) {
            this.action = action;
            this.filePath = filePath;
        }

        public final Action getAction() { return action; }
        /**
         * A batch task has no subject, so its batch name is shown.
         */
        public final String getDisplayName() { return displayName != null ? displayName : filePath; }
        public final String getFilePath() { return filePath; }
        public final String getSecondFilePath() { return secondFilePath; }
        public final long getSize() { return size; }
        public final String getUnid() { return unid; }
        public final String getMessageId() { return messageId; }
        public final boolean isRead() { return read; }
        public final String[] getFolderPaths() { return folderPaths; }
        public final String[] getReferenceIds() { return referenceIds; }
        public final Date getLotusDate() { return lotusDate; }
        public final Map<String, FilePushTask.PushOptions> getFolderChanges() { return folderChanges; }
        public final Map<String, EmailIndexEntry> getPendingDocs() { return pendingDocs; }
    }
}
