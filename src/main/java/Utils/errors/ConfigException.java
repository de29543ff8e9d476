/*
 * Checked exception whose fixed message reports that synchronization was cancelled.
 */
package Utils.errors;

public final class ConfigException extends Exception
{
    public ConfigException()
    {
        super("Synchronization cancelled.");
    }
}
