package Forms;

import Syncronization.Settings.Settings;

import Utils.CommonUtils;
import Utils.LotusHelper;

import java.io.IOException;

import javax.swing.JOptionPane;

import lotus.domino.Session;

import org.apache.log4j.Logger;

/**
 * The first start's setup, run before the main window shows: the IBM Notes ID password, which also
 * tells where the mail database is, and the Google account to sign in to with its Gmail labels.
 * Each step can be cancelled.
 */
public final class SetupWizard {
    private static final Logger logger = Logger.getLogger("mainlogger");

    /**
     * Runs the steps and records in the settings that the wizard ran. Each step's window goes
     * through mainForm.showDialog, which keeps the licence reminder from opening on this start.
     */
    public static void runSetup(Settings settings, MainForm mainForm) {
        try {
            // The Google step runs only when the Notes step was not cancelled.
            if (askNotesPassword(settings, mainForm)) {
                askGoogleAccount(settings, mainForm);
            }
        }
        catch (Exception e) {
            logger.error(CommonUtils.getErrorMessage(e), e);
            JOptionPane.showMessageDialog(mainForm, "Error: " + CommonUtils.getErrorMessage(e), "Error", JOptionPane.ERROR_MESSAGE);
        }
        // Recorded even when a step was cancelled or failed. A failed save is only logged.
        settings.setWizardRan(true);
        try {
            settings.save();
        }
        catch (IOException e) {
            logger.error(CommonUtils.getErrorMessage(e), e);
        }
    }

    /**
     * Asks until Notes accepts the password, then takes the mail database Notes names for the user.
     * @return false when the user cancelled
     */
    private static boolean askNotesPassword(Settings settings, MainForm mainForm) throws Exception {
        Session session = null;
        String password = null;
        while (session == null) {
            // Each attempt offers the stored password. The one typed is saved only after Notes
            // accepts it, so a rejected entry is not shown again.
            password = show(new InputForm(mainForm, "Setup: IBM Notes", "IBM Notes ID password:", settings.getLotusPassword(), true), mainForm);
            if (password == null) {
                return false;
            }
            // A null session means the attempt failed, and the loop asks again.
            session = SettingsDialog.openNotesSession(mainForm, settings, password, false);
        }
        LotusHelper.MailDbInfo mailDbInfo = LotusHelper.getMailInfo(session);
        settings.setLotusBuildVersion(LotusHelper.getVersion());
        // The session is closed before any setting changes, so a failure up to here leaves the
        // settings as they were.
        LotusHelper.closeSession(false);
        settings.setLotusPassword(password);
        // An empty mail server name means a local mail database; any server name means a server
        // database.
        settings.setLotusLocalDb(mailDbInfo.getMailServer().length() <= 0);
        settings.setLotusServer(mailDbInfo.getMailServer());
        settings.setLotusFilePath(mailDbInfo.getMailFile());
        return true;
    }

    /**
     * Asks for the account, signs in to it in the browser and reads its Gmail labels, from which the
     * settings dialog offers the target folder (it asks for them before it saves anything).
     */
    private static void askGoogleAccount(Settings settings, MainForm mainForm) throws Exception {
        String email = show(new InputForm(mainForm, "Setup: Google", "Google account (e-mail) to synchronize with:", settings.getImapUser(), false), mainForm);
        if (email == null) {
            return;
        }
        // Cancelling leaves the stored account unchanged; an entered address is stored trimmed.
        settings.setImapUser(email.trim());
        SettingsDialog.updateGoogleFolders(SettingsDialog.synchronize(mainForm, settings, null), settings, null, false);
    }

    /** Shows the modal form as the main form's dialog; returns the text entered, or null. */
    private static String show(InputForm form, MainForm mainForm) {
        // Handed to the main form before setVisible, which blocks until the modal form closes;
        // only then is the value read.
        mainForm.showDialog(form);
        form.setVisible(true);
        return form.getValue();
    }
}
