// Stand-in for the IBM Notes Java API (lotus.domino), written for this project: it serves
// the program's own calls on hand-written data (see DbFile for the data layout).

package lotus.domino;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Vector;

/**
 * An item: text (String values), numbers (Double), date/times (DateTimeImpl), rich text
 * (paragraphs plus names of the attachments it holds), MIME (the raw message text) or an
 * attachment ("$FILE": the file name and its bytes).
 */
class ItemImpl implements Item {
    final String name;
    int type;
    final List<Object> values = new ArrayList<Object>();
    boolean authors;
    /** file content of an attachment item */
    byte[] data;
    /** attachment names held by a rich text item */
    final List<String> refs = new ArrayList<String>();
    /** the document this item belongs to; null while stored */
    DocumentImpl doc;
    /** parsed tree of a MIME item, kept so that changes to it show in later calls */
    MimeEntityImpl mime;

    ItemImpl(String name, int type) {
        this.name = name;
        this.type = type;
    }

    static ItemImpl create(String name, int type) {
        return type == RICHTEXT ? new RichTextItemImpl(name) : new ItemImpl(name, type);
    }

    /** A detached copy (the MIME tree is written back to the text first). */
    ItemImpl copy() throws NotesException {
        ItemImpl c = create(name, type);
        c.values.addAll(values);
        if (mime != null)
            c.values.set(0, mime.serialize());
        for (int i = 0; i < c.values.size(); i++)
            if (c.values.get(i) instanceof DateTimeImpl)
                c.values.set(i, ((DateTimeImpl) c.values.get(i)).copy());
        c.authors = authors;
        c.data = data;
        c.refs.addAll(refs);
        return c;
    }

    /** An item holding a value as replaceItemValue takes it: String, Number, DateTime or a list of one of them. */
    static ItemImpl fromValue(String name, Object value) throws NotesException {
        Collection<?> list = value instanceof Collection ? (Collection<?>) value : java.util.Collections.singletonList(value);
        Object first = list.isEmpty() ? "" : list.iterator().next();
        int type = first instanceof String ? TEXT : first instanceof Number ? NUMBERS : first instanceof DateTime ? DATETIMES : 0;
        if (type == 0)
            throw new NotesException(NotesException.ERR_ERROR, "Unknown value type for item " + name + ": " + first);
        ItemImpl item = new ItemImpl(name, type);
        for (Object v : list) {
            if (type == NUMBERS && v instanceof Number)
                item.values.add(((Number) v).doubleValue());
            else if (type == DATETIMES && v instanceof DateTimeImpl)
                item.values.add(((DateTimeImpl) v).copy());
            else if (type == TEXT && v instanceof String)
                item.values.add(v);
            else
                throw new NotesException(NotesException.ERR_ERROR, "Mixed value types for item " + name);
        }
        if (list.isEmpty())
            item.values.add("");
        return item;
    }

    static ItemImpl findFile(List<ItemImpl> items, String fileName) {
        for (ItemImpl item : items)
            if (item.type == ATTACHMENT && ((String) item.values.get(0)).equalsIgnoreCase(fileName))
                return item;
        return null;
    }

    static String formatNumber(Double d) {
        return d == Math.rint(d) && !Double.isInfinite(d) ? String.valueOf(d.longValue()) : d.toString();
    }

    public int getType() {
        return authors ? AUTHORS : type;
    }

    /** Values as text; several values are joined with ";", rich text paragraphs with CRLF. */
    public String getText() throws NotesException {
        if (type == MIME_PART)
            return mime != null ? mime.serialize() : (String) values.get(0);
        if (type == ATTACHMENT)
            return "";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < values.size(); i++) {
            Object v = values.get(i);
            sb.append(i == 0 ? "" : type == RICHTEXT ? "\r\n" : ";");
            sb.append(v instanceof Double ? formatNumber((Double) v) : v.toString());
        }
        return sb.toString();
    }

    /** The values as getItemValue gives them. */
    Vector getValues() throws NotesException {
        Vector<Object> result = new Vector<Object>();
        if (type == RICHTEXT || type == MIME_PART)
            result.add(getText());
        else if (type == ATTACHMENT)
            result.add("");
        else
            for (Object v : values)
                result.add(v instanceof DateTimeImpl ? ((DateTimeImpl) v).copy() : v);
        return result;
    }

    String getValueString() throws NotesException {
        if (type == RICHTEXT)
            return getText();
        return type == TEXT && !values.isEmpty() ? (String) values.get(0) : "";
    }

    public Vector getValueDateTimeArray() throws NotesException {
        return type == DATETIMES ? getValues() : new Vector<Object>();
    }

    public MIMEEntity getMIMEEntity() throws NotesException {
        if (type != MIME_PART)
            return null;
        if (mime == null)
            mime = MimeEntityImpl.parse((String) values.get(0));
        return mime;
    }

    public void setAuthors(boolean flag) {
        authors = flag && type == TEXT;
    }

    public void remove() {
        if (doc != null)
            doc.items.remove(this);
        doc = null;
    }

    public void recycle() {
        // Nothing to free: the stand-in holds no native handles.
    }

    /** The attachment of a "$FILE" item. */
    EmbeddedObject toEmbeddedObject() {
        final String fileName = (String) values.get(0);
        final byte[] bytes = data;
        return new EmbeddedObject() {
            public String getName() {
                return fileName;
            }

            public InputStream getInputStream() {
                return new ByteArrayInputStream(bytes);
            }

            public void recycle() {
                // Nothing to free: the stand-in holds no native handles.
            }
        };
    }
}
