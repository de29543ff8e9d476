// Stand-in for the IBM Notes Java API (lotus.domino), written for this project: it serves
// the program's own calls on hand-written data (see DbFile for the data layout).

package lotus.domino;

import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.List;

import org.apache.commons.codec.binary.Base64;
import org.w3c.dom.Element;

/**
 * Reads DXL as DxlExporterImpl writes it (one document, or a database element holding several)
 * into a database: a document keeps its UNID, created and modified times, and replaces the
 * document of that UNID (keeping its folders and read mark) or is added (read).
 */
final class DxlImporterImpl implements DxlImporter {

    public void importDxl(Stream dxl, Database database) throws NotesException {
        Element root = DbFile.parse(((StreamImpl) dxl).text());
        DbFile store = ((DatabaseImpl) database).store();
        synchronized (store) {
            for (Element el : root.getTagName().equals("document") ? java.util.Collections.singletonList(root) : DbFile.children(root, "document")) {
                DbFile.Note note = readNote(el);
                DbFile.Note old = store.notes.get(note.unid);
                if (old != null) {
                    old.items = note.items;
                    old.created = note.created;
                    old.modified = note.modified;
                } else {
                    store.addNote(note);
                }
            }
            store.save();
        }
    }

    private static DbFile.Note readNote(Element el) throws NotesException {
        DbFile.Note note = new DbFile.Note();
        List<Element> info = DbFile.children(el, "noteinfo");
        note.unid = info.isEmpty() || info.get(0).getAttribute("unid").length() == 0 ? DbFile.randomHex(32) : info.get(0).getAttribute("unid").toUpperCase();
        note.created = info.isEmpty() ? new Date() : time(info.get(0), "created");
        note.modified = info.isEmpty() ? note.created : time(info.get(0), "modified");
        for (Element itemEl : DbFile.children(el, "item")) {
            String name = itemEl.getAttribute("name");
            for (Element value : DbFile.children(itemEl, null)) {
                ItemImpl item = readValue(name, value);
                if (item != null) {
                    item.authors = "true".equals(itemEl.getAttribute("authors"));
                    note.items.add(item);
                }
            }
        }
        return note;
    }

    private static Date time(Element info, String tag) throws NotesException {
        List<Element> el = DbFile.children(info, tag);
        return el.isEmpty() ? new Date() : DateTimeImpl.parseDxl(el.get(0).getTextContent().trim()).toJavaDate();
    }

    /** The item a value element of DXL stands for; null for content this stand-in does not hold. */
    private static ItemImpl readValue(String name, Element value) throws NotesException {
        String tag = value.getTagName().replace("list", "");
        if (tag.equals("text") || tag.equals("number") || tag.equals("datetime")) {
            ItemImpl item = new ItemImpl(name, tag.equals("text") ? Item.TEXT : tag.equals("number") ? Item.NUMBERS : Item.DATETIMES);
            List<Element> values = value.getTagName().endsWith("list") ? DbFile.children(value, tag) : java.util.Collections.singletonList(value);
            for (Element v : values)
                item.values.add(tag.equals("text") ? v.getTextContent()
                        : tag.equals("number") ? (Object) Double.valueOf(v.getTextContent().trim()) : DateTimeImpl.parseDxl(v.getTextContent().trim()));
            return item;
        }
        if (tag.equals("richtext")) {
            ItemImpl item = new RichTextItemImpl(name);
            org.w3c.dom.NodeList pars = value.getElementsByTagName("par");
            for (int i = 0; i < pars.getLength(); i++) {
                org.w3c.dom.NodeList refs = ((Element) pars.item(i)).getElementsByTagName("attachmentref");
                for (int j = 0; j < refs.getLength(); j++)
                    item.refs.add(((Element) refs.item(j)).getAttribute("name"));
                if (refs.getLength() == 0)
                    item.values.add(pars.item(i).getTextContent());
            }
            return item;
        }
        if (tag.equals("object")) {
            List<Element> files = DbFile.children(value, "file");
            if (files.isEmpty())
                return null;
            ItemImpl item = new ItemImpl(name, Item.ATTACHMENT);
            item.values.add(files.get(0).getAttribute("name"));
            List<Element> data = DbFile.children(files.get(0), "filedata");
            item.data = Base64.decodeBase64(data.isEmpty() ? "" : data.get(0).getTextContent().trim());
            return item;
        }
        if (tag.equals("rawitemdata")) {
            String text;
            try {
                text = new String(Base64.decodeBase64(value.getTextContent().trim()), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                throw new NotesException(NotesException.ERR_ERROR, e.getMessage(), e);
            }
            if (value.getAttribute("type").equals(String.valueOf(Item.MIME_PART))) {
                ItemImpl item = new ItemImpl(name, Item.MIME_PART);
                item.values.add(text);
                return item;
            }
            if (value.getAttribute("type").equals(String.valueOf(Item.RICHTEXT))) {
                ItemImpl item = new RichTextItemImpl(name);
                for (String paragraph : text.split("\r\n", -1))
                    item.values.add(paragraph);
                return item;
            }
        }
        return null;
    }

    public void recycle() {
        // Nothing to free: the stand-in holds no native handles.
    }
}
