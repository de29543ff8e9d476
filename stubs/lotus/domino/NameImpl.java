// Stand-in for the IBM Notes Java API (lotus.domino), written for this project: it serves
// the program's own calls on hand-written data (see DbFile for the data layout).

package lotus.domino;

import java.util.ArrayList;
import java.util.List;

/**
 * A Notes name. A hierarchical name is given canonical (CN=John Doe/OU=Sales/O=Acme/C=US) or
 * abbreviated (John Doe/Sales/Acme/US); a flat name or Internet address stays as it is, and for
 * "Phrase <address>" the common name is the phrase.
 */
final class NameImpl implements Name {
    private final String canonical;
    private final String abbreviated;
    private final String common;

    NameImpl(String name) {
        String input = name == null ? "" : name.trim();
        String[] parts = input.split("/");
        if (input.indexOf('/') < 0 || input.indexOf('@') >= 0 && input.indexOf('=') < 0) {
            canonical = input;
            abbreviated = input;
            int lt = input.indexOf('<');
            common = lt > 0 && input.endsWith(">") ? input.substring(0, lt).trim().replaceAll("^\"|\"$", "") : input;
            return;
        }
        // abbreviated parts: CN first, O last (or before a two-letter C), OU between
        int last = parts.length - 1;
        int org = last >= 2 && parts[last].trim().length() == 2 ? last - 1 : last;
        List<String> keys = new ArrayList<String>();
        List<String> values = new ArrayList<String>();
        for (int i = 0; i < parts.length; i++) {
            String part = parts[i].trim();
            int eq = part.indexOf('=');
            keys.add(eq > 0 ? part.substring(0, eq).trim().toUpperCase() : i == 0 ? "CN" : i == org ? "O" : i > org ? "C" : "OU");
            values.add(eq > 0 ? part.substring(eq + 1).trim() : part);
        }
        StringBuilder canon = new StringBuilder();
        StringBuilder abbr = new StringBuilder();
        for (int i = 0; i < keys.size(); i++) {
            canon.append(i > 0 ? "/" : "").append(keys.get(i)).append('=').append(values.get(i));
            abbr.append(i > 0 ? "/" : "").append(values.get(i));
        }
        canonical = canon.toString();
        abbreviated = abbr.toString();
        common = keys.get(0).equals("CN") ? values.get(0) : abbreviated;
    }

    public String getCanonical() {
        return canonical;
    }

    public String getAbbreviated() {
        return abbreviated;
    }

    public String getCommon() {
        return common;
    }

    /**
     * Getters keep answering after this call, unlike the real Name, whose methods throw once it
     * has been recycled.
     */
    public void recycle() {
        // Nothing to free: the stand-in holds no native handles.
    }
}
