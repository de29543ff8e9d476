/*
 * IOException subtype with no message or cause, only a distinct type.
 */
package Utils.errors;

import java.io.IOException;

public final class SyncIoException extends IOException
{
}
