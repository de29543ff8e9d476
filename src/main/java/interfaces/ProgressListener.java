/*
 * Narrower callback for long-running work: it reports a progress value and a status, and lets the
 * work poll whether it should stop.
 */
package interfaces;

public interface ProgressListener {
	void setProgress(final int progress);
	void setStatus(IMainFormListener.SyncStatus status);
	boolean isCancelled();
}
