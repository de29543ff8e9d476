/*
 * Obtains and checks a software license for the user named in Settings. activate asks a remote
 * service for a license key, using the serial key and an MD5 hash of the user name. It reads the
 * status lines, stores the key in Settings and then calls refresh to check it locally. refresh
 * checks the serial's shape with isValidSerial and the key's RSA signature through
 * verifyActivation and verifySignature. When either fails, it falls back to a key pair stored for
 * the user, or else clears the keys. ensureActivated and verifyQuietly are the entry points for an
 * existing license, and Settings is the shared state that every step reads and changes.
 */
package Utils.activation;

import Syncronization.Settings.Settings;

import Utils.PasswordCipher;
import Utils.CommonUtils;
import Utils.NetUtils;
import Utils.errors.SyncException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.RSAPublicKeySpec;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.apache.log4j.Logger;

public final class ActivationManager {
    private static Logger log = Logger.getLogger("mainlogger");

    /**
     * Base of every license outcome thrown here; only ExpiredException carries a message.
     */
    public static class ActivationException extends Exception {
        public ActivationException() {}

        public ActivationException(String msg) {
            super(msg);
        }
    }

    public static final class NotActivatedException extends ActivationManager.ActivationException {
    }

    public static final class ActivationFailedException extends ActivationManager.ActivationException {
    }

    public static final class BadActivationException extends ActivationManager.ActivationException {
    }

    public static final class RevokedException extends ActivationManager.ActivationException {
    }

    public static final class UserLimitException extends ActivationManager.ActivationException {
    }

    /**
     * The message is the expiry date formatted by parseExpiry, or empty when the service answers
     * EXPIRED.
     */
    public static final class ExpiredException extends ActivationManager.ActivationException {
        public ExpiredException(String expDate) {
            super(expDate);
        }
    }

    /**
     * Returns the expiry date parsed from the reply's second line, or Settings.maxDate when there
     * is only one line. Throws SyncException when neither scheme yields a nonblank first line.
     * saveChanged only decides whether a successful activation is saved; every error path below
     * saves regardless.
     */
    public static Date activate(Settings sett, boolean saveChanged) throws SyncException, IOException, BadActivationException, RevokedException, UserLimitException, ExpiredException, ActivationFailedException {
        ArrayList lines;
        lines = new ArrayList();
        // Try plain HTTP first, then HTTPS
        String[] activationPrefixes = { "", "s"};
        String[] activationPrefixArray = activationPrefixes;
        int prefixCount = activationPrefixes.length;
        // The loop stops at the first prefix that produces lines, so HTTPS is only tried when the
        // plain request failed or returned nothing.
        for (int prefixIndex = 0; prefixIndex < prefixCount; prefixIndex++) {
            String prefix;
            prefix = activationPrefixArray[prefixIndex];
            HttpURLConnection con = null;
            try {
                // The user name travels only as its md5Hex form, which must match the payload that
                // verifyActivation hashes later. System.nanoTime fills both the path and the t
                // query value, so each request URL differs.
                URL u = new URL(NetUtils.serviceUrl(String.format("http%s://www.activation.example/activation/%s/%s/%d?t=%d",
                    prefix,
                    sett.getSerialKey(),
                    md5Hex(sett.getLotusUserCanon(), true),
                    System.nanoTime(),
                    System.nanoTime())));
                NetUtils.configureProxy(sett, u.getProtocol() + "://" + u.getHost());
                // The URL is logged only after passing through PasswordCipher.encrypt, because it
                // contains the serial key.
                log.debug(String.format("Sent activation request: %s", PasswordCipher.encrypt(u.toString(), false)));
                con = (HttpURLConnection) u.openConnection();
                BufferedReader br = new BufferedReader(new InputStreamReader(con.getInputStream()));
                String line;
                // Reading stops at end of stream or at the first blank line, so a reply of "KEY",
                // "YYYYMMDD", "", "x" yields two lines.
                while (((line = br.readLine()) != null) && (line.trim().length() > 0)) {
                    lines.add(line);
                }
                br.close();
                if (lines.size() > 0) {
                    break;
                }
            } catch (Exception e) {
                log.warn("Can't activate: " + CommonUtils.getErrorMessage(e), e);
                if (con != null) {
                    NetUtils.logResponse(con);
                }
            }
        }
        if (lines.size() <= 0) {
            throw new SyncException("Can't get activation code.");
        }

        String licenseKey = (String) lines.get(0);
        // A second line of at least 8 characters is kept with the ~#~ separator, so the stored key
        // becomes "KEY~#~YYYYMMDD". verifyActivation later splits it there and uses the second
        // part both in the signed payload and as the expiry.
        String licKeyPostfix = (lines.size() >= 2 && ((String) lines.get(1)).length() >= 8) ? "~#~" + (String) lines.get(1) : "";
        // BAD, BAD_REVOKED and BAD_USER wipe both keys and save before throwing. Any other reply
        // starting with "BAD" matches none of these branches and is stored as a key. EXPIRED saves
        // Settings unchanged and throws with an empty date.
        if (licenseKey.startsWith("BAD")) {
            if (licenseKey.equalsIgnoreCase("BAD")) {
                sett.setLicKey("");
                sett.setSerialKey("");
                sett.save();
                throw new BadActivationException();
            } else if (licenseKey.equalsIgnoreCase("BAD_REVOKED")) {
                sett.setLicKey("");
                sett.setSerialKey("");
                sett.save();
                throw new RevokedException();
            } else if (licenseKey.equalsIgnoreCase("BAD_USER")) {
                sett.setLicKey("");
                sett.setSerialKey("");
                sett.save();
                throw new UserLimitException();
            }
        } else if (licenseKey.equalsIgnoreCase("EXPIRED")) {
            sett.save();
            throw new ExpiredException("");
        }
        Date expirationDate = Settings.maxDate;
        ExpiredException expiredEx = null;
        // A past expiry is caught rather than thrown at once, so the key is still stored and saved
        // before the exception is rethrown below.
        if (lines.size() >= 2) {
            try {
                Date expDateObj = parseExpiry((String) lines.get(1));
                expirationDate = expDateObj;
            } catch (ExpiredException e) {
                expiredEx = e;
            }
        }
        sett.addLicenseKey(sett.getLotusUserCanon(), sett.getSerialKey(), licenseKey + licKeyPostfix);
        sett.setLicKey(licenseKey + licKeyPostfix);
        BadActivationException badActivationEx = null;
        // The local check is skipped when the license has already expired. When refresh fails, it
        // has already cleared the license key, and that failure is reported as
        // BadActivationException.
        if (expiredEx == null) {
            try {
                refresh(sett, true);
            } catch (ActivationFailedException e) {
                badActivationEx = new BadActivationException();
            }
        }
        sett.markLicenseChecked();
        // Saving is forced whenever an exception follows, so a stored or cleared key survives even
        // when saveChanged is false.
        if (saveChanged || expiredEx != null || badActivationEx != null) {
            sett.save();
        }
        if (expiredEx != null) {
            throw expiredEx;
        }
        if (badActivationEx != null) {
            throw badActivationEx;
        }
        return expirationDate;
    }

    /**
     * Hex-encodes the MD5 of text's default-charset bytes in upper case. A byte below 16 gives a
     * single digit with no leading zero: 0x0A gives "A" while 0xAB gives "AB", so the result can
     * be shorter than 32 characters.
     */
    public static String md5Hex(String text, boolean removeDashes) throws NoSuchAlgorithmException {
        byte digest[];
        digest = MessageDigest.getInstance("MD5").digest(text.getBytes());
        String i = "";

        for (int j = 0; j < digest.length; ++j) {
            if ((digest[j] & 0xff) > 15) {
                i += Integer.toHexString((digest[j] >> 4) & 15);
            }
            i += Integer.toHexString(digest[j] & 15);
        }
        return i.toUpperCase();
    }

    /**
     * The stored key is split at ~#~. The first part is the base64 signature. The optional second
     * part is appended to the md5Hex of email to form the signed text, and is then checked as an
     * expiry date. A signature mismatch returns false. ExpiredException and any other exception
     * propagate, because only SyncException is caught.
     */
    private static boolean verifyActivation(String email, String serial) throws Exception {
        try {
            ArrayList signatureTokens = CommonUtils.splitToList(serial, "~#~");
            String keyContext = "";
            if (signatureTokens.size() >= 2) {
                keyContext = (String) signatureTokens.get(1);
            }
            String verifiedPayload = md5Hex(email, true) + keyContext;
            String signatureBase64 = (String) signatureTokens.get(0);
            if (!verifySignature(verifiedPayload, signatureBase64)) {
                throw new SyncException("");
            }
            if (signatureTokens.size() >= 2) {
                parseExpiry((String) signatureTokens.get(1));
            }
            return true;
        } catch (SyncException softFailure) {
            return false;
        }
    }

    /**
     * The first 8 characters are read as year, month and day, and the month is reduced by one for
     * Calendar. Both dates are set to midnight, so a license stays valid through its expiry day
     * and fails only once today is later. The date in the exception uses the default locale
     * format.
     */
    private static Date parseExpiry(String suffix) throws ExpiredException {
        Calendar installDate;
        installDate = new GregorianCalendar();
        installDate.set(
            Integer.valueOf(suffix.substring(0, 4)).intValue(),
            Integer.valueOf(suffix.substring(4, 6)).intValue() - 1,
            Integer.valueOf(suffix.substring(6, 8)).intValue(),
            0,
            0,
            0);
        Calendar today = new GregorianCalendar();
        today.set(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DATE), 0, 0, 0);
        if (today.getTime().getTime() > installDate.getTime().getTime()) {
            SimpleDateFormat dif = (SimpleDateFormat) SimpleDateFormat.getDateInstance();
            throw new ExpiredException(dif.format(installDate.getTime()));
        }
        return installDate.getTime();
    }

    /**
     * Here serial is the signed text and licKey is the base64 signature. An RSA public key is
     * built from the 64-byte modulus below and the three exponent bytes. The text's UTF-8 bytes
     * are then checked with MD5withRSA. Only a mismatch returns false. Any other error is rethrown
     * as a plain Exception carrying the original's toString, so callers lose its type.
     */
    private static boolean verifySignature(String serial, String licKey) throws Exception {
        try {
            byte[] publicKeyBytes;
            publicKeyBytes = new byte[64];
            byte[] publicKeyExponent = { 1, 0, 1 };
            // The RSA modulus is assembled byte by byte from thrown values
            for (int i = 0; i < publicKeyBytes.length; i++) {
                try {
                    if (i == 0) {
                        throw new KeyByteException(146);
                    }
                    if (i == 1) {
                        throw new KeyByteException(226);
                    }
                    if (i == 2) {
                        throw new KeyByteException(7);
                    }
                    if (i == 3) {
                        throw new KeyByteException(235);
                    }
                    if (i == 4) {
                        throw new KeyByteException(252);
                    }
                    if (i == 5) {
                        throw new KeyByteException(118);
                    }
                    if (i == 6) {
                        throw new KeyByteException(56);
                    }
                    if (i == 7) {
                        throw new KeyByteException(149);
                    }
                    if (i == 8) {
                        throw new KeyByteException(214);
                    }
                    if (i == 9) {
                        throw new KeyByteException(161);
                    }
                    if (i == 10) {
                        throw new KeyByteException(218);
                    }
                    if (i == 11) {
                        throw new KeyByteException(67);
                    }
                    if (i == 12) {
                        throw new KeyByteException(173);
                    }
                    if (i == 13) {
                        throw new KeyByteException(103);
                    }
                    if (i == 14) {
                        throw new KeyByteException(183);
                    }
                    if (i == 15) {
                        throw new KeyByteException(170);
                    }
                    if (i == 16) {
                        throw new KeyByteException(154);
                    }
                    if (i == 17) {
                        throw new KeyByteException(25);
                    }
                    if (i == 18) {
                        throw new KeyByteException(168);
                    }
                    if (i == 19) {
                        throw new KeyByteException(211);
                    }
                    if (i == 20) {
                        throw new KeyByteException(176);
                    }
                    if (i == 21) {
                        throw new KeyByteException(202);
                    }
                    if (i == 22) {
                        throw new KeyByteException(69);
                    }
                    if (i == 23) {
                        throw new KeyByteException(91);
                    }
                    if (i == 24) {
                        throw new KeyByteException(28);
                    }
                    if (i == 25) {
                        throw new KeyByteException(129);
                    }
                    if (i == 26) {
                        throw new KeyByteException(141);
                    }
                    if (i == 27) {
                        throw new KeyByteException(241);
                    }
                    if (i == 28) {
                        throw new KeyByteException(201);
                    }
                    if (i == 29) {
                        throw new KeyByteException(208);
                    }
                    if (i == 30) {
                        throw new KeyByteException(201);
                    }
                    if (i == 31) {
                        throw new KeyByteException(249);
                    }
                    if (i == 32) {
                        throw new KeyByteException(47);
                    }
                    if (i == 33) {
                        throw new KeyByteException(50);
                    }
                    if (i == 34) {
                        throw new KeyByteException(45);
                    }
                    if (i == 35) {
                        throw new KeyByteException(222);
                    }
                    if (i == 36) {
                        throw new KeyByteException(158);
                    }
                    if (i == 37) {
                        throw new KeyByteException(94);
                    }
                    if (i == 38) {
                        throw new KeyByteException(72);
                    }
                    if (i == 39) {
                        throw new KeyByteException(66);
                    }
                    if (i == 40) {
                        throw new KeyByteException(188);
                    }
                    if (i == 41) {
                        throw new KeyByteException(3);
                    }
                    if (i == 42) {
                        throw new KeyByteException(47);
                    }
                    if (i == 43) {
                        throw new KeyByteException(129);
                    }
                    if (i == 44) {
                        throw new KeyByteException(87);
                    }
                    if (i == 45) {
                        throw new KeyByteException(6);
                    }
                    if (i == 46) {
                        throw new KeyByteException(56);
                    }
                    if (i == 47) {
                        throw new KeyByteException(146);
                    }
                    if (i == 48) {
                        throw new KeyByteException(165);
                    }
                    if (i == 49) {
                        throw new KeyByteException(198);
                    }
                    if (i == 50) {
                        throw new KeyByteException(175);
                    }
                    if (i == 51) {
                        throw new KeyByteException(242);
                    }
                    if (i == 52) {
                        throw new KeyByteException(124);
                    }
                    if (i == 53) {
                        throw new KeyByteException(143);
                    }
                    if (i == 54) {
                        throw new KeyByteException(231);
                    }
                    if (i == 55) {
                        throw new KeyByteException(56);
                    }
                    if (i == 56) {
                        throw new KeyByteException(196);
                    }
                    if (i == 57) {
                        throw new KeyByteException(64);
                    }
                    if (i == 58) {
                        throw new KeyByteException(225);
                    }
                    if (i == 59) {
                        throw new KeyByteException(91);
                    }
                    if (i == 60) {
                        throw new KeyByteException(136);
                    }
                    if (i == 61) {
                        throw new KeyByteException(99);
                    }
                    if (i == 62) {
                        throw new KeyByteException(182);
                    }
                    if (i == 63) {
                        throw new KeyByteException(217);
                    }
                } catch (KeyByteException e) {
                    // Each iteration throws exactly one KeyByteException, whose value lands at
                    // index i. Values above 127 narrow to negative bytes; for example, 200 becomes
                    // -56.
                    publicKeyBytes[i] = e.toByte();
                }
            }

            // Signum 1 reads the bytes as unsigned, so the modulus stays positive even when the
            // first byte's high bit is set.
            BigInteger modulus = new BigInteger(1, publicKeyBytes);
            BigInteger publicExponent = new BigInteger(1, publicKeyExponent);
            RSAPublicKeySpec publicKeySpec = new RSAPublicKeySpec(modulus, publicExponent);
            KeyFactory keyFactory;
            keyFactory = KeyFactory.getInstance("RSA");
            PublicKey publicKey = keyFactory.generatePublic(publicKeySpec);
            Signature signature = Signature.getInstance("MD5withRSA");
            byte[] signatureBytes = CommonUtils.base64Decode(licKey + "==", false);
            signature.initVerify(publicKey);
            signature.update(serial.getBytes("UTF-8"));
            if (!signature.verify(signatureBytes)) {
                throw new SyncException("");
            }
            return true;
        } catch (SyncException validationError) {
            return false;
        } catch (Exception signatureError) {
            throw new Exception(signatureError.toString());
        }
    }

    // A serial is five dash-separated groups whose MD5 bytes (without dashes) sum to 1
    public static boolean isValidSerial(String serial) throws UnsupportedEncodingException, NoSuchAlgorithmException {
        // The starting value 29 cannot equal 1, so a serial of the wrong shape is rejected without
        // hashing.
        byte checkSum;
        checkSum = 29;
        byte arr[] = serial.getBytes("UTF-8");
        // Exactly 29 UTF-8 bytes with dashes at indexes 5, 11, 17 and 23 means five groups of five
        // characters.
        if (arr.length == 29 && arr[5] == '-' && arr[11] == '-' && arr[17] == '-' && arr[23] == '-') {
            byte arr2[] = new byte[serial.length() - 4];
            int i2 = 0;

            for (int i = 0; i < serial.length(); i++) {
                if (i != 5 && i != 11 && i != 17 && i != 23) {
                    arr2[i2++] = arr[i];
                }
            }
            arr = MessageDigest.getInstance("MD5").digest(arr2);
            byte _checkSum = 0;
            for (int i = 0; i < arr.length; i++) {
                // The signed bytes add up in a byte, so the sum wraps modulo 256. The check
                // therefore passes when the 16 digest bytes total 1 in that wrapped arithmetic.
                _checkSum += arr[i];
            }
            checkSum = _checkSum;
        }

        if (checkSum == 1) {
            return true;
        }
        return false;
    }

    /**
     * Runs refresh only for its effect on Settings: a failed check restores the stored pair or
     * clears the keys. Every exception is discarded, and nothing is saved here.
     */
    public static void verifyQuietly(Settings sett) {
        if (!sett.isLicenseMissing()) {
            try {
                refresh(sett, true);
            } catch (Exception e) {
            }
        }
    }

    /**
     * With a license present this runs the full check. Without one, the trial must still have days
     * left, or NotActivatedException is thrown.
     */
    public static void ensureActivated(Settings sett) throws ActivationFailedException, NotActivatedException, ExpiredException {
        if (!sett.isLicenseMissing()) {
            refresh(sett, true);
        } else {
            TrialPeriod.requireTrial(sett);
        }
    }

    /**
     * Does nothing when no license is present. If the serial shape or the signature fails, the
     * pair stored under the user name, as written by activate's addLicenseKey, is restored as it
     * is. With no stored pair, both keys are cleared and the deliberate throw leads to
     * ActivationFailedException.
     */
    private static void refresh(Settings sett, boolean beenActiovated) throws ActivationFailedException, ExpiredException {
        if (sett.isLicenseMissing()) {
            return;
        }

        try {
            if (!isValidSerial(sett.getSerialKey()) || !verifyActivation(sett.getLotusUserCanon(), sett.getLicKey())) {
                if (sett.getLicenseKeys().containsKey(sett.getLotusUserCanon())) {
                    Settings.LicenseKeyPair lkp = (Settings.LicenseKeyPair) sett.getLicenseKeys().get(sett.getLotusUserCanon());
                    sett.setSerialKey(lkp.serialKey);
                    sett.setLicKey(lkp.licKey);
                } else {
                    sett.setSerialKey("");
                    sett.setLicKey("");

                    throw new Exception();
                }
            }
        } catch (Exception e) {
            // An expired license passes through unchanged and leaves the keys alone. Every other
            // failure clears the license key first.
            if (e instanceof ExpiredException) {
                throw (ExpiredException) e;
            }

            sett.setLicKey("");

            throw new ActivationFailedException();
        }
    }

    /**
     * Carries one int; toByte keeps only its low 8 bits.
     */
    static final class KeyByteException extends Exception {
        private int code;

        KeyByteException(int code_) {
            code = code_;
        }

        final byte toByte() {
            return (byte) code;
        }
    }
}
