package Utils.google.oauth;

import Utils.CommonUtils;

import com.google.api.client.util.IOUtils;
import com.google.api.client.util.store.DataStore;
import com.google.api.client.util.store.MemoryDataStoreFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;

import org.apache.log4j.Logger;

/**
 * Memory data store backed by one serialized credential file per email.
 */
public final class FileDataStoreFactory extends MemoryDataStoreFactory
{
    private static Logger logger;
    private Boolean rememberCredentials;
    private String appName, email;
    private File directory;

    static
    {
        logger = Logger.getLogger("mainlogger");
    }

    public FileDataStoreFactory(String appName, String email, File directory, boolean rememberCredentials) throws IOException
    {
        this.appName = appName;
        this.email = email;
        this.directory = directory;
        this.rememberCredentials = rememberCredentials;
        // Only when credentials are not remembered is an existing file loaded into the store the
        // credential flow reads.
        if(!this.rememberCredentials && getCredentialFile(this.email).exists()){
            File credentialFile = getCredentialFile(this.email);
            // data store id under which the credential flow keeps its credentials
            DataStore dataStore = getDataStore("StoredCredential");
            Serializable serializable;
            try{ serializable = IOUtils.deserialize(new FileInputStream(credentialFile)); }
            catch(Exception e){
                logger.warn("Can't deserialize file: " + this.email, e);
                // An unreadable file is logged and skipped, leaving no stored credential for this
                // email.
                return;
            }
            // Keyed by email, which is the user id the flow authorizes with.
            dataStore.set(this.email, serializable);
        }
    }

    private File getCredentialFile(String email)
    {
        // Creating the directory here means even an existence check creates it.
        if(!directory.exists()) directory.mkdirs();
        return new File(directory, appName + "-" + email + ".json");
    }

    /** Save the credential if has been placed in the DataStore */
    final void saveCredential(String email) throws IOException
    {
        File credentialFile = getCredentialFile(email);
        DataStore dataStore = getDataStore("StoredCredential");
        // The flow stored the credential under the email this factory was built with; the file
        // is named by the given one, which the next sign-in looks up.
        if(!dataStore.containsKey(this.email)) throw new IOException("Email " + this.email + " is not in DataStore");
        IOUtils.serialize(dataStore.get(this.email), new FileOutputStream(credentialFile));
    }

    public final void deleteCredential(String email)
    {
        if(CommonUtils.isNullOrEmpty(email)) return;
        File credentialFile;
        // A failed delete is ignored.
        if((credentialFile = getCredentialFile(email)).exists()) credentialFile.delete();
    }
}
