package Utils;

import java.io.InputStream;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.NetworkInterface;
import java.net.PasswordAuthentication;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

import org.apache.log4j.Logger;

import Contacts.ContactUtil;
import Syncronization.Settings.Settings;

/**
 * Network helpers: the proxy the settings ask for, and the one setting that points the fixed
 * service addresses at another server.
 */
public final class NetUtils {
    private static final Logger LOG = Logger.getLogger("mainlogger");

    /**
     * System property that, when set to a base address such as http://127.0.0.1:8765, replaces the
     * scheme and host of every fixed service address (Google, activation, update).
     */
    public static final String SERVICES_URL_PROPERTY = "services.url";

    /**
     * The address to use for a fixed service address: unchanged unless the services.url property
     * is set, else its path on that base.
     */
    public static String serviceUrl(String url) {
        String base = System.getProperty(SERVICES_URL_PROPERTY);
        if (CommonUtils.isNullOrEmpty(base))
            return url;
        // Everything from the first "/" after the host is kept, query included; with no such "/"
        // the path is "/". A trailing "/" on the base is dropped so the two don't double.
        int hostStart = url.indexOf("://") + 3;
        int pathStart = url.indexOf('/', hostStart);
        String path = pathStart < 0 ? "/" : url.substring(pathStart);
        return (base.endsWith("/") ? base.substring(0, base.length() - 1) : base) + path;
    }

    /**
     * Sets the JVM's proxy for HTTP and HTTPS from the settings (server and port from the operating
     * system when they say so) before a connection to url; addresses on this machine never go
     * through it.
     */
    public static void configureProxy(final Settings settings, String url) {
        // Runs before the loop below, which takes the server and port from the settings.
        if (settings.isUseProxy() && settings.isUseIE())
            ContactUtil.configureSystemProxy(settings, url.startsWith("https"));
        String[] protocols = {"http", "https"};
        for (String protocol : protocols) {
            // These properties are JVM-wide, so they apply to every later connection in every
            // thread; with the proxy off they are cleared rather than left from an earlier call.
            if (settings.isUseProxy() && !CommonUtils.isNullOrEmpty(settings.getProxyServer())) {
                System.setProperty(protocol + ".proxyHost", settings.getProxyServer());
                System.setProperty(protocol + ".proxyPort", Integer.toString(settings.getProxyPort()));
            } else {
                System.clearProperty(protocol + ".proxyHost");
                System.clearProperty(protocol + ".proxyPort");
            }
        }
        if (settings.isUseProxy() && settings.isUseProxyAuth()) {
            final String user = settings.getProxyUsername();
            String password;
            try {
                password = settings.getProxyPassword();
            } catch (Exception e) {
                LOG.warn("Can't read the proxy password: " + CommonUtils.getErrorMessage(e));
                password = "";
            }
            final char[] passwordChars = password.toCharArray();
            Authenticator.setDefault(new Authenticator() {
                @Override
                protected PasswordAuthentication getPasswordAuthentication() {
                    // Only proxy challenges get the credentials; a server asking for its own login
                    // gets none.
                    return getRequestorType() == RequestorType.PROXY ? new PasswordAuthentication(user, passwordChars) : null;
                }
            });
        } else {
            // Drops credentials a previous call installed.
            Authenticator.setDefault(null);
        }
        LOG.debug("Proxy " + (settings.isUseProxy() ? "on" : "off") + " for " + url);
    }

    public static Collection<String> getInterfaceNames() {
        ArrayList<String> names = new ArrayList<String>();
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces()))
                names.add(ni.getName() + (ni.isUp() ? "" : " (down)"));
        } catch (Exception e) {
            // The error text stands in the list in place of the names.
            names.add(CommonUtils.getErrorMessage(e));
        }
        return names;
    }

    /**
     * Logs the status and the error body of a failed connection.
     */
    public static void logResponse(HttpURLConnection con) {
        try {
            StringBuilder sb = new StringBuilder();
            InputStream err = con.getErrorStream();
            if (err != null) {
                int c;
                // Stops after about 4000 characters; each byte is taken as one char.
                while ((c = err.read()) != -1 && sb.length() < 4000)
                    sb.append((char) c);
                err.close();
            }
            LOG.debug("Response: " + con.getResponseCode() + " " + con.getResponseMessage() + " " + sb);
        } catch (Exception e) {
            LOG.debug("No response: " + CommonUtils.getErrorMessage(e));
        }
    }
}
