/*
 * Copies Lotus mail into Gmail and keeps a local email index and the Lotus side in step with Gmail
 * labels, read state and thread ids. pushFile finds any existing Gmail copy by Message-ID plus the
 * X-Lotus-UniversalID header, turns Lotus folders into label ids (creating labels through
 * createFolder, resolveFolderId and createLabel), picks a thread id from the index and Gmail, then
 * inserts or relabels the message and records the result in the index. applyFolderChanges and
 * updateIndex queue many requests into one Gmail batch each, and every batch runs through
 * executeBatch under the context's lock. Folder entries of the form "path|labelId" live in
 * Settings and are shared by listFolders, the label-creation methods and convertFolders. The
 * constructor leaves the worker cancelled, and initialize sets the flag from the synchronizer's
 * state.
 */
package Syncronization.Sync;

import Syncronization.FilePushTask;
import Syncronization.GoogleSyncThread;
import Syncronization.MailHeaders;
import Syncronization.Settings.Settings;
import Syncronization.Synchronizer;

import Utils.CommonUtils;
import Utils.errors.ConfigException;
import Utils.NetUtils;
import Utils.errors.SyncIoException;

import Xml.Index.EmailIndexEntry;
import Xml.Index.EmailsIndex;

import com.google.api.client.googleapis.batch.BatchRequest;
import com.google.api.client.googleapis.batch.json.JsonBatchCallback;
import com.google.api.client.googleapis.json.GoogleJsonError;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.http.FileContent;
import com.google.api.client.http.HttpHeaders;
import com.google.api.services.gmail.Gmail;
import com.google.api.services.gmail.model.Label;
import com.google.api.services.gmail.model.ListLabelsResponse;
import com.google.api.services.gmail.model.ListMessagesResponse;
import com.google.api.services.gmail.model.Message;
import com.google.api.services.gmail.model.MessagePartHeader;
import com.google.api.services.gmail.model.ModifyMessageRequest;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.security.GeneralSecurityException;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLHandshakeException;

import org.apache.log4j.Logger;

/**
 * Gmail-backed worker; all Gmail calls go through the shared context's client and its current user
 * id.
 */
public final class GmailSynchronizer extends SyncWorker {
    /**
     * Shared by the inner callbacks, which log through GmailSynchronizer.LOG.
     */
    static Logger LOG = Logger.getLogger("mainlogger");

    public GmailSynchronizer(final Synchronizer.SyncStatusListener task, final GoogleSyncThread context,
            Synchronizer synchronizer, EmailsIndex emailsIndex, Settings settings, String emailAddress) {
        super(task, context, synchronizer, emailsIndex, settings, emailAddress);
        NetUtils.configureProxy(settings,
                settings.getProxyServiceProtocol() + "://" + settings.getProxyServiceServer());
        // The worker stays cancelled until initialize reads the synchronizer's state.
        cancelled = true;
    }

    /**
     * Readiness check before each task: builds (or reuses) the shared Gmail client and clears the
     * cancelled flag set by the constructor, unless the run has been cancelled meanwhile.
     */
    public final boolean initialize() throws GeneralSecurityException, IOException {
        context.getGmail();
        cancelled = synchronizer.isCancelled();
        return !cancelled;
    }

    @Override
    public final void pushFile(String filePath) throws Exception {
        // A restore still writes to Gmail but skips the index insert further down.
        final boolean isRestore = task.getAction() == Synchronizer.Action.RestoreEmailToGoogle;
        final String unid = task.getUnid();
        Message[] existingMessages = findMessagesByMessageId(task.getMessageId(), unid);
        // When several copies match, only the first one listed is updated.
        Message existingMessage = existingMessages.length <= 0 ? null : existingMessages[0];
        boolean insertNewMessage = (existingMessage == null);
        // Grows across retries so findThreadId never offers a thread that already failed with a
        // JSON error.
        ArrayList<String> excludedThreadIds = new ArrayList<String>();
        int waitAttemnt = 0;
        File file = new File(filePath);
        do {
            Message message = insertNewMessage ? new Message() : existingMessage;
            // Gmail leaves labelIds out for a message without labels.
            List<String> prev = message.getLabelIds() != null ? message.getLabelIds() : new ArrayList<String>(), actual = null;
            // Unread messages get UNREAD; forceInbox is false, so INBOX is added only when the
            // settings ask for it and ($Inbox) is among the folders.
            actual = convertFolders(task.getFolderPaths(), !task.isRead(), false);
            message.setLabelIds(actual);
            // Recomputed on each pass because excludedThreadIds may have grown; a null result
            // leaves threading to Gmail.
            String threadId = findThreadId(task.getMessageId(), task.getReferenceIds(), excludedThreadIds);
            message.setThreadId(threadId);
            FileContent mediaContent = null;
            // The file is only read when inserting; a modify sends no content.
            if (insertNewMessage) {
                if (!file.exists()) {
                    LOG.warn("File " + filePath + " is not found.");
                    throw new AbortException(filePath);
                }
                try {
                    // The upload is typed message/rfc822 so Gmail parses the file as a complete
                    // mail message.
                    mediaContent = new FileContent("message/rfc822", file);
                } catch (Exception e) {
                    LOG.warn("File " + filePath + " is not found by Google API.");
                    throw new AbortException(filePath);
                }
            }
            try {
                if (insertNewMessage) {
                    // setInternalDateSource("dateHeader") makes Gmail take the message's internal
                    // date from its Date header instead of the upload time.
                    message = context.getGmail().users().messages().insert(context.currentUserId(), message,
                            mediaContent).setInternalDateSource("dateHeader").execute();
                } else {
                    // SENT is in the filter for both directions, so modify never adds or removes
                    // it. Example: prev [INBOX, SENT, Label_1] and new [UNREAD, Label_2] give add
                    // [UNREAD, Label_2] and remove [INBOX, Label_1].
                    List<String> addLabelIds = diffLabels(prev, message.getLabelIds(), new String[] { "SENT" });
                    ModifyMessageRequest mods = new ModifyMessageRequest();
                    mods.setAddLabelIds(addLabelIds);
                    mods.setRemoveLabelIds(diffLabels(message.getLabelIds(), prev, new String[] { "SENT" }));
                    // No request is sent when nothing differs; message then stays the object found
                    // by the search.
                    if (mods.getAddLabelIds().size() > 0 || mods.getRemoveLabelIds().size() > 0)
                        message = context.getGmail().users().messages().modify(context.currentUserId(),
                                message.getId(), mods).execute();
                }
            } catch (GoogleJsonResponseException ex) {
                // Only a 404 gets diagnostics and a possible retry; every other status is rethrown
                // below.
                if (ex.getStatusCode() == HttpURLConnection.HTTP_NOT_FOUND) {
                    String extStatus = "";
                    HashMap<String, EmailIndexEntry> prevIndexEntries = null;
                    int exStatusCode = 0;
                    // The thread is looked up only to explain the failure; if that lookup itself
                    // fails with a JSON error the thread is excluded from later searches.
                    if (!CommonUtils.isNullOrEmpty(threadId)) {
                        try {
                            prevIndexEntries = emailsIndex.getMessagesByThreadId(threadId);
                            com.google.api.services.gmail.model.Thread thread = context.getGmail().users().threads()
                                    .get(context.currentUserId(), threadId).setFormat("minimal").execute();
                            extStatus = "id(" + thread.getId() + ") histid(" + thread.getHistoryId() + ") messages("
                                    + thread.getMessages().size() + ")";
                        } catch (Throwable e2) {
                            extStatus = "can't find id \"" + threadId + "\" (" + CommonUtils.getErrorMessage(e2) + ")";
                            if (e2 instanceof GoogleJsonResponseException) {
                                exStatusCode = ((GoogleJsonResponseException) e2).getStatusCode();
                                // Only JSON errors exclude the thread; other failures leave the
                                // next attempt free to pick it again.
                                excludedThreadIds.add(threadId);
                            }
                        }
                    }
                    String fileStatus = "";
                    if (file.exists())
                        fileStatus = fileStatus + "size (" + file.length() + ")";
                    LOG.debug("Can't send message (attempt: " + waitAttemnt + ") \"" + task.getUnid()
                            + "\" to Google (" + ex.getMessage() + ")." + " Prev folers: "
                            + CommonUtils.join(prev, ", ") + ". New folders: "
                            + CommonUtils.join(message.getLabelIds(), ", ") + ". ThreadId: " + extStatus + ". File: "
                            + fileStatus);
                    // Logs the index rows that share the thread id, as unid/googleid/threadid
                    // triples separated by " | ".
                    if (prevIndexEntries != null) {
                        StringBuilder ieStr = new StringBuilder();
                        for (Map.Entry<String, EmailIndexEntry> idx : prevIndexEntries.entrySet()) {
                            if (ieStr.length() > 0)
                                ieStr.append(" | ");
                            ieStr.append("[");
                            ieStr.append("unid: ").append(idx.getValue().getUnid());
                            ieStr.append(", googleid:").append(idx.getValue().getGoogleId());
                            ieStr.append(", googlethreadid").append(idx.getValue().getGoogleThreadId());
                            ieStr.append("]");
                        }
                        LOG.debug("Existing index records: " + ieStr.toString());
                    }
                    // the chosen thread is gone: retry with it excluded
                    if (exStatusCode == HttpURLConnection.HTTP_NOT_FOUND && waitAttemnt++ < 5)
                        continue;
                }
                // Reached for non-404 statuses, for a 404 whose thread lookup did not also return
                // 404, and once the five retries are used up.
                throw ex;
            }
            // Ids are taken from the insert or modify response before the message object is
            // replaced by a full fetch.
            String googleId = message.getId();
            String googleTid = message.getThreadId();
            // A full fetch is needed because the Message-ID stored in the index is read from the
            // headers Gmail holds, not from the task.
            message = fetchMessage(message.getId());
            String messageId = MailHeaders.getHeaderValue(message.getPayload().getHeaders(), "Message-ID",
                    String.class);
            // The index row is written only when the task has a Lotus date, an index is present
            // and the action is not a restore.
            if (task.getLotusDate() != null && emailsIndex != null && !isRestore)
                emailsIndex.insertMessage(unid, task.getLotusDate(), messageId, task.getReferenceIds(),
                        googleId, googleTid, task.getFolderPaths(), null, !task.isRead(),
                        message.getHistoryId());
            // Exactly one of the synchronizer's counters is bumped per successful push.
            if (insertNewMessage) {
                synchronizer.onInserted();
            } else {
                synchronizer.onUpdated();
            }
            return;
        } while (true);
    }

    /**
     * Returns the elements of second that are not in first or filter, compared case-insensitively,
     * in second's order and keeping duplicates of second. Example: first [inbox], second [INBOX,
     * L1], filter [SENT] gives [L1].
     */
    private static List<String> diffLabels(List<String> first, List<String> second, String[] filter) {
        List<String> diff = new ArrayList<String>();
        List<String> exc = new ArrayList<String>(first);
        exc.addAll(Arrays.asList(filter));
        for (String secondLabel : second) {
            boolean found = false;
            for (String firstLabel : exc) {
                if (firstLabel.equalsIgnoreCase(secondLabel)) {
                    found = true;
                    break;
                }
            }
            if (!found)
                diff.add(secondLabel);
        }
        return diff;
    }

    /**
     * Searches Gmail with rfc822msgid for the Message-ID (double quotes stripped so the quoted
     * query stays valid), then fetches each hit's metadata and keeps only those whose
     * X-Lotus-UniversalID equals unid, ignoring case.
     */
    private Message[] findMessagesByMessageId(String messageId, final String unid)
            throws GeneralSecurityException, IOException {
        String query = "rfc822msgid:\"" + messageId.replace("\"", "") + "\"";
        Gmail.Users.Messages usersMsgs = context.getGmail().users().messages();
        ListMessagesResponse listResponse = usersMsgs.list(context.currentUserId()).setQ(query).execute();
        ArrayList<Message> foundMessages = new ArrayList<Message>();
        // Checked before reading getMessages, which Gmail omits when there are no results.
        if (listResponse.getResultSizeEstimate() > 0L) {
            for (Message message : listResponse.getMessages()) {
                Message msg = null;
                try {
                    msg = usersMsgs.get(context.currentUserId(), message.getId()).setFormat("metadata").execute();
                } catch (GoogleJsonResponseException e) {
                    // A message deleted between the list and the get returns 404 and is skipped;
                    // any other error aborts the search.
                    if (e.getStatusCode() != HttpURLConnection.HTTP_NOT_FOUND)
                        throw e;
                    continue;
                }
                if (msg.getPayload() != null && msg.getPayload().getHeaders() != null)
                    for (MessagePartHeader header : msg.getPayload().getHeaders()) {
                        if ("X-Lotus-UniversalID".equalsIgnoreCase(header.getName())
                                && unid.equalsIgnoreCase(header.getValue())) {
                            foundMessages.add(msg);
                            break;
                        }
                    }
            }
        }
        return foundMessages.toArray(new Message[foundMessages.size()]);
    }

    /**
     * All batches sent by this class run one at a time under the context's lock; the finally block
     * releases it even when execute throws, including when a callback throws.
     */
    private void executeBatch(BatchRequest batch) throws IOException {
        this.context.lock.lock();
        try {
            batch.execute();
        } finally {
            this.context.lock.unlock();
        }
    }

    /**
     * Collects candidate thread ids from two index lookups over the message id and its reference
     * ids, drops excluded ones, asks Gmail for each candidate's size in one batch and returns the
     * thread with the most messages. If none survives, it falls back to findExistingThreadId and
     * may return null.
     */
    private String findThreadId(String messageId, String[] referenceIds, ArrayList<String> excludedThreadIds)
            throws Exception {
        ArrayList<String> searchIds = new ArrayList<String>();
        searchIds.add(messageId);
        if (referenceIds != null && referenceIds.length > 0)
            Collections.addAll(searchIds, referenceIds);
        String[] messageIds = searchIds.toArray(new String[searchIds.size()]);
        HashMap<String, Integer> messageMap = this.emailsIndex.findThreadIdsByMessageIds(messageIds);
        HashMap<String, Integer> threadIds = this.emailsIndex.findThreadIdsByIndexedMessageIds(messageIds);
        // The second lookup's counts are added to the first's per thread id, e.g. {T1:1} and
        // {T1:2, T2:1} give {T1:3, T2:1}; the keys are the candidates, while the choice below uses
        // Gmail's own message counts.
        for (Map.Entry<String, Integer> entry : threadIds.entrySet())
            messageMap.put(entry.getKey(),
                    Integer.valueOf(
                            (messageMap.containsKey(entry.getKey()) ? messageMap.get(entry.getKey()) : 0)
                                    + entry.getValue().intValue()));
        for (String excl : excludedThreadIds) {
            if (messageMap.containsKey(excl))
                messageMap.remove(excl);
        }
        // Checked before any network call so a stopped task ends here with ConfigException.
        if (this.synchronizer.isStopped(this.task))
            throw new ConfigException();
        if (messageMap.size() > 0) {
            final HashMap<String, Integer> threadsMsgs = new HashMap<String, Integer>();
            // One batch holds a minimal thread get for every candidate.
            BatchRequest batch = this.context.getGmail().batch();
            for (java.util.Map.Entry<String, Integer> entry : messageMap.entrySet()) {
                String threadId = null;
                try {
                    if (entry != null && entry.getKey() != null)
                        threadId = entry.getKey();
                } catch (Throwable throwable) {
                }
                if (!CommonUtils.isNullOrEmpty(threadId))
                    this.context.getGmail().users().threads().get(this.context.currentUserId(), threadId)
                            .setFormat("minimal").queue(batch,
                                    new JsonBatchCallback<com.google.api.services.gmail.model.Thread>() {
                                        public final void onSuccess(
                                                com.google.api.services.gmail.model.Thread thread, HttpHeaders headers)
                                                throws IOException {
                                            // Threads whose get fails never reach threadsMsgs, so
                                            // a deleted thread cannot be chosen.
                                            threadsMsgs.put(thread.getId(), Integer.valueOf(thread.getMessages().size()));
                                        }

                                        public final void onFailure(GoogleJsonError e, HttpHeaders responseHeaders)
                                                throws IOException {
                                        }
                                    });
            }
            executeBatch(batch);
            // prefer the existing thread with the most messages
            String bestThreadId = null;
            int msgCount = 0;
            // The first entry is always taken, and a later one replaces it only with a strictly
            // larger count. Example: {T1:3, T2:5} picks T2; on a tie the entry met first in
            // HashMap order wins.
            for (Map.Entry<String, Integer> kvp : threadsMsgs.entrySet()) {
                if (!CommonUtils.isNullOrEmpty(bestThreadId) && kvp.getValue().intValue() <= msgCount)
                    continue;
                bestThreadId = kvp.getKey();
                msgCount = kvp.getValue().intValue();
            }
            if (!CommonUtils.isNullOrEmpty(bestThreadId))
                return bestThreadId;
        }
        String existingThreadId = findExistingThreadId(messageIds, excludedThreadIds);
        if (!CommonUtils.isNullOrEmpty(existingThreadId))
            return existingThreadId;
        return null;
    }

    /**
     * Walks the message ids in order; for each one known to the index, syncMessage is forced to
     * confirm a Gmail copy with the same universal id, and the entry's stored thread id is
     * returned unless excluded. Returns null when no id qualifies.
     */
    private String findExistingThreadId(String[] messageIds, ArrayList<String> excludedThreadIds)
            throws SQLException, ParseException, GeneralSecurityException, IOException {
        if (messageIds != null && messageIds.length > 0)
            for (String messageId : messageIds) {
                EmailIndexEntry entry = this.emailsIndex.findByMessageId(messageId);
                if (entry != null && syncMessage(entry, true))
                    if (!CommonUtils.isNullOrEmpty(entry.getGoogleThreadId())) {
                        String threadId = entry.getGoogleThreadId();
                        if (!CommonUtils.isNullOrEmpty(threadId) && !excludedThreadIds.contains(threadId))
                            return threadId;
                    }
            }
        return null;
    }

    /**
     * Fetches with the API's default format, so the full payload and headers are returned.
     */
    private Message fetchMessage(String messageId) throws IOException, GeneralSecurityException {
        return context.getGmail().users().messages().get(context.currentUserId(), messageId).execute();
    }

    /**
     * Null passes through as null; UNREAD is never added here because isUnread is false.
     */
    private List<String> toLabelIds(List<String> folders, boolean forceInbox)
            throws GeneralSecurityException, IOException {
        if (folders == null)
            return null;
        return convertFolders(folders.toArray(new String[folders.size()]), false, forceInbox);
    }

    /**
     * Builds label ids: UNREAD first if unread, then INBOX when ($Inbox) is present and either
     * forceInbox or the inbox setting holds, then one id per folder in input order. Example:
     * ["($Inbox)", "Projects\\Alpha"], unread, inbox setting on gives [UNREAD, INBOX, selected
     * folder name, id of the label under the selected entry at Projects/Alpha].
     */
    private List<String> convertFolders(String[] folders, boolean isUnread, boolean forceInbox)
            throws GeneralSecurityException, IOException {
        ArrayList<String> labels = new ArrayList<String>();
        if (isUnread)
            labels.add("UNREAD");
        if (forceInbox || this.settings.isPutMessageToInbox())
            if (CommonUtils.containsIgnoreCase("($Inbox)", Arrays.asList(folders), false))
                labels.add("INBOX");
        for (String folder : folders) {
            String folderName;
            // ($Inbox) maps to the selected folder name; listFolders stores a label id there when
            // it creates the Lotus label.
            if (folder.equalsIgnoreCase("($Inbox)")) {
                folderName = this.settings.getSelectedFolderName();
            } else {
                String folPath;
                if (folder.equalsIgnoreCase("($Sent)")) {
                    // ($Sent) becomes a Sent sub-label under the selected entry, not Gmail's SENT
                    // system label.
                    folPath = "Sent";
                } else {
                    // Lotus backslash separators become slashes before the path is formatted.
                    folPath = folder.replace("\\", "/");
                }
                String fullPath = MailHeaders.formatPath(this.settings.getSelectedFolderEntry() + "/" + folPath);
                // entries have the form "path|labelId"
                String gFolderPath = createFolder(this.settings, null, fullPath);
                // Everything after the last "|" is the label id; createFolder may create the label
                // first.
                folderName = gFolderPath.substring(gFolderPath.lastIndexOf("|") + 1).trim();
            }
            labels.add(folderName);
        }
        return labels;
    }

    /**
     * Trusts a stored Google id and queries Gmail only when the entry has none.
     */
    private boolean hasMatchingMessage(EmailIndexEntry entry)
            throws GeneralSecurityException, IOException, SQLException {
        return syncMessage(entry, false);
    }

    /**
     * Unless forceSync is set, an entry with a Google id counts as present without any request.
     * Otherwise the messages with the entry's Message-ID are fetched as metadata in one batch, and
     * the newest one whose X-Lotus-UniversalID matches the entry's unid has its id, thread id and
     * history id written to the index. Returns false when Gmail has no such copy; failed gets are
     * dropped silently.
     */
    private boolean syncMessage(EmailIndexEntry entry, boolean forceSync)
            throws GeneralSecurityException, IOException, SQLException {
        if (!forceSync && !CommonUtils.isNullOrEmpty(entry.getGoogleId()))
            return true;
        String query = "rfc822msgid:\"" + entry.getMessageId().replace("\"", "") + "\"";
        Gmail gmail = this.context.getGmail();
        BatchRequest batch = gmail.batch();
        final ArrayList<Message> messages = new ArrayList<Message>();
        JsonBatchCallback<Message> callback = new JsonBatchCallback<Message>() {
            public final void onSuccess(Message message, HttpHeaders responseHeaders) throws IOException {
                messages.add(message);
            }

            public final void onFailure(GoogleJsonError error, HttpHeaders responseHeaders) throws IOException {
            }
        };
        Gmail.Users.Messages usersMsgs = gmail.users().messages();
        ListMessagesResponse listResponse = usersMsgs.list(this.context.currentUserId()).setQ(query).execute();
        // The batch is executed only when it has requests; an empty result goes straight to the
        // false return.
        if (listResponse.getResultSizeEstimate() > 0L) {
            for (Message message : listResponse.getMessages())
                gmail.users().messages().get(this.context.currentUserId(), message.getId()).setFormat("metadata")
                        .queue(batch, callback);
            executeBatch(batch);
        }
        if (messages.size() <= 0)
            return false;
        // newest first
        Collections.sort(messages, new Comparator() {
            public int compare(Object lhs, Object rhs) {
                Message lm = (Message) lhs;
                Message rm = (Message) rhs;
                // Descending by internalDate: a message at 200 sorts before one at 100 because
                // compare returns 1 when the left date is smaller.
                return (lm.getInternalDate().longValue() < rm.getInternalDate().longValue()) ? 1
                        : ((lm.getInternalDate().longValue() > rm.getInternalDate().longValue()) ? -1 : 0);
            }
        });
        // With the list sorted, the newest matching copy is the one recorded when duplicates
        // exist.
        for (Message msg : messages) {
            if (msg.getPayload() != null && msg.getPayload().getHeaders() != null)
                for (MessagePartHeader header : msg.getPayload().getHeaders()) {
                    if ("X-Lotus-UniversalID".equalsIgnoreCase(header.getName())
                            && entry.getUnid().equalsIgnoreCase(header.getValue())) {
                        this.emailsIndex.updateGoogleIds(entry, msg.getId(), msg.getThreadId(), msg.getHistoryId());
                        return true;
                    }
                }
        }
        return false;
    }

    @Override
    public final String[] readDescriptions(EmailIndexEntry[] entries, final String headerName) throws Exception {
        if (entries == null || entries.length <= 0)
            return new String[0];
        Gmail.Users.Messages usersMsgs = this.context.getGmail().users().messages();
        BatchRequest batch = this.context.getGmail().batch();
        final ArrayList<String> headerValues = new ArrayList<String>();
        for (EmailIndexEntry entry : entries) {
            // May query Gmail and update the index for entries that have no stored Google id yet.
            if (hasMatchingMessage(entry)) {
                usersMsgs.get(this.context.currentUserId(), entry.getGoogleId()).setFormat("metadata")
                        .queue(batch, new JsonBatchCallback<Message>() {
                            public final void onSuccess(Message message, HttpHeaders responseHeaders)
                                    throws IOException {
                                // A metadata response without a payload is fetched again
                                // synchronously, unless a header value has already been collected.
                                if (message.getPayload() == null) {
                                    if (headerValues.size() > 0 && !CommonUtils.isNullOrEmpty(headerValues.get(0)))
                                        return;
                                    try {
                                        message = GmailSynchronizer.this.context.getGmail().users().messages()
                                                .get(GmailSynchronizer.this.context.currentUserId(),
                                                        message.getId()).setFormat("metadata").execute();
                                    } catch (GeneralSecurityException e) {
                                        // A failure to build the client skips just this message.
                                        return;
                                    }
                                }
                                for (MessagePartHeader header : message.getPayload().getHeaders()) {
                                    // The first header with that name supplies the value.
                                    if (headerName.equalsIgnoreCase(header.getName())) {
                                        headerValues.add(header.getValue());
                                        break;
                                    }
                                }
                            }

                            public final void onFailure(GoogleJsonError error, HttpHeaders responseHeaders)
                                    throws IOException {
                            }
                        });
            }
        }
        executeBatch(batch);
        return headerValues.toArray(new String[headerValues.size()]);
    }

    @Override
    public final String[] listFolders() throws Exception {
        ListLabelsResponse listResponse = null;
        for (int i = 0; i < 3; i++) {
            try {
                listResponse = context.getGmail().users().labels().list(context.currentUserId()).execute();
                break;
            } catch (SSLHandshakeException e) {
                if (i >= 2)
                    throw e;
                LOG.warn("Can't get Google folders.", e);
            }
        }
        ArrayList<String> gmailFolders = new ArrayList<String>();
        List<Label> labels = (listResponse != null) ? listResponse.getLabels() : null;
        if (labels != null)
            for (Label label : labels) {
                // Only user labels are kept, so system labels such as INBOX or SENT never appear
                // as folders.
                if ("user".equalsIgnoreCase(label.getType()))
                    gmailFolders.add(MailHeaders.formatPath(label.getName()) + "|" + label.getId());
            }
        // When no user labels exist, the Lotus label is created (messages need a real label id)
        // and its id becomes the selected folder.
        if (gmailFolders.size() <= 0) {
            // createLabel appends the new entry to the settings' folder list; the full list is
            // then replaced below.
            String entry = createLabel(Settings.getLotusLabel(), " / ", this.settings);
            gmailFolders.add(entry);
            this.settings.setSelectedFolder(entry.substring(entry.lastIndexOf("|") + 1));
        }
        String[] folders = gmailFolders.toArray(new String[gmailFolders.size()]);
        MailHeaders.sortFolders(folders);
        // Replaces the cached list that findFolderEntry and createLabel consult.
        this.settings.setFolders(folders);
        return folders;
    }

    @Override
    public final String createFolder(Settings settings, String parentFolder, String folderPath)
            throws GeneralSecurityException, IOException {
        // Requests creation under the context monitor, so concurrent calls on one context do not
        // create the same label twice.
        return resolveFolderId(settings, parentFolder, folderPath, true);
    }

    /**
     * Builds the lookup path as the parent's entry plus " / " plus folderPath (just folderPath
     * without a parent), returns the stored "path|labelId" entry when one exists and otherwise
     * creates the label. With mtsync the lookup is repeated inside synchronized(context) so a
     * second caller sees the label the first one created.
     */
    private String resolveFolderId(Settings settings, String parentFolder, String folderPath, boolean mtsync)
            throws GeneralSecurityException, IOException {
        String path = ((parentFolder == null) || (parentFolder.trim().length() <= 0)) ? "" : (settings.getFolderEntryByName(parentFolder)
                + " / ");
        path = path + folderPath;
        String labelPath = settings.findFolderEntry(path);
        if (!CommonUtils.isNullOrEmpty(labelPath))
            return labelPath;
        if (mtsync) {
            synchronized (this.context) {
                labelPath = settings.findFolderEntry(path);
                if (!CommonUtils.isNullOrEmpty(labelPath))
                    return labelPath;
                return createLabel(path, " / ", settings);
            }
        }
        // Used for parent labels from createLabel; when reached through createFolder the caller
        // already holds the context monitor.
        return createLabel(path, " / ", settings);
    }

    /**
     * Creates a Gmail label for a " / "-separated path, first making sure its parent exists, and
     * returns the new "path|labelId" entry after adding it to the settings.
     */
    private String createLabel(String path, String separator, Settings settings)
            throws GeneralSecurityException, IOException {
        if (path.contains(separator)) {
            // create the parent label first unless it already exists
            boolean hasParent = false;
            String[] folders = settings.getFolders();
            for (String folder : folders) {
                String _folder = MailHeaders.formatPath(folder);
                int index = -1;
                // A stored folder is the direct parent only if path starts with it plus the
                // separator and no further separator follows. Example: for "A / B / C" a folder
                // that formats to "A / B" qualifies (no " / " after index 8), while "A" does not
                // because " / " occurs again at index 5.
                if (path.startsWith(_folder + separator) && (index = path.indexOf(separator,
                        _folder.length() + separator.length())) < 0) {
                    hasParent = true;
                    break;
                }
            }
            if (!hasParent) {
                // The parent path drops the last segment, e.g. "A / B / C" gives "A / B";
                // resolveFolderId recurses until an existing ancestor or the top is reached.
                String parentPath = path.substring(0, path.lastIndexOf(separator));
                resolveFolderId(settings, null, parentPath, false);
            }
        }
        // Gmail nests labels by "/" in the name, so the display separator is replaced before
        // creation.
        Label label = new Label()
                .setName(path.replace(separator, "/"))
                .setLabelListVisibility("labelShow")
                .setMessageListVisibility("show");
        label = context.getGmail().users().labels().create(context.currentUserId(), label).execute();
        String labelPath = MailHeaders.formatPath(label.getName()) + "|" + label.getId();
        ArrayList<String> folders = new ArrayList<String>(Arrays.asList(settings.getFolders()));
        // Duplicates are not added; the list is kept sorted so every consumer sees the same order.
        if (!folders.contains(labelPath)) {
            folders.add(labelPath);
            String[] _folders = folders.toArray(new String[folders.size()]);
            MailHeaders.sortFolders(_folders);
            settings.setFolders(_folders);
        }
        return labelPath;
    }

    @Override
    public final void applyFolderChanges() throws Exception {
        BatchRequest batch = this.context.getGmail().batch();
        for (Map.Entry<String, FilePushTask.PushOptions> entry : this.task.getFolderChanges().entrySet()) {
            FilePushTask.PushOptions options = entry.getValue();
            EmailIndexEntry doc = this.emailsIndex.findByUnid(entry.getKey());
            if (doc != null) {
                ArrayList<String> labels = new ArrayList<String>();
                ArrayList<String> lablesToDel = new ArrayList<String>();
                // Only in this branch are folder differences turned into label ids.
                if (options.getFoldersChanged()) {
                    List<String> prevFolders = Arrays.asList(options.getPrevFolders());
                    List<String> newFolders = Arrays.asList(options.getNewFolders());
                    for (String folder : newFolders) {
                        if (!CommonUtils.containsIgnoreCase(folder, prevFolders, false))
                            labels.add(folder);
                    }
                    for (String folder : prevFolders) {
                        if (!CommonUtils.containsIgnoreCase(folder, newFolders, false))
                            lablesToDel.add(folder);
                    }
                    // Added folders may create new labels; removed ones use forceInbox so INBOX is
                    // removed whenever ($Inbox) leaves the folder list, regardless of the inbox
                    // setting.
                    labels = new ArrayList<String>(toLabelIds(labels, false));
                    lablesToDel = new ArrayList<String>(toLabelIds(lablesToDel, true));
                }
                if (options.getMoveToTrash())
                    labels.add("TRASH");
                if (options.getReadChanged()) {
                    if (options.getUnread()) {
                        labels.add("UNREAD");
                    } else {
                        lablesToDel.add("UNREAD");
                    }
                }
                // A label in both lists is dropped from the add list only, so it is still removed.
                // Example: add [UNREAD, L1] and remove [UNREAD] become add [L1], remove [UNREAD].
                ArrayList<String> addedAndRemoved = new ArrayList<String>();
                for (String code : labels) {
                    if (lablesToDel.contains(code)) {
                        addedAndRemoved.add(code);
                        LOG.warn("Label \"" + code
                                + "\" is to be added and removed for one doc. UNID: " + this.task.getUnid());
                    }
                }
                labels.removeAll(addedAndRemoved);
                ModifyMessageRequest mods = new ModifyMessageRequest().setAddLabelIds(labels)
                        .setRemoveLabelIds(lablesToDel);
                // Documents without a matching Gmail message get no request.
                if (hasMatchingMessage(doc))
                    this.context.getGmail().users().messages().modify(this.context.currentUserId(), doc.getGoogleId(),
                            mods).queue(batch, new FolderChangeCallback(doc, entry));
            }
        }
        executeBatch(batch);
    }

    @Override
    public final void updateIndex() throws GeneralSecurityException, IOException, SQLException {
        BatchRequest batch = this.context.getGmail().batch();
        for (Map.Entry<String, EmailIndexEntry> entry : this.task.getPendingDocs().entrySet()) {
            // This ensures getGoogleId is filled before the get is queued; an entry with no Gmail
            // message is skipped.
            if (!syncMessage(entry.getValue(), false))
                continue;
            this.context.getGmail().users().messages()
                    .get(this.context.currentUserId(), entry.getValue().getGoogleId())
                    .setFormat("minimal")
                    .queue(batch, new JsonBatchCallback<Message>() {
                        public final void onSuccess(Message message, HttpHeaders responseHeaders)
                                throws IOException {
                            // With read-mark sync off the response is ignored, trash handling
                            // included.
                            if (GmailSynchronizer.this.settings.isSyncReadMarkToLotus()) {
                                List<String> messageLabels = message.getLabelIds();
                                if (messageLabels == null)
                                    return;
                                // When Lotus deletion is enabled, TRASH removes the Lotus document
                                // and the read state is not compared.
                                if (GmailSynchronizer.this.settings.isDeleteLotusEmails()
                                        && messageLabels.contains("TRASH")) {
                                    GmailSynchronizer.this.synchronizer
                                            .removeDocument(entry.getValue().getUnid());
                                } else {
                                    boolean isUnread = messageLabels.contains("UNREAD");
                                    // Only a difference is reported, passing the Gmail read state
                                    // (true when UNREAD is absent) and the message's history id.
                                    if (isUnread != entry.getValue().isUnread())
                                        GmailSynchronizer.this.synchronizer.updateUnread(
                                                entry.getValue().getUnid(), !isUnread,
                                                message.getHistoryId());
                                }
                            }
                        }

                        public final void onFailure(GoogleJsonError error, HttpHeaders responseHeaders)
                                throws IOException {
                            EmailIndexEntry doc = entry.getValue();
                            int code = error.getCode();
                            // 429 is raised as a SyncIoException rather than an IOException, so
                            // the caller can tell rate limiting apart from other failures.
                            if (code == 429)
                                throw new SyncIoException();
                            // A message gone from Gmail removes the Lotus document only when
                            // deletion is enabled; otherwise it is ignored.
                            if (code == HttpURLConnection.HTTP_NOT_FOUND) {
                                if (GmailSynchronizer.this.settings.isDeleteLotusEmails())
                                    GmailSynchronizer.this.synchronizer.removeDocument(doc.getUnid());
                                return;
                            }
                            // Any other failure is raised with the unid and Google id to identify
                            // the document.
                            throw new IOException(
                                    "Failure to process Google doc: " + doc.getUnid() + " / " + doc.getGoogleId()
                                            + " " + error.getMessage());
                        }
                    });
        }
        executeBatch(batch);
    }

    /**
     * Batch callback for one applyFolderChanges document, carrying its index entry and push
     * options so the outcome can be written to the index.
     */
    final class FolderChangeCallback extends JsonBatchCallback<Message> {
        private EmailIndexEntry doc;

        private Map.Entry<String, FilePushTask.PushOptions> entry;

        FolderChangeCallback(EmailIndexEntry doc, Map.Entry<String, FilePushTask.PushOptions> kvp) {
            this.doc = doc;
            this.entry = kvp;
        }

        /**
         * Refetches the message to read its new history id; updateMessage's result chooses between
         * the updated and deleted counters. Any exception here is logged and not rethrown.
         */
        public final void onSuccess(Message googleMessage, HttpHeaders responseHeaders) throws IOException {
            try {
                Message googleMsgDetails = GmailSynchronizer.this.fetchMessage(googleMessage.getId());
                boolean updated = GmailSynchronizer.this.emailsIndex.updateMessage(this.doc.getUnid(),
                        this.entry.getValue(), googleMsgDetails.getHistoryId());
                if (updated) {
                    GmailSynchronizer.this.synchronizer.onUpdated();
                } else {
                    GmailSynchronizer.this.synchronizer.onDeleted();
                }
            } catch (Exception ex) {
                GmailSynchronizer.LOG.error("Can't process folders change", ex);
            }
        }

        /**
         * Handles 429 and 404 the same way as updateIndex; other errors log the push options, with
         * "-" for missing folder lists, and are raised as IOException.
         */
        public final void onFailure(GoogleJsonError error, HttpHeaders responseHeaders) throws IOException {
            FilePushTask.PushOptions options = this.entry.getValue();
            int code = error.getCode();
            if (code == 429)
                throw new SyncIoException();
            if (code == HttpURLConnection.HTTP_NOT_FOUND) {
                if (GmailSynchronizer.this.settings.isDeleteLotusEmails())
                    GmailSynchronizer.this.synchronizer.removeDocument(this.doc.getUnid());
                return;
            }
            if (options != null)
                GmailSynchronizer.LOG
                        .warn("Can't update folders for UNID: \"" + GmailSynchronizer.this.task.getUnid() + "\". "
                                + "NeedSyncUnread: " + options.getReadChanged() + " LotusUnread: "
                                + options.getUnread() + " NeedDelDoc: " + options.getMoveToTrash() + " PrevFolders: "
                                + ((options.getPrevFolders() == null) ? "-" : CommonUtils.join(options.getPrevFolders(), ","))
                                + " NewFolders: " + ((options.getNewFolders() == null) ? "-"
                                        : CommonUtils.join(options.getNewFolders(), ",")));
            throw new IOException("Failure to process Google doc: " + this.doc.getUnid() + " / "
                    + this.doc.getGoogleId() + " " + error.getMessage());
        }
    }
}
