package Utils.google.oauth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Rule;
import org.junit.Test;

import com.google.api.client.auth.oauth2.Credential;

import Syncronization.Settings.Settings;
import Utils.TestEnv;
import Utils.activation.ActivationManager;

/**
 * The program's sign-in and activation request, pointed at the loopback stand-in by the
 * services.url setting.
 */
public class OAuthFlowTest {
    @Rule
    public final TestEnv env = new TestEnv();

    @Test
    public void aStoredSignInIsRefreshedForTheConfiguredAccount() throws Exception {
        Settings settings = env.signedInSettings();
        Credential credential = OAuthFlow.authorize(settings, false, false, null);

        assertNotEquals("stored-access", credential.getAccessToken());
        assertEquals(env.server.getAccount(), settings.getImapUser());
    }

    @Test
    public void activationIsRefusedAndTheKeyCleared() throws Exception {
        Settings settings = new Settings();
        settings.setSerialKey("ABCD-1234");
        settings.setLotusUserCanon("CN=John Doe/O=Acme");
        try {
            // fail is reached only if activate returns normally; the refusal has to arrive as
            // BadActivationException.
            ActivationManager.activate(settings, false);
            fail("the licence server refuses");
        } catch (ActivationManager.BadActivationException e) {
            // Reloaded from disk, so the refused key has to be cleared in the saved file as well
            // as in memory.
            assertEquals("", new Settings().getSerialKey());
            assertTrue(settings.isLicenseMissing());
        }
    }
}
