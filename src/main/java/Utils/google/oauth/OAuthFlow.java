/*
 * Gets a Google OAuth credential for the configured IMAP user and confirms which account it
 * belongs to. authorize passes the settings' IMAP user to authorizeWithRetries. That method builds
 * a file-backed credential store and an authorization-code flow, signs in through a LocalReceiver,
 * and refreshes the token. It then reads the contacts feed to learn the signed-in address. A
 * rejected token deletes the stored credential file and allows one more attempt on a freshly built
 * transport. The HTTP transport and JSON factory are held in static fields and reused across
 * calls.
 */
package Utils.google.oauth;

import Syncronization.Settings.Settings;

import Utils.CommonUtils;
import Utils.NetUtils;
import Utils.verification.Verifier;
import com.google.api.client.googleapis.auth.oauth2.GoogleOAuthConstants;
import com.google.api.client.http.GenericUrl;

import com.google.api.client.auth.oauth2.Credential;
import com.google.api.client.auth.oauth2.TokenResponseException;
import com.google.api.client.extensions.java6.auth.oauth2.AuthorizationCodeInstalledApp;
import com.google.api.client.googleapis.auth.oauth2.GoogleAuthorizationCodeFlow;
import com.google.api.client.googleapis.auth.oauth2.GoogleClientSecrets;
import com.google.api.client.googleapis.javanet.GoogleNetHttpTransport;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.gdata.client.contacts.ContactQuery;
import com.google.gdata.client.contacts.ContactsService;
import com.google.gdata.data.contacts.ContactFeed;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.util.HashSet;
import java.util.Set;

import org.apache.log4j.Logger;

public final class OAuthFlow
{
    private static Logger logger;
    private static String APPLICATION_NAME;
    /**
     * Cached between calls; null until newHttpTransport first builds it.
     */
    private static HttpTransport httpTransport;
    private static final JsonFactory JSON_FACTORY;
    /** Global instance of the {@link com.google.api.client.extensions.java6.auth.oauth2.VerificationCodeReceiver}. */
    private static volatile LocalReceiver receiver;

    static
    {
        logger = Logger.getLogger("mainlogger");
        APPLICATION_NAME = "AweSync.Mail";
        httpTransport = null;
        JSON_FACTORY = JacksonFactory.getDefaultInstance();
        receiver = null;
    }

    /**
     * Returns the cached transport, building a new trusted one on first use or whenever force is
     * true, which then replaces the cache.
     */
    public static HttpTransport newHttpTransport(boolean force) throws GeneralSecurityException, IOException
    {
        if (httpTransport == null || force) httpTransport = GoogleNetHttpTransport.newTrustedTransport();
        return httpTransport;
    }

    public static String getAppName()
    {
        return OAuthFlow.APPLICATION_NAME;
    }

    public static JsonFactory getJsonFactory()
    {
        return OAuthFlow.JSON_FACTORY;
    }

    /**
     * The client id from these secrets also names the credential files, through
     * FileDataStoreFactory.
     */
    private static GoogleClientSecrets buildClientSecrets(Settings settings)
    {
        return (new GoogleClientSecrets()).setInstalled((new GoogleClientSecrets.Details()).setClientId(settings.getGoogleClientId()).setClientSecret(settings.getGoogleClientSecret()));
    }

    /**
     * Creates an authorized Credential object.
     *
     * @return an authorized Credential object.
     * @throws java.io.IOException
     */
    public static Credential authorize(Settings settings, Boolean rememberCredentials, Boolean skipEmailVerification, Verifier verifier) throws AuthException, IOException
    {
        return authorizeWithRetries(
                settings,
                rememberCredentials.booleanValue(),
                settings.getImapUser(),
                skipEmailVerification,
                verifier
        );
    }

    /**
     * Makes at most two sign-in attempts, then checks the signed-in address against email before
     * storing anything.
     */
    private static Credential authorizeWithRetries(final Settings settings, boolean rememberCredentials, String email, Boolean skipEmailVerification, Verifier verifier) throws IOException, AuthException
    {
        // Serves both as an OAuth scope and, through its host, as the address the proxy is
        // configured for.
        String catalogUrl = "http://www.google.com/m8/feeds/";
        Credential credential = null;
        String emailReceived = null;
        FileDataStoreFactory fileDataStoreFactory = null;
        int retries = 0;
        while(true){
            // The unlabeled break leaves the while loop, not just this block, so attempts run only
            // for retries 0 and 1.
            retries: {
                if (retries < 2) ;
                else break;
                try {
                    // A new factory per attempt starts with an empty memory store, so a credential
                    // file deleted after a failed attempt is not reused.
                    fileDataStoreFactory = new FileDataStoreFactory(
                            buildClientSecrets(settings).getDetails().getClientId(),
                            email,
                            new File(Settings.getDataDir(), "OAuth"),
                            rememberCredentials
                    );
                    // set up authorization code flow
                    Set<String> scopes = new HashSet<String>();
                    scopes.add(catalogUrl);
                    scopes.add("https://www.googleapis.com/auth/gmail.modify");
                    scopes.add("https://www.googleapis.com/auth/gmail.readonly");
                    // The second attempt (retries 1) forces a new transport instead of the cached
                    // one.
                    GoogleAuthorizationCodeFlow flow = new GoogleAuthorizationCodeFlow.Builder(
                            newHttpTransport(retries > 0),
                            getJsonFactory(),
                            buildClientSecrets(settings),
                            scopes)
                            .setAuthorizationServerEncodedUrl(NetUtils.serviceUrl(GoogleOAuthConstants.AUTHORIZATION_SERVER_URL))
                            .setTokenServerUrl(new GenericUrl(NetUtils.serviceUrl(GoogleOAuthConstants.TOKEN_SERVER_URL)))
                            .setDataStoreFactory(fileDataStoreFactory)
                            .build();
                    // authorize
                    receiver = new LocalReceiver();
                    NetUtils.configureProxy(settings, "https://" + (new URL(catalogUrl)).getHost());
                    // The library's installed-app helper first looks for a credential stored under
                    // email in the factory's data store, and falls back to the browser sign-in
                    // through the receiver.
                    credential = new AuthorizationCodeInstalledApp(flow, receiver).authorize(email);
                    // Forces a refresh so that a rejected stored token surfaces here as
                    // TokenResponseException, which leads to a retry.
                    credential.refreshToken();
                    // check the email
                    ContactsService service = new ContactsService(getAppName());
                    service.setOAuth2Credentials(credential);
                    ContactFeed resultFeed = service.query(
                            new ContactQuery(new URL(NetUtils.serviceUrl("https://www.google.com/m8/feeds/contacts/default/full"))),
                            ContactFeed.class
                    );
                    // The feed's first author is taken as the address of the account that actually
                    // signed in.
                    emailReceived = resultFeed.getAuthors().get(0).getEmail();
                    // Set to 2 so that the increment below makes it 3 and the next check breaks
                    // out of the loop.
                    retries = 2;
                }
                catch(TokenResponseException e){
                    // The attempt number is counted from 1 in the log.
                    logger.warn("Can't authenticate: " + CommonUtils.getErrorMessage(e) + ", attempt " + (retries + 1));
                    if(retries >= 0){
                        // Removes the credential file for email, so the next attempt goes through
                        // the browser sign-in instead of reloading it.
                        if(fileDataStoreFactory != null) fileDataStoreFactory.deleteCredential(email);
                    }
                }
                catch(Exception e){
                    // Any other failure ends at once without a second attempt, keeping the cause.
                    throw new IOException("Can't accept Google credentials: " + CommonUtils.getErrorMessage(e), e);
                }
                retries++;
            }
        }
        // If the second attempt's refresh fails, credential is already set by the authorize call
        // but emailReceived is still null, so both must be checked.
        if(CommonUtils.isNullOrEmpty(emailReceived) || credential == null) throw new IOException("Can't authorize");
        else if(skipEmailVerification || email.equalsIgnoreCase(emailReceived)){
            // A verifier refusal returns null instead of throwing; neither the account nor a
            // credential file is stored then.
            if(verifier == null || verifier.verify(email, emailReceived)){
                // Stores the address as received; its letter case may differ from email, because
                // the comparison ignores case.
                settings.setImapUser(emailReceived);
                // Written only after the address check and the verifier passed, so the file is
                // named by the confirmed address.
                fileDataStoreFactory.saveCredential(emailReceived);
                return credential;
            }
            else return null;
        }
        else throw new AuthException(
                String.format("Expected email address is %s but received one is %s. Please open the settings and verify Google credentials to resolve this issue.", email, emailReceived)
        );
    }
}
