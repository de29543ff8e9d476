/*
 * Checked exception for synchronization failures, carrying a message and optionally its cause.
 */
package Utils.errors;

public final class SyncException extends Exception
{
    public SyncException(String message)
    {
        super(message);
    }

    public SyncException(String message, Exception exception)
    {
        super(message, exception);
    }
}
