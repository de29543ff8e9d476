// Stand-in for the IBM Notes Java API (lotus.domino), written for this project: it serves
// the program's own calls on hand-written data (see DbFile for the data layout).

package lotus.domino;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.TimeZone;
import java.util.Vector;

import javax.activation.DataHandler;
import javax.mail.Part;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimePart;
import javax.mail.util.ByteArrayDataSource;

/**
 * A working copy of a document: item changes stay in it until save() writes them to the
 * database file; remove() and read marks go to the file at once. A folder note (from
 * Database.getDocumentByID) only holds the folder name in its $TITLE item.
 */
final class DocumentImpl implements Document {
    private final DatabaseImpl db;
    private final String unid;
    final List<ItemImpl> items = new ArrayList<ItemImpl>();
    private Date created;
    private Date modified;
    private boolean read = true;
    private boolean stored;
    private final boolean folderNote;

    /** A new, unsaved document. */
    DocumentImpl(DatabaseImpl db) {
        this.db = db;
        this.unid = DbFile.randomHex(32);
        this.created = new Date();
        this.modified = created;
        this.folderNote = false;
    }

    /** A copy of a stored document. */
    DocumentImpl(DatabaseImpl db, DbFile.Note note) throws NotesException {
        this.db = db;
        this.unid = note.unid;
        this.created = note.created;
        this.modified = note.modified;
        this.read = note.read;
        this.stored = true;
        this.folderNote = false;
        for (ItemImpl item : note.items)
            add(item.copy());
    }

    /** The design note of a folder. */
    DocumentImpl(DatabaseImpl db, String folderName, String folderNoteId) {
        this.db = db;
        this.unid = String.format("%032X", Long.parseLong(folderNoteId, 16));
        this.created = new Date(db.file.lastModified());
        this.modified = created;
        this.folderNote = true;
        ItemImpl title = new ItemImpl("$TITLE", Item.TEXT);
        title.values.add(folderName);
        add(title);
    }

    DatabaseImpl database() {
        return db;
    }

    private ItemImpl add(ItemImpl item) {
        item.doc = this;
        items.add(item);
        return item;
    }

    private ItemImpl find(String name) {
        for (ItemImpl item : items)
            if (item.name.equalsIgnoreCase(name))
                return item;
        return null;
    }

    public String getUniversalID() {
        return unid;
    }

    public DateTime getCreated() {
        return new DateTimeImpl(created, TimeZone.getDefault());
    }

    public DateTime getLastModified() {
        return new DateTimeImpl(modified, TimeZone.getDefault());
    }

    public boolean isDeleted() throws NotesException {
        if (!stored || folderNote)
            return false;
        DbFile store = DbFile.get(db.file);
        return store == null || !store.notes.containsKey(unid);
    }

    public boolean isValid() throws NotesException {
        return !isDeleted();
    }

    public boolean hasItem(String name) {
        return find(name) != null;
    }

    public Item getFirstItem(String name) {
        return find(name);
    }

    public Vector getItems() {
        return new Vector<Item>(items);
    }

    /** The values of the first item of that name; an empty Vector when there is none. */
    public Vector getItemValue(String name) throws NotesException {
        ItemImpl item = find(name);
        return item == null ? new Vector<Object>() : item.getValues();
    }

    /** The first text value, or "" (also for a missing item). */
    public String getItemValueString(String name) throws NotesException {
        ItemImpl item = find(name);
        return item == null ? "" : item.getValueString();
    }

    public Item replaceItemValue(String name, Object value) throws NotesException {
        removeItem(name);
        return add(ItemImpl.fromValue(name, value));
    }

    public void removeItem(String name) {
        ItemImpl item;
        while ((item = find(name)) != null)
            item.remove();
    }

    public RichTextItem createRichTextItem(String name) {
        return (RichTextItem) add(new RichTextItemImpl(name));
    }

    public void copyAllItems(Document target, boolean replace) throws NotesException {
        DocumentImpl to = (DocumentImpl) target;
        if (replace)
            for (ItemImpl item : items)
                to.removeItem(item.name);
        for (ItemImpl item : items)
            to.add(item.copy());
    }

    public EmbeddedObject getAttachment(String fileName) {
        ItemImpl file = ItemImpl.findFile(items, fileName);
        return file == null ? null : file.toEmbeddedObject();
    }

    /**
     * Turns a rich text Body into a MIME Body: the text as text/plain, text/html or both
     * (multipart/alternative), its attachments as further parts (multipart/mixed), with the
     * message headers taken from the mail items. Saved only by a later save().
     */
    public void convertToMIME(int conversionType) throws NotesException {
        ItemImpl body = find("Body");
        if (body == null || body.type != Item.RICHTEXT)
            return;
        try {
            MimeMessage message = new MimeMessage(javax.mail.Session.getInstance(new Properties()));
            setHeader(message, "From", "INetFrom", "From");
            setHeader(message, "To", "InetSendTo", "SendTo");
            setHeader(message, "Cc", "InetCopyTo", "CopyTo");
            if (hasItem("Subject"))
                message.setSubject(getItemValueString("Subject"), "UTF-8");
            ItemImpl date = find("PostedDate") != null ? find("PostedDate") : find("DeliveredDate");
            message.setSentDate(date != null && date.type == Item.DATETIMES ? ((DateTimeImpl) date.values.get(0)).toJavaDate() : created);

            StringBuilder html = new StringBuilder("<html><body>");
            for (Object paragraph : body.values)
                html.append("<p>").append(DbFile.esc((String) paragraph)).append("</p>");
            html.append("</body></html>");
            MimeMultipart alternative = null;
            if (conversionType == CVT_RT_TO_PLAINTEXT_AND_HTML) {
                alternative = new MimeMultipart("alternative");
                MimeBodyPart plainPart = new MimeBodyPart();
                plainPart.setText(body.getText(), "UTF-8");
                alternative.addBodyPart(plainPart);
                MimeBodyPart htmlPart = new MimeBodyPart();
                htmlPart.setText(html.toString(), "UTF-8", "html");
                alternative.addBodyPart(htmlPart);
            }
            List<ItemImpl> files = new ArrayList<ItemImpl>();
            for (String ref : body.refs)
                if (ItemImpl.findFile(items, ref) != null)
                    files.add(ItemImpl.findFile(items, ref));
            MimePart textPart = message;
            if (!files.isEmpty()) {
                MimeMultipart mixed = new MimeMultipart("mixed");
                MimeBodyPart first = new MimeBodyPart();
                mixed.addBodyPart(first);
                for (ItemImpl file : files) {
                    MimeBodyPart part = new MimeBodyPart();
                    part.setDataHandler(new DataHandler(new ByteArrayDataSource(file.data, "application/octet-stream")));
                    part.setFileName((String) file.values.get(0));
                    part.setDisposition(Part.ATTACHMENT);
                    mixed.addBodyPart(part);
                    file.remove();
                }
                message.setContent(mixed);
                textPart = first;
            }
            if (alternative != null)
                textPart.setContent(alternative);
            else if (conversionType == CVT_RT_TO_PLAINTEXT)
                textPart.setText(body.getText(), "UTF-8");
            else
                textPart.setText(html.toString(), "UTF-8", "html");
            message.saveChanges();
            message.removeHeader("Message-ID");
            String[][] ids = { { "Message-ID", "$MessageID" }, { "In-Reply-To", "In_Reply_To" }, { "References", "References" } };
            for (String[] id : ids)
                if (getItemValueString(id[1]).length() > 0)
                    message.setHeader(id[0], getItemValueString(id[1]));
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            message.writeTo(out);
            body.remove();
            ItemImpl mime = add(new ItemImpl("Body", Item.MIME_PART));
            mime.values.add(out.toString("UTF-8"));
            replaceItemValue("MIME_Version", "1.0");
            replaceItemValue("$NoteHasNativeMIME", "1");
        } catch (NotesException e) {
            throw e;
        } catch (Exception e) {
            throw new NotesException(NotesException.ERR_ERROR, "Can't convert the document to MIME: " + e.getMessage(), e);
        }
    }

    /**
     * Sets a header from the Internet address item, or else from the Notes names, each with its
     * InternetAddress from the address books when there is one.
     */
    private void setHeader(MimeMessage message, String header, String inetItem, String notesItem) throws Exception {
        List<String> addresses = new ArrayList<String>();
        for (Object v : getItemValue(inetItem))
            if (v.toString().indexOf('@') > 0)
                addresses.add(v.toString());
        if (addresses.isEmpty())
            for (Object v : getItemValue(notesItem))
                if (v.toString().length() > 0) {
                    NameImpl name = new NameImpl(v.toString());
                    Vector found = db.session.nameLookup(v.toString(), "InternetAddress");
                    String address = found.isEmpty() ? "" : found.get(0).toString();
                    addresses.add(address.indexOf('@') > 0 ? new InternetAddress(address, name.getCommon(), "UTF-8").toString() : name.getAbbreviated());
                }
        if (!addresses.isEmpty())
            message.setHeader(header, String.join(", ", addresses));
    }

    /** Adds the fields of the document's form (database file, form element) that it lacks. */
    public boolean computeWithForm(boolean doDataTypes, boolean raiseError) throws NotesException {
        List<String[]> fields = db.store().forms.get(getItemValueString("Form"));
        if (fields != null)
            for (String[] field : fields)
                if (!hasItem(field[0]))
                    replaceItemValue(field[0], field[1]);
        return true;
    }

    public boolean save(boolean force, boolean makeResponse, boolean markRead) throws NotesException {
        if (folderNote)
            throw new NotesException(NotesException.ERR_ERROR, "Folder notes can't be saved in this stand-in");
        DbFile store = db.store();
        synchronized (store) {
            DbFile.Note note = store.notes.get(unid);
            boolean isNew = note == null;
            if (isNew) {
                note = new DbFile.Note();
                note.unid = unid;
                note.created = created;
            }
            note.items.clear();
            for (ItemImpl item : items)
                note.items.add(item.copy());
            note.modified = modified = new Date();
            note.read = isNew || markRead || note.read;
            read = note.read;
            if (isNew)
                store.addNote(note);
            store.save();
        }
        stored = true;
        return true;
    }

    public boolean remove(boolean force) throws NotesException {
        if (folderNote)
            throw new NotesException(NotesException.ERR_ERROR, "Folder notes can't be removed in this stand-in");
        DbFile store = db.store();
        synchronized (store) {
            if (!store.notes.containsKey(unid))
                return false;
            store.removeNote(unid);
            store.save();
        }
        return true;
    }

    public boolean getRead() throws NotesException {
        DbFile store = DbFile.get(db.file);
        DbFile.Note note = store == null ? null : store.notes.get(unid);
        return note == null ? read : note.read;
    }

    /** Read marks are kept per document (one user per data directory), userName is not used. */
    public void markRead(String userName) throws NotesException {
        setRead(true);
    }

    public void markUnread(String userName) throws NotesException {
        setRead(false);
    }

    private void setRead(boolean flag) throws NotesException {
        read = flag;
        DbFile store = db.store();
        synchronized (store) {
            DbFile.Note note = store.notes.get(unid);
            if (note != null && note.read != flag) {
                note.read = flag;
                store.save();
            }
        }
    }

    public void recycle() {
        // Nothing to free: the stand-in holds no native handles.
    }
}
