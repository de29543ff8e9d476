// Stand-in for the IBM Notes Java API (lotus.domino), written for this project: it serves
// the program's own calls on hand-written data (see DbFile for the data layout).

package lotus.domino;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A database handle: the file at the path under the data directory (the server name is not
 * used, every database is local). A handle on a missing file is not open.
 */
final class DatabaseImpl implements Database {
    /** Views that exist without a view element: name, form, key items. */
    private static final String[][] BUILT_IN_VIEWS = {
            { "($Users)", "Person", "FullName", "ShortName", "InternetAddress" },
            { "People", "Person", "FullName" },
            { "Groups", "Group", "ListName" } };

    final SessionImpl session;
    final File file;
    private final String path;
    private boolean open;
    private final boolean privateAddressBook;

    DatabaseImpl(SessionImpl session, File file, String path, boolean privateAddressBook) {
        this.session = session;
        this.file = file;
        this.path = path;
        this.privateAddressBook = privateAddressBook;
        this.open = !privateAddressBook && file.isFile();
    }

    /**
     * The loaded database file; a missing file is a database that can't be opened. A handle of a
     * recycled session is no longer usable, as in Notes.
     */
    DbFile store() throws NotesException {
        if (!session.isValid())
            throw new NotesException(NotesException.ERR_RECYCLED, "Object has been removed or recycled");
        DbFile store = DbFile.get(file);
        if (store == null)
            throw new NotesException(NotesException.ERR_DATABASE_NOTOPEN, "Database " + path + " has not been opened yet");
        return store;
    }

    DocumentImpl document(String unid) throws NotesException {
        DbFile store = store();
        synchronized (store) {
            DbFile.Note note = store.notes.get(unid);
            return note == null ? null : new DocumentImpl(this, note);
        }
    }

    public boolean isOpen() {
        return open;
    }

    /** False when there is no such database file. */
    public boolean open() {
        return open = file.isFile();
    }

    public String getTitle() throws NotesException {
        return store().title;
    }

    public String getReplicaID() throws NotesException {
        return store().replicaId;
    }

    public String getServer() {
        return "";
    }

    public String getFilePath() {
        return path;
    }

    public double getSize() {
        return file.length();
    }

    public boolean isPrivateAddressBook() {
        return privateAddressBook;
    }

    public int getCurrentAccessLevel() throws NotesException {
        return store().access;
    }

    /** Create and delete rights as a Notes ACL gives them by default: author and editor up. */
    public int queryAccessPrivileges(String name) throws NotesException {
        // The name is ignored in this stub, and the rights follow the file's current access level;
        // Notes gives the privileges of the named entry.
        int level = store().access;
        return (level >= ACL.LEVEL_AUTHOR ? ACL.PRIVILEGE_CREATE_DOCUMENTS : 0) | (level >= ACL.LEVEL_EDITOR ? ACL.PRIVILEGE_DELETE_DOCUMENTS : 0);
    }

    public ACL getACL() throws NotesException {
        final boolean uniform = store().uniformAccess;
        return new ACL() {
            public boolean isUniformAccess() {
                return uniform;
            }

            public void recycle() {
                // Nothing to free: the stand-in holds no native handles.
            }
        };
    }

    public Document createDocument() throws NotesException {
        store();
        return new DocumentImpl(this);
    }

    public Document getDocumentByUNID(String unid) throws NotesException {
        DocumentImpl doc = document(unid == null ? "" : unid.toUpperCase());
        if (doc == null)
            throw new NotesException(NotesException.ERR_BAD_UNID, "Invalid universal id");
        return doc;
    }

    /** A document, or for a folder's note id its folder note (item $TITLE). */
    public Document getDocumentByID(String noteId) throws NotesException {
        DbFile store = store();
        String id;
        try {
            id = Integer.toHexString(Integer.parseInt(noteId.trim(), 16)).toUpperCase();
        } catch (NumberFormatException e) {
            id = "";
        }
        String target = store.noteIds.get(id);
        if (target == null)
            throw new NotesException(NotesException.ERR_INVALID_ID, "Invalid or nonexistent document");
        return store.folders.containsKey(target) ? new DocumentImpl(this, target, id) : document(target);
    }

    public DocumentCollection getAllDocuments() throws NotesException {
        return collect(false);
    }

    public DocumentCollection getAllUnreadDocuments() throws NotesException {
        return collect(true);
    }

    private DocumentCollection collect(boolean unreadOnly) throws NotesException {
        DbFile store = store();
        List<String> unids = new ArrayList<String>();
        synchronized (store) {
            for (DbFile.Note note : store.notes.values())
                if (!unreadOnly || !note.read)
                    unids.add(note.unid);
        }
        return new ViewImpl.Collection(this, unids);
    }

    /** A folder of that name, a view element of the file, or one of the built-in views; else null. */
    public View getView(String name) throws NotesException {
        DbFile store = store();
        for (String folder : store.folders.keySet())
            if (folder.equalsIgnoreCase(name))
                return new ViewImpl(this, folder, null, null);
        for (Map.Entry<String, String[]> view : store.views.entrySet())
            if (view.getKey().equalsIgnoreCase(name))
                return new ViewImpl(this, view.getKey(), view.getValue()[0], tail(view.getValue()));
        for (String[] view : BUILT_IN_VIEWS)
            if (view[0].equalsIgnoreCase(name))
                return new ViewImpl(this, view[0], view[1], tail(tail(view)));
        return null;
    }

    private static String[] tail(String[] a) {
        String[] t = new String[a.length - 1];
        System.arraycopy(a, 1, t, 0, t.length);
        return t;
    }

    public NoteCollection createNoteCollection(final boolean selectAll) throws NotesException {
        store();
        return new NoteCollection() {
            private boolean documents = selectAll;
            private boolean folders = selectAll;
            private final List<String> ids = new ArrayList<String>();

            public void setSelectFolders(boolean flag) {
                folders = flag;
            }

            public void buildCollection() throws NotesException {
                DbFile store = store();
                ids.clear();
                synchronized (store) {
                    for (Map.Entry<String, String> note : store.noteIds.entrySet())
                        if (store.folders.containsKey(note.getValue()) ? folders : documents)
                            ids.add(note.getKey());
                }
            }

            public int getCount() {
                return ids.size();
            }

            /** "" when the collection is empty, as in Notes. */
            public String getFirstNoteID() {
                return ids.isEmpty() ? "" : ids.get(0);
            }

            public String getNextNoteID(String noteId) {
                int i = ids.indexOf(noteId);
                return i >= 0 && i + 1 < ids.size() ? ids.get(i + 1) : "";
            }

            public void recycle() {
                // Nothing to free: the stand-in holds no native handles.
            }
        };
    }

    public void recycle() {
        // Nothing to free: the stand-in holds no native handles.
    }
}
