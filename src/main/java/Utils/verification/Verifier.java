package Utils.verification;

/**
 * Contract for comparing an expected email address with a received one.
 */
public interface Verifier {
    boolean verify(String expectedEmail, String receivedEmail);
}
