/*
 * Keeps a SQLite index that links each Lotus document unid to its Gmail message, thread and
 * history ids and to the Message-IDs it references. Construction creates the database from a
 * template and, until settings record a conversion, migrates the older index file, looking up
 * unknown entries in Gmail through batched searches whose callbacks insert rows. Afterwards
 * callers find rows by unid, Message-ID or thread, map Message-IDs to thread ids, and insert,
 * update or delete rows. All queries except the sorted iteration run under one static lock, and
 * close releases the connection.
 */
package Xml.Index;

import Syncronization.Settings.Settings;
import Syncronization.GoogleSyncThread;
import Syncronization.FilePushTask.PushOptions;

import Forms.SettingsDialog;

import Utils.LotusHelper;
import Utils.CommonUtils;
import Utils.google.oauth.AuthException;
import Utils.errors.ConfigException;
import Utils.errors.SyncException;

import com.google.api.client.auth.oauth2.Credential;
import com.google.api.client.googleapis.batch.BatchRequest;
import com.google.api.client.googleapis.batch.json.JsonBatchCallback;
import com.google.api.client.googleapis.json.GoogleJsonError;
import com.google.api.client.http.HttpHeaders;
import com.google.api.services.gmail.Gmail;
import com.google.api.services.gmail.model.ListMessagesResponse;
import com.google.api.services.gmail.model.Message;
import com.google.api.services.gmail.model.MessagePartHeader;
import com.google.gdata.util.ServiceException;

import interfaces.IMainFormListener;
import interfaces.ProgressListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.ParseException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import lotus.domino.Database;
import lotus.domino.Document;
import lotus.domino.NotesException;

import org.apache.log4j.Logger;

public final class EmailsIndex {

	private static final Logger logger = Logger.getLogger("mainlogger");

	/**
	 * Selects the ORDER BY column for iterateMessages: sync_time, lotus_time or unid.
	 */
	public enum SortType {
		BySyncTime,
		ByLotusDate,
		ByUnid,
	}

	/**
	 * Receives status and progress during migration and is polled for cancellation while lookups
	 * are queued and in each lookup callback.
	 */
	private ProgressListener listener;

	private final String dbName;
	private final Settings settings;

	/**
	 * Replaced once in initialize after migration; methods use whichever connection is current,
	 * while MessageIterable keeps the one it was given.
	 */
	private volatile Connection connection;

	/**
	 * Static, so all instances serialize their SQLite access on one monitor; monitors are
	 * reentrant, so nested calls such as insertMessage into insertReferences or findByField into
	 * readRow do not block themselves.
	 */
	private static final Object lock = new Object();

	/**
	 * Number of entries sent to Gmail lookup during migration, used as the divisor for progress.
	 * Example: 40 pending and 10 processed give round(100*10/40)=25.
	 */
	private int pendingCount = 0;
	/**
	 * Post-incremented after each progress report, so the first callback reports 0 percent.
	 */
	private int processedCount = 0;

	/**
	 * Fields are set before initialize because it and the migration it may start read dbName,
	 * settings and listener from them; any setup failure propagates out of the constructor.
	 */
	public EmailsIndex(
			String dbName,
			Database database,
			Settings settings,
			ProgressListener listener) throws ClassNotFoundException, SQLException, IOException, SyncException, NotesException, AuthException, GeneralSecurityException, ServiceException, ConfigException, ParseException {
		this.dbName = dbName;
		this.settings = settings;
		this.listener = listener;
		initialize(database, settings);
	}

	private void initialize(
			Database database,
			Settings settings) throws ClassNotFoundException, SQLException, IOException, SyncException, NotesException, AuthException, GeneralSecurityException, ServiceException, ConfigException, ParseException {
		// Loads the SQLite JDBC driver class so DriverManager can resolve the jdbc:sqlite URLs
		// below.
		Class.forName("org.sqlite.JDBC");

		String fullPath = this.dbName + ".db";
		File finalDb = new File(fullPath);
		// The template is looked up at res/Messages.db first, then under lib/, then as the class
		// path resource /res/Messages.db. Both absolute paths are logged if none exists.
		if (!finalDb.exists()) {
			// copy file
			File sourceFile = new File("res/Messages.db");
			// Kept only for the warning logged when no template is found.
			String path1 = sourceFile.getAbsolutePath();

			if (!sourceFile.exists()) {
				// Second location: the same relative template path prefixed with lib/.
				sourceFile = new File("lib/" + sourceFile.getPath());
			}

			String path2 = sourceFile.getAbsolutePath();

			// The class path resource is the last fallback; getResourceAsStream returns null when
			// it is also missing.
			InputStream in = sourceFile.exists() ? new FileInputStream(sourceFile) : EmailsIndex.class.getResourceAsStream("/res/Messages.db");
			if (in == null) {
				String message = "Both paths are not valid. Path1: " + path1 + ". Path2: " + path2 + ". Curr. path: " + System.getProperty("user.dir") + ".";
				EmailsIndex.logger.warn(message);
				throw new IOException("Can't find Messages.db file.");
			}

			FileOutputStream out = new FileOutputStream(finalDb);

			try {
				// Copies in 1024-byte chunks until read signals end of stream.
				byte[] buf = new byte[1024];
				int len;
				while ((len = in.read(buf)) > 0) {
					out.write(buf, 0, len);
				}
			} finally {
				out.close();
				in.close();
			}
		}
		// Zero or less means the old index file has not been migrated; the flag is written only
		// after migrateMessages returns, so a cancelled or failed migration runs again on the next
		// start.
		if (this.settings.getIndexConvertedVersion() <= 0) {
			// This is required for first connection. After migration, close connection.
			this.connection = DriverManager.getConnection("jdbc:sqlite:" + fullPath);
			try {
				this.listener.setStatus(IMainFormListener.SyncStatus.MAILS_CONVERSION);
				this.listener.setProgress(0);
				// Cancellation surfaces here as ConfigException, which skips the settings update
				// below.
				migrateMessages(database, settings);
				this.listener.setStatus(IMainFormListener.SyncStatus.PREPARING);
				this.listener.setProgress(1);
			} finally {
				// The migration connection is closed here, also after a cancel or failure, and
				// replaced below, so later queries always use a connection opened after conversion.
				connection.close();
			}

			// Saved at once so a restart does not repeat the migration.
			this.settings.setIndexConverted(1);
			this.settings.save();
		}

		// Opened in every case; after a fresh conversion this is a second connection to the same
		// file.
		this.connection = DriverManager.getConnection("jdbc:sqlite:" + fullPath);
	}

	private void migrateMessages(
			Database database,
			Settings settings) throws IOException, SyncException, NotesException, AuthException, GeneralSecurityException, ServiceException, ConfigException, SQLException, ParseException {
		// The map keys from the old index file are reused as keys of notFoundEntries.
		IndexFileReader fileReader = new IndexFileReader(this.dbName);

		Map<String, EmailIndexEntry> notFoundEntries = new HashMap<String, EmailIndexEntry>();

		// put all not-converted entries to sqlite
		Map<String, EmailIndexEntry> entries = fileReader.readEntries();
		// The cutoff lies as many days back as the larger of the two day settings. Example: 30 and
		// 90 give a cutoff 90 days before now, so a mail dated 100 days back fails canBeInGMail
		// and is copied without Gmail ids.
		Calendar cutoff = Calendar.getInstance();
		cutoff.add(Calendar.DAY_OF_MONTH, -Math.max(this.settings.getSyncReadMarkDays(), this.settings.getSyncOldEmailsDays()));
		for (Map.Entry<String, EmailIndexEntry> entry : entries.entrySet()) {
			EmailIndexEntry currentEntry = entry.getValue();

			// Entries without a Lotus time are left out of the new index entirely.
			if (currentEntry == null ||
					currentEntry.getLotusTime() == null) continue;

			boolean canBeInGMail = cutoff.getTime().getTime() <= currentEntry.getLotusTime().getTime();

			String unid = currentEntry.getUnid();
			// Mails already indexed by unid and mails older than the cutoff are written straight
			// from file data; insertMessage first deletes the existing row, so it is replaced by
			// one without references or Gmail ids. An empty unid throws ParseException here.
			if (this.findByField("unid", unid) != null ||
					!canBeInGMail) {
				this.insertMessage(
						currentEntry.getUnid(),
						currentEntry.getLotusTime(),
						currentEntry.getMessageId(),
						null,
						null,
						null,
						currentEntry.getFolders(),
						currentEntry.getSyncTime(),
						currentEntry.isUnread(),
						null);
				continue;
			}

			notFoundEntries.put(entry.getKey(), entry.getValue());
		}

		// With nothing to look up, Google authorization is never requested.
		if (notFoundEntries.size() <= 0)
			return;

		this.pendingCount = notFoundEntries.size();

		Credential credential = SettingsDialog.authorizeGoogle(null, settings,null,false);

		// iterate notfound entries with batch operation. Find XLotus value.
		Gmail gmail = GoogleSyncThread.buildGmail(credential);
		// One batch is reused for all lookups; queueQuery executes and clears it every 30
		// requests.
		BatchRequest batch = gmail.batch();

		// One list request object is reused; setQ changes its query before each queue call, and
		// the queued HTTP request is built from its state at that moment.
		Gmail.Users.Messages.List listRequest = gmail.users().messages().list("me");

		for (Map.Entry<String, EmailIndexEntry> entry : notFoundEntries.entrySet()) {
			// check if cancel button was pressed
			if (this.listener.isCancelled())
				throw new ConfigException();

			EmailIndexEntry currentEntry = entry.getValue();
			// Double quotes are removed from the Message-ID so it fits inside the quoted
			// rfc822msgid search term.
			String q = "rfc822msgid:\"" + currentEntry.getMessageId().replace("\"", "") + "\"";
			// Each lookup gets its own callback holding its entry, so results are matched to
			// entries without relying on response order.
			EmailsIndex.queueQuery(false, q, listRequest, batch, new ThreadLookupCallback(currentEntry, gmail, database));
		}
		// Final flush: runNow executes whatever is still queued below 30.
		EmailsIndex.queueQuery(true, null, listRequest, batch, null);

	}

	/**
	 * Queues one query when a callback is given, then executes the batch once it holds 30
	 * requests, or when runNow is set and it holds any. Example: 65 entries execute at 30 and 60,
	 * and the final runNow call sends the last 5. Callbacks run inside execute on this thread, so
	 * an IOException thrown by one propagates from here.
	 */
	private static void queueQuery(boolean runNow, String q, Gmail.Users.Messages.List listRequest, BatchRequest batch, ThreadLookupCallback callback) throws IOException {
		if (callback != null) {
			listRequest.setQ(q).queue(batch, callback);
		}

		// Execute once 30 requests are queued, or on the final flush if anything is pending.
		if (batch.size() < 30 &&
				(batch.size() <= 0 || !runNow))
			return;

		batch.execute();
	}

	/**
	 * Maps each Gmail thread id to the number of reference rows whose normalized Message-ID is in
	 * the list and whose mail has a non-empty thread id; a null or empty array throws. Example:
	 * ["<a@x>", "<b@y>"] binds "a" and "b", and three matching references in one thread give
	 * {thread: 3}.
	 */
	public final HashMap<String, Integer> findThreadIdsByMessageIds(String[] messageIds) throws Exception {
		if (messageIds == null ||
				messageIds.length <= 0) {
			throw new Exception("Message-IDs argument is empty.");
		}

		StringBuilder b = new StringBuilder();
		b.append("select count(idx.googlethreadid), idx.googlethreadid from `msg_references` refs \n");
		b.append("inner join `msg_index` idx on refs.msg_id = idx.id where (");
		for (int i = 0; i < messageIds.length; i++) {
			// One OR-joined placeholder per id, so the binding loop below must use the same index
			// order.
			if (i > 0) b.append(" or");
			b.append(" refs.messageid_cn=?");
		}
		b.append(") and idx.googlethreadid is not null and idx.googlethreadid <> '' \n");
		b.append("group by idx.googlethreadid;");

		HashMap<String, Integer> toReturn = new HashMap<String, Integer>();
		synchronized (EmailsIndex.lock) {
			PreparedStatement statement = this.connection.prepareStatement(b.toString());

			for (int i = 0; i < messageIds.length; i++) {
				// JDBC parameter indices are 1-based, hence i + 1.
				statement.setString(i + 1, EmailsIndex.normalizeMessageId(messageIds[i]));
			}

			ResultSet resultSet = statement.executeQuery();
			while (EmailsIndex.advance(resultSet)) {
				int count = resultSet.getInt(1);
				String threadId = resultSet.getString(2);

				// group by yields each thread id once, so put never overwrites an earlier count.
				toReturn.put(threadId, count);
			}
			resultSet.close();
			statement.close();
		}
		return toReturn;
	}

	/**
	 * Same thread count, but matched against the indexed mails' own normalized Message-IDs instead
	 * of their references; a null or empty array returns null instead of throwing.
	 */
	public final HashMap<String, Integer> findThreadIdsByIndexedMessageIds(String[] messageIds) throws Exception {
		if (messageIds != null &&
				messageIds.length > 0) {

			StringBuilder b = new StringBuilder();
			b.append("select count(ind.googlethreadid), ind.googlethreadid from `msg_index` ind where ");
			b.append(" googlethreadid is not null and googlethreadid <> ''");
			b.append(" and (");
			for (int i = 0; i < messageIds.length; i++) {
				if (i > 0) b.append(" or");
				b.append(" messageid_cn=?");
			}
			b.append(") group by ind.googlethreadid;");

			HashMap<String, Integer> toReturn = new HashMap<String, Integer>();
			synchronized (EmailsIndex.lock) {
				PreparedStatement statement = this.connection.prepareStatement(b.toString());

				for (int i = 0; i < messageIds.length; i++) {
					statement.setString(i + 1, EmailsIndex.normalizeMessageId(messageIds[i]));
				}

				ResultSet resultSet = statement.executeQuery();
				while (EmailsIndex.advance(resultSet)) {
					int count = resultSet.getInt(1);
					String threadId = resultSet.getString(2);

					toReturn.put(threadId, count);
				}
				resultSet.close();
				statement.close();
			}
			return toReturn;
		}
		return null;
	}

	/**
	 * Closes the connection opened at the end of initialize; the instance runs no queries
	 * afterwards.
	 */
	public final void close() throws SQLException {
		this.connection.close();
	}

	/**
	 * lotus_unread is stored as the inverse of read. A null history id is written as SQL NULL.
	 */
	public final void updateMessageState(String unid, boolean read, BigInteger historyId) throws SQLException {
		synchronized (EmailsIndex.lock) {
			PreparedStatement stat = this.connection.prepareStatement("update `msg_index` set `lotus_unread`=?, `history_id`=? where `unid`=?");
			stat.setBoolean(1, !read);
			stat.setString(2, historyId == null ? null : String.valueOf(historyId));
			stat.setString(3, unid);
			// If no row has the unid, nothing changes and no error is raised.
			stat.executeUpdate();
			stat.close();
		}
	}

	/**
	 * Returns every row of one Gmail thread keyed by unid, each with its references loaded; null
	 * for a null or empty thread id and an empty map when nothing matches.
	 */
	public final HashMap<String, EmailIndexEntry> getMessagesByThreadId(String threadId) throws SQLException, ParseException {
		if (CommonUtils.isNullOrEmpty(threadId))
			return null;

		HashMap<String, EmailIndexEntry> toReturn = new HashMap<String, EmailIndexEntry>();
		synchronized (EmailsIndex.lock) {
			PreparedStatement statement = this.connection.prepareStatement("select * from `msg_index` where `googlethreadid`=?;");
			statement.setString(1, threadId);

			ResultSet resultSet = statement.executeQuery();
			while (EmailsIndex.advance(resultSet)) {
				EmailIndexEntry entry = readRow(resultSet);
				toReturn.put(entry.getUnid(), entry);
			}
			resultSet.close();
			statement.close();
		}
		return toReturn;
	}

	/**
	 * The iterable shares the current connection but not the lock; its close releases the
	 * statement it opens.
	 */
	public final MessageIterable iterateMessages(SortType sortType, boolean ascending) {
		return new MessageIterable(this.connection, sortType, ascending);
	}

	public static void noOp() {

	}

	/**
	 * Returns the first row whose column equals the value, or null. fieldName goes into the SQL
	 * text as a column name; callers here pass unid, googleid or messageid_cn. An empty value
	 * throws ParseException, which also reaches deleteByUnid and insertMessage.
	 */
	private EmailIndexEntry findByField(String fieldName, String fieldValue) throws SQLException, ParseException {
		if (CommonUtils.isNullOrEmpty(fieldValue)) {
			throw new ParseException("ID is empty", 0);
		}

		synchronized (lock) {
			String sql = "SELECT * FROM `msg_index` WHERE `" + fieldName + "`=? ORDER BY `" + fieldName + "`;";
			PreparedStatement stat = connection.prepareStatement(sql);
			stat.setString(1, fieldValue);
			ResultSet resultSet = stat.executeQuery();
			try {
				if (EmailsIndex.advance(resultSet)) {
					// readRow runs a nested references query while this result set is still open,
					// under the same lock.
					return readRow(resultSet);
				}
			} finally {
				resultSet.close();
				stat.close();
			}
		}
		return null;
	}

	/**
	 * Turns any Throwable from next, including runtime errors, into SQLException so callers only
	 * declare SQLException.
	 */
	private static boolean advance(ResultSet resultSet) throws SQLException {
		try {
			return resultSet.next();
		} catch (Throwable e) {
			if (e instanceof SQLException)
				throw ((SQLException)e);

			throw new SQLException(e.getMessage(), e);
		}
	}

	/**
	 * An unknown unid does nothing because deleteMessage ignores null; an empty unid throws
	 * ParseException.
	 */
	public final void deleteByUnid(String unid) throws SQLException, ParseException {
		EmailIndexEntry entry = this.findByUnid(unid);
		this.deleteMessage(entry);
	}

	/**
	 * Reference rows are removed before the message row they point to.
	 */
	private void deleteMessage(EmailIndexEntry entry) throws SQLException {
		if (entry == null)
			return;

		deleteReferences(entry.getId());

		synchronized (EmailsIndex.lock) {
			Statement stat = this.connection.createStatement();
			stat.executeUpdate("DELETE FROM `msg_index` WHERE id='" + entry.getId() + "';");
			stat.close();
		}
	}

	private void deleteReferences(int id) throws SQLException {
		synchronized (EmailsIndex.lock) {
			Statement stat = connection.createStatement();
			stat.executeUpdate("DELETE FROM `msg_references` WHERE msg_id=" + id + ";");
			stat.close();
		}
	}

	public final EmailIndexEntry findByUnid(String unid) throws SQLException, ParseException {
		return this.findByField("unid", unid);
	}

	public final EmailIndexEntry findByMessageId(String messageId) throws SQLException, ParseException {
		return this.findByField("messageid_cn", EmailsIndex.normalizeMessageId(messageId));
	}

	public static String normalizeMessageId(String messageId) {
		if (CommonUtils.isNullOrEmpty(messageId)) return null;
		String toReturn = messageId.replace("<", "").replace(">", "").trim();
		int pos = toReturn.indexOf("@");
		if (pos > 0) {
			toReturn = toReturn.substring(0, pos);
		}

		// limit the length of the stored value
		if (toReturn.length() > 128) {
			toReturn = toReturn.substring(0, 127);
		}

		return toReturn;
	}

	/**
	 * Keeps one output slot per input, including null for null or empty ids; a null array gives an
	 * empty array.
	 */
	public static String[] normalizeMessageIds(String[] messageIds) {
		ArrayList<String> toReturn = new ArrayList<String>();
		if (messageIds != null) {
			for (String messageId : messageIds) {
				String item = EmailsIndex.normalizeMessageId(messageId);
				toReturn.add(item);
			}
		}
		String[] array = new String[toReturn.size()];
		toReturn.toArray(array);
		return array;
	}

	/**
	 * Replaces rather than adds: the row for unid and, when googleId is given, the row holding
	 * that Gmail id are deleted with their references before the new row and its references are
	 * written. Folders are joined with ~#~, a null syncTime becomes now, and the normalized
	 * Message-ID is stored next to the raw one for the lookups above.
	 */
	public final void insertMessage(
			String unid,
			Date lotusTime,
			String messageId,
			String[] referenceIds,
			String googleId,
			String googleThreadId,
			String[] folders,
			Date syncTime,
			boolean isUnread,
			BigInteger historyId) throws SQLException, ParseException {
		// An empty unid throws ParseException here before anything is written.
		this.deleteByUnid(unid);

		if (!CommonUtils.isNullOrEmpty(googleId)) {
			this.deleteMessage(this.findByField("googleid",googleId));
		}

		synchronized (EmailsIndex.lock) {
			PreparedStatement stat = this.connection.prepareStatement("INSERT INTO `msg_index` (`unid`, `lotus_time`, `messageid`, `googleid`, `googlethreadid`, `lotus_folders`, `sync_time`, `lotus_unread`, `history_id`, `messageid_cn`) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?);");

			stat.setString(1, unid);
			stat.setString(2, CommonUtils.formatDateTime(lotusTime));
			stat.setString(3, messageId);
			stat.setString(4, googleId);
			stat.setString(5, googleThreadId);
			stat.setString(6, CommonUtils.join(folders, "~#~"));
			stat.setString(7, CommonUtils.formatDateTime(syncTime == null ? new Date() : syncTime));
			stat.setBoolean(8, isUnread);
			stat.setString(9, historyId == null ? null : String.valueOf(historyId));
			stat.setString(10, EmailsIndex.normalizeMessageId(messageId));
			stat.execute();
			int id = -1;
			// The generated row id links the reference rows inserted next.
			ResultSet rs = stat.getGeneratedKeys();
			if (EmailsIndex.advance(rs)) {
				id = rs.getInt(1);
			}
			stat.close();

			// Runs inside the lock, so the row and its references are written with no other index
			// statement in between.
			this.insertReferences(id, referenceIds);
		}
	}

	/**
	 * Writes one row per reference with raw and normalized Message-ID in a single JDBC batch; a
	 * null or empty array writes nothing.
	 */
	private void insertReferences(int id, String[] referenceIds) throws SQLException {
		if (referenceIds == null ||
				referenceIds.length <= 0)
			return;

		synchronized (EmailsIndex.lock) {
			PreparedStatement statement = this.connection.prepareStatement("insert into `msg_references` (`msg_id`, `messageid`, `messageid_cn`) values (?, ?, ?);");
			for (String msgId : referenceIds) {
				statement.setInt(1, id);
				statement.setString(2, msgId);
				statement.setString(3, EmailsIndex.normalizeMessageId(msgId));
				statement.addBatch();
			}
			statement.executeBatch();
			statement.close();
		}
	}

	/** Updated message. if returned flag is false, then message was deleted. */
	public final boolean updateMessage(
			String unid,
			PushOptions options,
			BigInteger historyId) throws Exception {
		// Options that move the mail to the trash remove the row, and false is returned; historyId is not
		// checked in that case.
		if (options.getMoveToTrash()) {
			this.deleteByUnid(unid);
			return false;
		}

		if (historyId == null) {
			throw new Exception("HistoryId is not defined.");
		}

		StringBuilder sql = new StringBuilder();
		sql.append("update `msg_index` set");

		// Placeholders are added in the order foldersChanged, readChanged, history_id, unid. The binding loop
		// below must follow the same order and the same conditions, or values land in the wrong
		// columns.
		int pos = 0;
		if (options.getFoldersChanged()) {
			pos++;
			sql.append(" `lotus_folders`=?");
		}

		if (options.getReadChanged()) {
			// Post-increment tests the count before this column, so the comma appears only when
			// the folders column came first.
			sql.append(pos++ > 0 ? ", " : "");
			sql.append(" `lotus_unread`=?");
		}

		// history_id is always set. Example: folders changed and read unchanged give "set
		// `lotus_folders`=?, `history_id`=? where `unid`=?", bound as folders 1, history 2, unid
		// 3.
		sql.append(pos > 0 ? ", " : "");
		sql.append(" `history_id`=?");
		sql.append(" where `unid`=?;");

		synchronized (EmailsIndex.lock) {
			PreparedStatement statement = this.connection.prepareStatement(sql.toString());
			pos = 0;
			if (options.getFoldersChanged()) {
				pos++;
				statement.setString(pos, CommonUtils.join(options.getNewFolders(), "~#~"));
			}
			if (options.getReadChanged()) {
				pos++;
				// getUnread is written directly, unlike updateMessageState, which inverts its read
				// argument.
				statement.setBoolean(pos, options.getUnread());
			}
			pos++;
			statement.setString(pos, String.valueOf(historyId));
			pos++;
			statement.setString(pos, unid);
			statement.execute();
			statement.close();
		}

		return true;
	}

	/**
	 * Writes Gmail id, thread id and history id for the entry's unid, then copies the two ids into
	 * the entry object; a null historyId stores SQL NULL.
	 */
	public final void updateGoogleIds(
			EmailIndexEntry entry,
			String googleId,
			String googleThreadId,
			BigInteger historyId) throws SQLException {
		synchronized (EmailsIndex.lock) {
			PreparedStatement stat = this.connection.prepareStatement("update `msg_index` set `googleid`=?, `googlethreadid`=?, `history_id`=? where `unid`=?;");
			stat.setString(1, googleId);
			stat.setString(2, googleThreadId);
			stat.setString(3, historyId == null ? null : String.valueOf(historyId));
			stat.setString(4, entry.getUnid());
			stat.execute();
			stat.close();

		}
		entry.setGoogleId(googleId);
		entry.setGoogleThreadId(googleThreadId);
	}

	/**
	 * Deletes and rewrites the entry's reference rows by its row id; a null or empty array only
	 * clears them.
	 */
	public final void replaceReferences(EmailIndexEntry entry, String[] referenceIds) throws SQLException {
		this.deleteReferences(entry.getId());
		synchronized (EmailsIndex.lock) {
			this.insertReferences(entry.getId(), referenceIds);
		}
	}

	public final int countMessages() throws SQLException {
		synchronized (EmailsIndex.lock) {
			Statement stat = this.connection.createStatement();
			ResultSet rs = stat.executeQuery("SELECT COUNT(*) FROM `msg_index`;");
			int count = rs.getInt(1);
			rs.close();
			stat.close();
			return count;
		}
	}

	/**
	 * Builds an entry from the current row without moving the cursor: timestamps go through
	 * CommonUtils.toUtc, folders split on ~#~, a null or empty history_id becomes null, and
	 * references come from a second query by row id.
	 */
	private EmailIndexEntry readRow(ResultSet resultSet) throws SQLException, ParseException {
		int id = resultSet.getInt("id");
		String unid = resultSet.getString("unid");
		Date lotusTime = CommonUtils.toUtc(resultSet.getTimestamp("lotus_time"));
		String messageId = resultSet.getString("messageid");
		String googleId = resultSet.getString("googleid");
		String googleThreadId = resultSet.getString("googlethreadid");

		String folderString = resultSet.getString("lotus_folders");
		ArrayList<String> folderList = CommonUtils.splitToList(folderString, "~#~");
		String[] folders = new String[folderList.size()];
		folderList.toArray(folders);

		boolean unread = resultSet.getBoolean("lotus_unread");
		Date syncTime = CommonUtils.toUtc(resultSet.getTimestamp("sync_time"));

		String historyIdString = resultSet.getString("history_id");
		BigInteger historyId = CommonUtils.isNullOrEmpty(historyIdString) ? null : new BigInteger(historyIdString);

		String[] referenceIds = this.readReferences(id);

		return new EmailIndexEntry(
				id,
				unid,
				lotusTime,
				messageId,
				referenceIds,
				googleId,
				googleThreadId,
				folders,
				syncTime,
				unread,
				historyId);
	}

	/**
	 * Returns the raw referenced Message-IDs of a row, or null rather than an empty array when
	 * there are none.
	 */
	private String[] readReferences(int id) throws SQLException {
		synchronized (EmailsIndex.lock) {
			PreparedStatement statement = this.connection.prepareStatement("select * from `msg_references` where `msg_id`=?");
			statement.setInt(1, id);
			ResultSet resultSet = statement.executeQuery();
			ArrayList<String> list = new ArrayList<String>();
			while (EmailsIndex.advance(resultSet)) {
				String item = resultSet.getString("messageid");
				list.add(item);
			}
			resultSet.close();
			statement.close();

			if (list.size() <= 0)
				return null;

			String[] toReturn = new String[list.size()];
			list.toArray(toReturn);

			return toReturn;
		}
	}

	/**
	 * Streams every index row ordered by one column, reading each lazily through readRow. Each
	 * iterator call opens a new statement and stores it, replacing the previous one, so close
	 * releases the latest.
	 */
	public final class MessageIterable implements Iterable<Map.Entry<String, EmailIndexEntry>> {
		private SortType sortType;
		private Connection connection;
		private boolean ascending;
		private Statement statement;

		MessageIterable(Connection connection, SortType sortType, boolean ascending) {
			this.connection = connection;
			this.sortType = sortType;
			this.ascending = ascending;
		}

		@Override
		public final Iterator<Map.Entry<String, EmailIndexEntry>> iterator() {
			String field = null;
			ResultSet rows = null;
			try {
				switch (this.sortType) {
				case ByLotusDate:
					field = "lotus_time";
					break;
				case BySyncTime:
					field = "sync_time";
					break;
				case ByUnid:
					field = "unid";
					break;
				default:
					break;
				}
				String orderBy = "ORDER BY " + field + (this.ascending ? " ASC" : " DESC");
				this.statement = this.connection.createStatement();
				// A failure is logged and leaves rows null, which makes the iterator empty instead
				// of throwing.
				rows = this.statement.executeQuery("SELECT * FROM `msg_index` " + orderBy + ";");
			} catch (SQLException e) {
				EmailsIndex.logger.error("Can't create statement: " + e.getMessage());
			}
			final ResultSet rows1 = rows;

			return new Iterator<Map.Entry<String, EmailIndexEntry>>() {

				// started records whether the cursor already moved for the pending row; hasNext
				// moves it and next consumes it.
				private boolean started = false;
				private boolean hasValue = false;

				@Override
				public final boolean hasNext() {
					if (rows1 == null)
						return false;

					try {
						// Repeated hasNext calls skip no rows, since the cursor moves only while
						// started is false.
						if (!this.started) {
							this.hasValue = EmailsIndex.advance(rows1);
							this.started = true;
						}
						return this.hasValue;
					} catch (SQLException e) {
						EmailsIndex.logger.error("Can't return hasNext: " + e.getMessage());
						return false;
					}
				}

				private Map.Entry<String, EmailIndexEntry> nextEntry() {
					if (rows1 == null) {
						return null;
					}

					try {
						// A next call without a preceding hasNext advances the cursor itself.
						if (!this.started) {
							this.hasValue = EmailsIndex.advance(rows1);
						}
						// Reset so the following hasNext moves on to the next row.
						this.started = false;

						// Past the last row, next returns null instead of throwing
						// NoSuchElementException.
						if (!this.hasValue) return null;

						EmailIndexEntry entry = EmailsIndex.this.readRow(rows1);
						return new AbstractMap.SimpleEntry<String, EmailIndexEntry>(entry.getUnid(), entry);
					} catch (SQLException e) {
						EmailsIndex.logger.error("Can't get next value: " + e.getMessage());
					} catch (ParseException e) {
						EmailsIndex.logger.error("Can't parse date: " + e.getMessage());
					}

					return null;
				}

				@Override
				public final void remove() {
					// Only logs; no row is deleted.
					EmailsIndex.logger.error("Remove method is not supported.");
				}

				@Override
				public final Map.Entry<String, EmailIndexEntry> next() {
					return this.nextEntry();
				}
			};
		}

		/**
		 * Closes the statement of the most recent iterator call, which also closes its result set.
		 */
		public final void close() throws SQLException {
			if (this.statement != null)
				this.statement.close();
		}

	}

	/**
	 * Handles one rfc822msgid search during migration: picks a message, reads the Lotus document's
	 * references and inserts the entry with Gmail ids. An entry with no hits or no Lotus document
	 * is not written to the new index.
	 */
	final class ThreadLookupCallback extends JsonBatchCallback<ListMessagesResponse> {

		private final EmailIndexEntry entry;
		private final Gmail gmail;
		private final Database database;

		ThreadLookupCallback(EmailIndexEntry entry, Gmail gmail, Database database) {
			this.entry = entry;
			this.gmail = gmail;
			this.database = database;
		}

		public final void onFailure(GoogleJsonError e, HttpHeaders responseHeaders) throws IOException {
			// A failed lookup only advances progress; its entry is not inserted.
			EmailsIndex.this.listener.setProgress((int)Math.round(100d * EmailsIndex.this.processedCount++ / EmailsIndex.this.pendingCount));
		}

		public final void onSuccess(ListMessagesResponse response, HttpHeaders responseHeaders) throws IOException {
			// No hits or a cancel returns before progress is reported.
			if (response.getResultSizeEstimate() <= 0 || EmailsIndex.this.listener.isCancelled())
				return;

			EmailsIndex.this.listener.setProgress((int)Math.round(100d * EmailsIndex.this.processedCount++ / EmailsIndex.this.pendingCount));

			Message message = null;
			for (Message msg : response.getMessages()) {
				// Each hit costs one extra metadata request sent directly, outside the batch, to
				// read its headers.
				Message fetched = this.gmail.users().messages().get("me", msg.getId()).setFormat("metadata").execute();
				String unid = null;
				if (fetched != null &&
						fetched.getPayload() != null &&
						fetched.getPayload().getHeaders() != null) {
					for (MessagePartHeader header : fetched.getPayload().getHeaders()) {
						// Header names are compared case-insensitively, as are the unids below.
						if ("X-Lotus-UniversalID".equalsIgnoreCase(header.getName())) {
							unid = header.getValue();
							break;
						}
					}
				}

				// keep the first message unless a later one carries this entry's unid
				if (message != null && !this.entry.getUnid().equalsIgnoreCase(unid))
					continue;

				message = fetched;
			}

			if (message == null) return;

			try {
				Document doc;
				// A missing Lotus document ends this lookup without inserting.
				if ((doc = LotusHelper.getDocumentByUnid(this.database, this.entry.getUnid(), false)) == null)
					return;

				String[] referenceIds = LotusHelper.getReferenceIds(this.database, doc);

				// insertMessage also removes any row already holding this Gmail id, so two entries
				// matched to the same Gmail message end up as one row.
				EmailsIndex.this.insertMessage(
						this.entry.getUnid(),
						this.entry.getLotusTime(),
						this.entry.getMessageId(),
						referenceIds,
						message.getId(),
						message.getThreadId(),
						this.entry.getFolders(),
						this.entry.getSyncTime(),
						this.entry.isUnread(),
						message.getHistoryId());
			} catch (Exception e) {
				String error = CommonUtils.getErrorMessage(e);
				EmailsIndex.logger.error("Can't convert: " + error, e);
				// Rethrown as IOException so it leaves batch.execute and aborts the migration,
				// leaving the conversion flag unset.
				throw new IOException(error, e);
			}
		}
	}
}
