package Utils.verification;

public interface Verifier {
    boolean verify(String value, String key);
}
