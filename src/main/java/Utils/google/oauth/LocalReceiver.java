package Utils.google.oauth;

import com.google.api.client.extensions.java6.auth.oauth2.VerificationCodeReceiver;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Receives the OAuth redirect on a local HTTP server and hands the code or error to the thread
 * blocked in waitForCode.
 */
public final class LocalReceiver implements VerificationCodeReceiver
{
    /** Server port or {@code -1} until the port is determined. */
    private int port = -1;
    /** Verification code or {@code null} until received. */
    private String authCode;
    /** Error of {@code null} if not receieved. */
    private String error;
    /** Lock which protects the received code and error. */
    private final Lock lock = new ReentrantLock();
    /** Condition which is signalled once the connection was successful or had an error. */
    private final Condition gotAuthorization = lock.newCondition();
    /** Server which handles the callback request to obtain the token. */
    private HttpServer server = null;

    public final String getRedirectUri() throws IOException
    {
        // The port is chosen once and reused if this instance builds the redirect URI again.
        if(port == -1) port = findFreePort();
        server = HttpServer.create(new InetSocketAddress("localhost", port), port);
        server.createContext("/", new HttpHandler()
        {
            @Override
            public final void handle(HttpExchange t) throws IOException
            {
                URI uri = t.getRequestURI();
                String path = uri.getPath();
                // other paths, such as the site icon, are answered "not found"
                if(!path.equalsIgnoreCase("/Callback")){ t.sendResponseHeaders(HttpURLConnection.HTTP_NOT_FOUND, -1); t.close(); return; }
                // send success message
                Headers headers = t.getResponseHeaders();
                headers.set("Content-Type", "text/html");
                t.sendResponseHeaders(HttpURLConnection.HTTP_OK, 0);
                OutputStream os = t.getResponseBody();
                PrintWriter writer = new PrintWriter(os);
                writer.println("<html>");
                writer.println("<head><title>OAuth 2.0 Authentication Token Recieved</title></head>");
                writer.println("<body>");
                writer.println("Received verification code. Closing...");
                writer.println("<script type='text/javascript'>");
                writer.println("window.setTimeout(function() {");
                writer.println("    window.open('', '_self', ''); window.close(); }, 1000);");
                writer.println("if (window.opener) { window.opener.checkToken(); }");
                writer.println("</script>");
                writer.println("</body>");
                writer.println("</HTML>");
                writer.flush();
                // The browser page is finished before the parameters are read; the request URI
                // stays readable after close.
                t.close();
                // get the query parameter map
                URI requestURI = t.getRequestURI();
                String query = requestURI.getQuery();
                // A request without a query string gives null here, and parseQuery then throws
                // NullPointerException.
                Map<String, List<String>> parameters = parseQuery(query);
                // update the state
                lock.lock();
                try
                {
                    // Keys arrive lower-cased, so "CODE" also matches. Only the first value is
                    // kept, and an empty list comes from a key given no value.
                    if(parameters.containsKey("code") && parameters.get("code").size() > 0) authCode = parameters.get("code").get(0);
                    if(parameters.containsKey("error") && parameters.get("error").size() > 0) error = parameters.get("error").get(0);
                    // signal completion
                    gotAuthorization.signal();
                }
                finally{ lock.unlock(); }
            }
        });
        server.start();
        return "http://localhost:" + port + "/Callback";
    }

    /**
     * Binding to a null address asks the system for a free ephemeral port, which is released
     * before returning.
     */
    private static int findFreePort() throws IOException
    {
        Socket socket = new Socket();
        socket.bind(null);
        try{ return socket.getLocalPort(); } finally { socket.close(); }
    }

    @Override
    public final String waitForCode() throws IOException
    {
        lock.lock();
        try {
            while(authCode == null && error == null) gotAuthorization.awaitUninterruptibly();
            // An error takes precedence even when a code also arrived.
            if(error != null) throw new IOException("User authorization failed (" + error + ")");
            return authCode;
        }
        finally{ lock.unlock(); }
    }

    public final void stop() throws IOException
    {
        // No server runs when a stored credential was used.
        if(server != null) server.stop(0);
    }

    /**
     * Parse a query string into map, with keys lower-cased.
     * @param query the query string of the request
     * @return map from lower-cased keys to the lists of their values
     */
    private static HashMap parseQuery(String query) {
        HashMap map = new HashMap();
        String[] parms = query.split("&");
        for (int i=0; i<parms.length; i++) {
            int pos = parms[i].indexOf("=");
            String key;
            String value;
            if (pos <= 0) {
                key = parms[i].toLowerCase();
                value = "";
            }
            else {
                key = ((parms[i].substring(0, pos)).trim()).toLowerCase();
                value = (parms[i].substring(pos+1)).trim();
            }

            if (!map.containsKey(key)) {
                ArrayList values = new ArrayList();
                if (value.length() > 0) {
                    values.add(value);
                }
                map.put(key, values);
            }
            else {
                ((ArrayList)map.get(key)).add(value);
            }
        }
        return map;
    }
}
