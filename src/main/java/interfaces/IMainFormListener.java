/*
 * Callback contract for a synchronization run: it receives a progress percentage, status changes
 * and the final status. It also holds an error to be shown later and separate warnings, and takes
 * one counter bump per mail or contact added, updated or deleted on each of the two sides.
 */
package interfaces;

public interface IMainFormListener {

	void setProgress(int percentage);
	void showSyncStatus(SyncStatus status);
	void onSyncFinished(SyncStatus status);
	void resetSyncState();

	/**
	 * The pending error is kept apart from showPendingError, so setting an error and displaying it
	 * can happen at different times.
	 */
	void setPendingError(String pendingError);
	void clearPendingError();
	void showPendingError();
	void showWarning(String message);

	void incrementGoogleMailsAdded();
	void incrementGoogleMailsUpdated();
	void incrementGoogleMailsDeleted();
	void incrementIbmMailsUpdated();
	void incrementIbmMailsDeleted();

	void incrementGoogleContactsAdded();
	void incrementGoogleContactsUpdated();
	void incrementGoogleContactsDeleted();
	void incrementIbmContactsAdded();
	void incrementIbmContactsUpdated();
	void incrementIbmContactsDeleted();
	
	
	/**
	 * Phases and outcomes passed to showSyncStatus and onSyncFinished.
	 */
	public enum SyncStatus {	
		MAILS_CONVERSION,
		PREPARING,
		SYNCHRONIZING,
		SYNC_BY_REFS,
		SYNC_WAIT_REMAININGS,
		COMPLETED,
		COMPLETED_WITH_ERROR,
		CANCELLING,
		CANCELLED,		
		TRIAL_EXCEPTION,
		LICENSE_EXPIRED_EXCEPTION,
		SEARCHING_UNPR_CONTACTS,
		PROCESSING_CONTACTS,
		CONT_SYNCHRONIZING,
		GOOGLE_IS_BUSY_SUSPEND
	}
}
