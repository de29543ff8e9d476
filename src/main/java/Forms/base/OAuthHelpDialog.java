package Forms.base;

import Utils.CommonUtils;

import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Window;
import java.net.URI;

import javax.swing.BorderFactory;
import javax.swing.JEditorPane;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

import org.apache.log4j.Logger;

/**
 * Shows an HTML help text whose links open in the browser. Without a text it explains where the
 * OAuth client ID and secret come from.
 */
public class OAuthHelpDialog extends OwnedDialog {
    private static final Logger log = Logger.getLogger("mainlogger");
    private static final String CREDENTIALS_URL = "https://console.cloud.google.com/apis/credentials";
    private static final int TEXT_WIDTH = 480;

    private final JEditorPane editorPane;

    /**
     * @param text HTML text with links, or null for the OAuth client help
     * @param url the page the default help text links to; null for the Google Cloud credentials page
     */
    public OAuthHelpDialog(Window owner, String text, String url) {
        super(owner, "Help");
        setModal(true);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);

        if (text == null) {
            String link = url != null ? url : CREDENTIALS_URL;
            // The text is HTML, so the ampersand is written as &amp;.
            text = "To use your own OAuth client instead of the default one, create an OAuth client ID "
                    + "of type \"Desktop app\" in the Google Cloud console (APIs &amp; Services, Credentials), "
                    + "with the Gmail API and the Contacts API enabled for its project:<br><br>"
                    + "<a href=\"" + link + "\">" + link + "</a><br><br>"
                    + "Then enter its client ID and client secret here.";
        }
        // Caller text goes inside body, so it must be a body fragment, not a whole document.
        editorPane = new JEditorPane("text/html", "<html><body>" + text + "</body></html>");
        // A JEditorPane fires hyperlink events only when it is not editable.
        editorPane.setEditable(false);
        editorPane.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        editorPane.addHyperlinkListener(new HyperlinkListener() {
            @Override
            public void hyperlinkUpdate(HyperlinkEvent e) {
                if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
                    // getDescription gives the href as written, which is still available when it
                    // does not form a URL.
                    openLink(e.getDescription());
                }
            }
        });

        setContent(new JScrollPane(editorPane), createCloseButton("Close", false));
    }

    /**
     * Sizes the window to the text wrapped at a fixed width.
     */
    public void fitToContent() {
        // A fixed width with a very tall height makes the HTML wrap at TEXT_WIDTH, so the next
        // line reads the wrapped height.
        editorPane.setSize(new Dimension(TEXT_WIDTH, Short.MAX_VALUE));
        editorPane.setPreferredSize(new Dimension(TEXT_WIDTH, editorPane.getPreferredSize().height));
        pack();
    }

    private void openLink(String link) {
        try {
            // An unsupported browser, a bad URI or a failed launch all end in the message box
            // below, which shows the link to copy.
            if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                Desktop.getDesktop().browse(new URI(link));
                return;
            }
        }
        catch (Exception e) {
            log.warn("Can't open " + link + ": " + CommonUtils.getErrorMessage(e), e);
        }
        JOptionPane.showMessageDialog(this, "Please open the following URL in your browser:\n\n" + link, "Help", JOptionPane.INFORMATION_MESSAGE);
    }
}
