// Stand-in for the IBM Notes Java API (lotus.domino), written for this project: it serves
// the program's own calls on hand-written data (see DbFile for the data layout).

package lotus.domino;

import java.io.File;
import java.util.Calendar;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A session on the data directory: the user and the environment come from its notes.ini, the
 * databases are files under it. Formulas: @Version, @AttachmentNames and
 * {@code @NameLookup([keyword]; "name"; "item")} (Person documents of the address books).
 */
final class SessionImpl implements Session {
    /** The Notes build number @Version gives as text (the program wants 368 or later, read marks 359). */
    static final String BUILD_VERSION = "405";

    private static final Pattern NAME_LOOKUP = Pattern.compile(
            "@NameLookup\\(\\s*(?:\\[\\w+\\]\\s*;\\s*)?\"((?:[^\"\\\\]|\\\\.)*)\"\\s*;\\s*\"((?:[^\"\\\\]|\\\\.)*)\"\\s*\\)",
            Pattern.CASE_INSENSITIVE);

    private final File dir;
    private final Map<String, String> ini;
    private boolean valid = true;

    SessionImpl(File dir, Map<String, String> ini) {
        this.dir = dir;
        this.ini = ini;
    }

    public String getUserName() {
        return ini.get("username");
    }

    public String getCommonUserName() {
        return new NameImpl(getUserName()).getCommon();
    }

    /** False once recycled, or once notes.data names another data directory (another Notes install). */
    public boolean isValid() {
        return valid && dir.equals(NotesFactory.dataDir());
    }

    public void recycle() {
        valid = false;
    }

    /** A notes.ini variable ("" when unset); not system variables are stored with a leading $. */
    public String getEnvironmentString(String name, boolean system) {
        String value = ini.get((system ? "" : "$") + name.toLowerCase());
        return value == null ? "" : value;
    }

    private File fileOf(String path) {
        File file = new File(path);
        return file.isAbsolute() ? file : new File(dir, path.replace('\\', '/'));
    }

    public Database getDatabase(String server, String path) {
        // The server argument is ignored and the path is read from the local file system, unlike
        // Notes, which opens the database on that server.
        return new DatabaseImpl(this, fileOf(path), path, false);
    }

    public Database getDatabase(String server, String path, boolean createOnFail) throws NotesException {
        File file = fileOf(path);
        if (!file.isFile() && createOnFail)
            DbFile.create(file);
        return new DatabaseImpl(this, file, path, false);
    }

    /** The address books of the NAMES variable (default names.nsf), not yet open. */
    public Vector getAddressBooks() {
        Vector<Database> books = new Vector<Database>();
        String names = getEnvironmentString("NAMES", true);
        for (String path : (names.length() > 0 ? names : "names.nsf").split(","))
            if (path.trim().length() > 0)
                books.add(new DatabaseImpl(this, fileOf(path.trim()), path.trim(), true));
        return books;
    }

    public Name createName(String name) {
        return new NameImpl(name);
    }

    public Name createName(String name, String language) {
        // The language argument is ignored here, so no alternate-language name is built as Notes
        // does.
        return new NameImpl(name);
    }

    public DateTime createDateTime(Calendar calendar) {
        return new DateTimeImpl(calendar.getTime(), calendar.getTimeZone());
    }

    public Stream createStream() {
        return new StreamImpl();
    }

    public DxlExporter createDxlExporter() {
        return new DxlExporterImpl();
    }

    public DxlImporter createDxlImporter() {
        return new DxlImporterImpl();
    }

    public Vector evaluate(String formula) throws NotesException {
        return evaluate(formula, null);
    }

    public Vector evaluate(String formula, Document doc) throws NotesException {
        String f = formula.trim();
        if (f.endsWith(";"))
            f = f.substring(0, f.length() - 1).trim();
        Vector<Object> result = new Vector<Object>();
        Matcher lookup = NAME_LOOKUP.matcher(f);
        if (f.equalsIgnoreCase("@Version")) {
            result.add(BUILD_VERSION);
        } else if (f.equalsIgnoreCase("@AttachmentNames")) {
            if (doc != null)
                for (ItemImpl item : ((DocumentImpl) doc).items)
                    if (item.type == Item.ATTACHMENT)
                        result.add(item.values.get(0));
        } else if (lookup.matches()) {
            result.addAll(nameLookup(unescape(lookup.group(1)), unescape(lookup.group(2))));
        } else {
            // Any formula other than the three above fails with this error, whereas Notes
            // evaluates general formula language.
            throw new NotesException(NotesException.ERR_INVALID_FORMULA, "Formula not supported by the Notes stand-in: " + formula);
        }
        // an empty list evaluates to "" in Notes
        if (result.isEmpty())
            result.add("");
        return result;
    }

    private static String unescape(String s) {
        return s.replaceAll("\\\\(.)", "$1");
    }

    /** The item of the first Person document whose FullName, ShortName or InternetAddress is the name. */
    Vector nameLookup(String name, String itemName) throws NotesException {
        String canonical = new NameImpl(name).getCanonical();
        for (Object book : getAddressBooks()) {
            DbFile store = DbFile.get(((DatabaseImpl) book).file);
            if (store == null)
                continue;
            synchronized (store) {
                for (DbFile.Note note : store.notes.values()) {
                    DocumentImpl doc = new DocumentImpl((DatabaseImpl) book, note);
                    if (!doc.getItemValueString("Form").equalsIgnoreCase("Person"))
                        continue;
                    boolean match = false;
                    for (Object v : doc.getItemValue("FullName"))
                        match |= new NameImpl(v.toString()).getCanonical().equalsIgnoreCase(canonical);
                    for (Object v : doc.getItemValue("ShortName"))
                        match |= v.toString().equalsIgnoreCase(name);
                    for (Object v : doc.getItemValue("InternetAddress"))
                        match |= v.toString().equalsIgnoreCase(name);
                    if (match)
                        return doc.getItemValue(itemName);
                }
            }
        }
        return new Vector<Object>();
    }
}
