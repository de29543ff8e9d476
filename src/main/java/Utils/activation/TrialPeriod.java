/*
 * Works out how many trial days remain for a user who has no license, from a flag and a start date
 * that Settings.getIndexHash supplies. requireTrial turns the count into an exception and
 * isExpired into a boolean. Both return early when a license is present.
 */
package Utils.activation;

import Syncronization.Settings.Settings;

import Utils.CommonUtils;

import java.util.Date;
import java.util.Map;

import javax.crypto.IllegalBlockSizeException;

import org.apache.log4j.Logger;

public final class TrialPeriod {
    private static Logger log = Logger.getLogger("mainlogger");

    private static void ensureEnabled(Settings sett) {
        if (!sett.isLicenseMissing()) {
            return;
        }
    }

    /**
     * The remaining days are the trial length minus the whole days elapsed since the stored date.
     * Integer division truncates, so 3.9 days elapsed out of 14 leaves 11. Any failure leaves 0,
     * and only IllegalBlockSizeException is logged.
     */
    public static int remainingDays(Settings sett) {
        int remaining = 0;
        int totalDays = 14;
        try {
            ensureEnabled(sett);
        } catch (Exception e) {
            return 0;
        }
        try {
            Map.Entry p = sett.getIndexHash();
            // A true key gives a 14-day trial and a false key gives 90 days.
            if (!(((Boolean) p.getKey()).booleanValue())) {
                totalDays = 90;
            }
            remaining = totalDays - ((int) (((new Date()).getTime() - ((Date) p.getValue()).getTime()) / 24 / 60 / 60 / 1000));
        } catch (Exception e) {
            if (e instanceof IllegalBlockSizeException) {
                log.warn(CommonUtils.getErrorMessage(e), e);
            }
        }
        // A future start date yields more days than the trial length and a long-past date yields a
        // negative count; both become 0.
        if (remaining > totalDays || remaining < 0) {
            remaining = 0;
        }
        return remaining;
    }

    public static void requireTrial(Settings sett) throws ActivationManager.NotActivatedException {
        if (!sett.isLicenseMissing()) {
            return;
        }
        ensureEnabled(sett);
        // Zero remaining days, including any failure while reading them, blocks use.
        if (remainingDays(sett) <= 0) {
            throw new ActivationManager.NotActivatedException();
        }
    }

    public static boolean isExpired(Settings sett) {
        if (!sett.isLicenseMissing()) {
            return false;
        }
        if (remainingDays(sett) <= 0) {
            return true;
        }
        return false;
    }
}
