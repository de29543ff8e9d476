// Stand-in for the IBM Notes Java API (lotus.domino), written for this project: it serves
// the program's own calls on hand-written data (see DbFile for the data layout).

package lotus.domino;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.codec.binary.Base64;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * One Notes database: a plain XML file under the data directory (system property notes.data),
 * at the path the program names, e.g. mail/jdoe.nsf or names.nsf. Format (all parts optional):
 *
 * <pre>
 * &lt;database title="John Doe's Mail" replicaid="16 hex digits" access="manager" uniformaccess="false"&gt;
 *   &lt;document unid="32 hex digits" created="2026-01-02T10:00:00Z" modified="..." read="false"&gt;
 *     &lt;item name="Form"&gt;&lt;text&gt;Memo&lt;/text&gt;&lt;/item&gt;                  (type="text" is the default)
 *     &lt;item name="SendTo"&gt;&lt;text&gt;a@b.c&lt;/text&gt;&lt;text&gt;d@e.f&lt;/text&gt;&lt;/item&gt;  (one element per value)
 *     &lt;item name="Size" type="number"&gt;&lt;number&gt;12&lt;/number&gt;&lt;/item&gt;
 *     &lt;item name="PostedDate" type="datetime"&gt;&lt;datetime&gt;2026-01-02T10:00:00Z&lt;/datetime&gt;&lt;/item&gt;
 *     &lt;item name="Birthday" type="datetime"&gt;&lt;datetime&gt;1980-05-17&lt;/datetime&gt;&lt;/item&gt;   (date only)
 *     &lt;item name="DocumentAccess" authors="true"&gt;&lt;text&gt;[GroupModifier]&lt;/text&gt;&lt;/item&gt;
 *     &lt;item name="Body" type="richtext"&gt;&lt;text&gt;paragraph&lt;/text&gt;&lt;attachment name="a.txt"&gt;BASE64&lt;/attachment&gt;&lt;/item&gt;
 *     &lt;item name="Body" type="mime"&gt;&lt;![CDATA[raw MIME message: headers, blank line, body]]&gt;&lt;/item&gt;
 *   &lt;/document&gt;
 *   &lt;folder name="($Inbox)"&gt;&lt;doc unid="..."/&gt;&lt;/folder&gt;      (any name, e.g. ($Sent), Projects\Alpha)
 *   &lt;view name="People" form="Person" key="FullName"/&gt;        (documents whose Form matches)
 *   &lt;form name="Person"&gt;&lt;field name="email_1" default=""/&gt;&lt;/form&gt;   (fields computeWithForm adds)
 * &lt;/database&gt;
 * </pre>
 *
 * An attachment inside a rich text item becomes a "$FILE" item of the document (type 1084)
 * referenced from that item. Dates are ISO 8601; without an offset they are local time. read
 * defaults to true, access (a Notes access level name) to manager. Views "($Users)", "People" and
 * "Groups" exist without a view element. Every change is written back to the file at once.
 */
final class DbFile {

    /** A stored document. */
    static final class Note {
        String unid;
        String noteId;
        List<ItemImpl> items = new ArrayList<ItemImpl>();
        Date created;
        Date modified;
        boolean read = true;
    }

    static final String[] LEVELS = { "noaccess", "depositor", "reader", "author", "editor", "designer", "manager" };

    private static final Map<File, DbFile> cache = new HashMap<File, DbFile>();
    private static final Random random = new Random();

    final File file;
    private long stamp;
    /** comments before the database element, written back unchanged */
    private final StringBuilder leadingComments = new StringBuilder();
    String title = "";
    String replicaId;
    int access = ACL.LEVEL_MANAGER;
    boolean uniformAccess = false;
    final LinkedHashMap<String, Note> notes = new LinkedHashMap<String, Note>();
    final LinkedHashMap<String, List<String>> folders = new LinkedHashMap<String, List<String>>();
    /** view name -> { form, key item, key item, ... } */
    final LinkedHashMap<String, String[]> views = new LinkedHashMap<String, String[]>();
    /** form name -> list of { field, default } */
    final LinkedHashMap<String, List<String[]>> forms = new LinkedHashMap<String, List<String[]>>();
    /** note id -> unid of a document, or the name of a folder (folder notes) */
    final LinkedHashMap<String, String> noteIds = new LinkedHashMap<String, String>();
    final Map<String, String> folderNoteIds = new HashMap<String, String>();
    private int lastNoteId = 0x8F6;

    private DbFile(File file) {
        this.file = file;
    }

    /** The loaded database of this file, read again when the file changed; null if it doesn't exist. */
    static DbFile get(File file) throws NotesException {
        synchronized (cache) {
            DbFile db = cache.get(file);
            if (!file.isFile()) {
                cache.remove(file);
                return null;
            }
            if (db == null || db.stamp != file.lastModified()) {
                db = new DbFile(file);
                db.load();
                cache.put(file, db);
            }
            return db;
        }
    }

    /** Writes a new empty database file. */
    static void create(File file) throws NotesException {
        DbFile db = new DbFile(file);
        db.replicaId = randomHex(16);
        file.getAbsoluteFile().getParentFile().mkdirs();
        db.save();
    }

    static String randomHex(int digits) {
        StringBuilder sb = new StringBuilder();
        synchronized (random) {
            for (int i = 0; i < digits; i++)
                sb.append("0123456789ABCDEF".charAt(random.nextInt(16)));
        }
        return sb.toString();
    }

    String newNoteId() {
        lastNoteId += 4;
        return Integer.toHexString(lastNoteId).toUpperCase();
    }

    void addNote(Note note) {
        if (note.noteId == null)
            note.noteId = newNoteId();
        notes.put(note.unid, note);
        noteIds.put(note.noteId, note.unid);
    }

    void removeNote(String unid) {
        Note note = notes.remove(unid);
        if (note != null)
            noteIds.remove(note.noteId);
        for (List<String> members : folders.values())
            members.remove(unid);
    }

    // ---------------------------------------------------------------- reading

    private void load() throws NotesException {
        Element root;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            DocumentBuilder builder = factory.newDocumentBuilder();
            org.w3c.dom.Document xml = builder.parse(file);
            root = xml.getDocumentElement();
            for (Node n = xml.getFirstChild(); n != root; n = n.getNextSibling())
                if (n instanceof org.w3c.dom.Comment)
                    leadingComments.append("<!--").append(n.getNodeValue()).append("-->\n");
        } catch (Exception e) {
            throw new NotesException(NotesException.ERR_ERROR, "Can't read database file " + file + ": " + e.getMessage(), e);
        }
        stamp = file.lastModified();
        title = root.getAttribute("title");
        replicaId = root.getAttribute("replicaid").length() > 0 ? root.getAttribute("replicaid") : randomHex(16);
        for (int i = 0; i < LEVELS.length; i++)
            if (LEVELS[i].equalsIgnoreCase(root.getAttribute("access")))
                access = i;
        uniformAccess = "true".equalsIgnoreCase(root.getAttribute("uniformaccess"));
        for (Element el : children(root, null)) {
            String name = el.getAttribute("name");
            if (el.getTagName().equals("document")) {
                addNote(readNote(el));
            } else if (el.getTagName().equals("folder")) {
                List<String> members = new ArrayList<String>();
                for (Element doc : children(el, "doc"))
                    members.add(doc.getAttribute("unid").toUpperCase());
                folders.put(name, members);
            } else if (el.getTagName().equals("view")) {
                String[] keys = el.getAttribute("key").length() > 0 ? el.getAttribute("key").split("\\s*,\\s*") : new String[0];
                String[] def = new String[keys.length + 1];
                def[0] = el.getAttribute("form");
                System.arraycopy(keys, 0, def, 1, keys.length);
                views.put(name, def);
            } else if (el.getTagName().equals("form")) {
                List<String[]> fields = new ArrayList<String[]>();
                for (Element field : children(el, "field"))
                    fields.add(new String[] { field.getAttribute("name"), field.getAttribute("default") });
                forms.put(name, fields);
            }
        }
        for (String folder : folders.keySet()) {
            String id = newNoteId();
            noteIds.put(id, folder);
            folderNoteIds.put(folder, id);
        }
    }

    private static Note readNote(Element el) throws NotesException {
        Note note = new Note();
        note.unid = el.getAttribute("unid").length() > 0 ? el.getAttribute("unid").toUpperCase() : randomHex(32);
        note.created = el.getAttribute("created").length() > 0 ? DateTimeImpl.parseIso(el.getAttribute("created")).toJavaDate() : new Date();
        note.modified = el.getAttribute("modified").length() > 0 ? DateTimeImpl.parseIso(el.getAttribute("modified")).toJavaDate() : note.created;
        note.read = !"false".equalsIgnoreCase(el.getAttribute("read"));
        for (Element itemEl : children(el, "item")) {
            String name = itemEl.getAttribute("name");
            String type = itemEl.getAttribute("type").toLowerCase();
            ItemImpl item;
            if (type.equals("richtext")) {
                RichTextItemImpl rt = new RichTextItemImpl(name);
                note.items.add(rt);
                for (Element part : children(itemEl, null)) {
                    if (part.getTagName().equals("attachment")) {
                        rt.refs.add(part.getAttribute("name"));
                        note.items.add(readAttachment(part));
                    } else {
                        rt.values.add(part.getTextContent());
                    }
                }
                continue;
            } else if (type.equals("mime")) {
                item = new ItemImpl(name, Item.MIME_PART);
                item.values.add(itemEl.getTextContent().trim().replace("\r\n", "\n").replace("\n", "\r\n") + "\r\n");
            } else if (type.equals("attachment")) {
                for (Element part : children(itemEl, "attachment"))
                    note.items.add(readAttachment(part));
                continue;
            } else if (type.equals("number")) {
                item = new ItemImpl(name, Item.NUMBERS);
                for (Element v : children(itemEl, "number"))
                    item.values.add(Double.valueOf(v.getTextContent().trim()));
            } else if (type.equals("datetime")) {
                item = new ItemImpl(name, Item.DATETIMES);
                for (Element v : children(itemEl, "datetime"))
                    item.values.add(DateTimeImpl.parseIso(v.getTextContent().trim()));
            } else {
                item = new ItemImpl(name, Item.TEXT);
                for (Element v : children(itemEl, "text"))
                    item.values.add(v.getTextContent());
                if (item.values.isEmpty())
                    item.values.add("");
            }
            item.authors = "true".equalsIgnoreCase(itemEl.getAttribute("authors"));
            note.items.add(item);
        }
        return note;
    }

    private static ItemImpl readAttachment(Element el) {
        ItemImpl file = new ItemImpl("$FILE", Item.ATTACHMENT);
        file.values.add(el.getAttribute("name"));
        file.data = Base64.decodeBase64(el.getTextContent().trim());
        return file;
    }

    /** Child elements of a node, all or those with the given tag. */
    static List<Element> children(Node parent, String tag) {
        List<Element> list = new ArrayList<Element>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
            if (n instanceof Element && (tag == null || ((Element) n).getTagName().equals(tag)))
                list.add((Element) n);
        return list;
    }

    /** Parses XML text with external DTDs and entities off (DXL may carry a DOCTYPE). */
    static Element parse(String xml) throws NotesException {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            factory.setExpandEntityReferences(false);
            return factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes("UTF-8"))).getDocumentElement();
        } catch (Exception e) {
            throw new NotesException(NotesException.ERR_ERROR, "Can't parse XML: " + e.getMessage(), e);
        }
    }

    // ---------------------------------------------------------------- writing

    void save() throws NotesException {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n").append(leadingComments);
        sb.append("<database title=\"").append(esc(title)).append("\" replicaid=\"").append(replicaId).append("\"");
        if (access != ACL.LEVEL_MANAGER)
            sb.append(" access=\"").append(LEVELS[access]).append("\"");
        if (uniformAccess)
            sb.append(" uniformaccess=\"true\"");
        sb.append(">\n");
        for (Map.Entry<String, List<String[]>> form : forms.entrySet()) {
            sb.append("  <form name=\"").append(esc(form.getKey())).append("\">");
            for (String[] field : form.getValue())
                sb.append("<field name=\"").append(esc(field[0])).append("\" default=\"").append(esc(field[1])).append("\"/>");
            sb.append("</form>\n");
        }
        for (Map.Entry<String, String[]> view : views.entrySet()) {
            String[] def = view.getValue();
            StringBuilder keys = new StringBuilder();
            for (int i = 1; i < def.length; i++)
                keys.append(i > 1 ? "," : "").append(def[i]);
            sb.append("  <view name=\"").append(esc(view.getKey())).append("\" form=\"").append(esc(def[0]))
                    .append("\" key=\"").append(esc(keys.toString())).append("\"/>\n");
        }
        for (Note note : notes.values())
            writeNote(sb, note);
        for (Map.Entry<String, List<String>> folder : folders.entrySet()) {
            sb.append("  <folder name=\"").append(esc(folder.getKey())).append("\">");
            for (String unid : folder.getValue())
                sb.append("\n    <doc unid=\"").append(unid).append("\"/>");
            sb.append(folder.getValue().isEmpty() ? "" : "\n  ").append("</folder>\n");
        }
        sb.append("</database>\n");
        try {
            Writer out = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
            try {
                out.write(sb.toString());
            } finally {
                out.close();
            }
        } catch (IOException e) {
            throw new NotesException(NotesException.ERR_ERROR, "Can't write database file " + file + ": " + e.getMessage(), e);
        }
        synchronized (cache) {
            stamp = file.lastModified();
            cache.put(file, this);
        }
    }

    private static void writeNote(StringBuilder sb, Note note) {
        sb.append("  <document unid=\"").append(note.unid).append("\" created=\"").append(DateTimeImpl.formatIso(note.created))
                .append("\" modified=\"").append(DateTimeImpl.formatIso(note.modified)).append("\"")
                .append(note.read ? "" : " read=\"false\"").append(">\n");
        List<ItemImpl> inline = new ArrayList<ItemImpl>();
        for (ItemImpl item : note.items)
            if (item.type == Item.RICHTEXT)
                for (String ref : item.refs)
                    inline.add(ItemImpl.findFile(note.items, ref));
        for (ItemImpl item : note.items) {
            if (inline.contains(item))
                continue;
            sb.append("    <item name=\"").append(esc(item.name)).append("\"");
            if (item.authors)
                sb.append(" authors=\"true\"");
            switch (item.type) {
            case Item.RICHTEXT:
                sb.append(" type=\"richtext\">");
                for (Object v : item.values)
                    sb.append("<text>").append(esc((String) v)).append("</text>");
                for (String ref : item.refs) {
                    ItemImpl file = ItemImpl.findFile(note.items, ref);
                    if (file != null)
                        writeAttachment(sb, file);
                }
                break;
            case Item.MIME_PART:
                sb.append(" type=\"mime\"><![CDATA[\n").append(((String) item.values.get(0)).replace("\r\n", "\n").replace("]]>", "]]]]><![CDATA[>")).append("]]>");
                break;
            case Item.ATTACHMENT:
                sb.append(" type=\"attachment\">");
                writeAttachment(sb, item);
                break;
            case Item.NUMBERS:
                sb.append(" type=\"number\">");
                for (Object v : item.values)
                    sb.append("<number>").append(ItemImpl.formatNumber((Double) v)).append("</number>");
                break;
            case Item.DATETIMES:
                sb.append(" type=\"datetime\">");
                for (Object v : item.values)
                    sb.append("<datetime>").append(((DateTimeImpl) v).toIso()).append("</datetime>");
                break;
            default:
                sb.append(">");
                for (Object v : item.values)
                    sb.append("<text>").append(esc((String) v)).append("</text>");
            }
            sb.append("</item>\n");
        }
        sb.append("  </document>\n");
    }

    private static void writeAttachment(StringBuilder sb, ItemImpl file) {
        sb.append("<attachment name=\"").append(esc((String) file.values.get(0))).append("\">")
                .append(Base64.encodeBase64String(file.data)).append("</attachment>");
    }

    /** Escapes text for XML content and attribute values. */
    static String esc(String s) {
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
            case '<': sb.append("&lt;"); break;
            case '>': sb.append("&gt;"); break;
            case '&': sb.append("&amp;"); break;
            case '"': sb.append("&quot;"); break;
            case '\r': sb.append("&#13;"); break;
            default: sb.append(c);
            }
        }
        return sb.toString();
    }
}
