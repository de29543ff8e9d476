package interfaces;

/**
 * Main form callbacks for sync progress, status changes and final outcome, plus free-text
 * messages.
 */
public interface IMainFormListener {

	void onProgressChanged(int progress);
	void onStatusChanged(SyncStatus status);	
	
	void onStatusUpdated(SyncStatus status);
	void onSyncStarted();
	void onSyncFinished();
	
	void onMailsConverted();
	void onPreparing();
	void onSynchronizing();
	void onCancelled();
	void onTrialExpired();
	void onLicenseExpired();
	void onSearchingContacts();
	void onProcessingContacts();
	void onContactsSynchronizing();
	void onGoogleBusy();
	void onError();
	
	void onMessage(String err);
	void onCompleted();
	void onWarning(String msg);
	
	
	/**
	 * Sync stages and outcomes passed to setStatus and the status callbacks. Reordering the
	 * constants changes their ordinal() values.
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
