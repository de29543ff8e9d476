/*
 * Checked exception with a message; OAuthFlow throws it when the signed-in address mismatches.
 */
package Utils.google.oauth;

public final class AuthException extends Exception {
    public AuthException(String message)
    {
        super(message);
    }
}
