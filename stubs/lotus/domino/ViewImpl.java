// Stand-in for the IBM Notes Java API (lotus.domino), written for this project: it serves
// the program's own calls on hand-written data (see DbFile for the data layout).

package lotus.domino;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A folder (its documents in the order listed) or a view (the documents whose Form item equals
 * the view's form, sorted by the first key item, then by UNID). Without auto-update the entries
 * stay as read by the last refresh.
 */
final class ViewImpl implements View {
    private final DatabaseImpl db;
    private final String name;
    private final String form;
    private final String[] keys;
    private boolean autoUpdate = true;
    private List<String> unids;

    ViewImpl(DatabaseImpl db, String name, String form, String[] keys) throws NotesException {
        this.db = db;
        this.name = name;
        this.form = form;
        this.keys = keys;
        refresh();
    }

    public void refresh() throws NotesException {
        DbFile store = db.store();
        List<String> list = new ArrayList<String>();
        synchronized (store) {
            if (form == null) {
                List<String> members = store.folders.get(name);
                for (String unid : members != null ? members : Collections.<String>emptyList())
                    if (store.notes.containsKey(unid))
                        list.add(unid);
            } else {
                List<String> sorted = new ArrayList<String>();
                for (DbFile.Note note : store.notes.values()) {
                    ItemImpl formItem = find(note.items, "Form");
                    if (formItem != null && formItem.getValueString().equalsIgnoreCase(form)) {
                        ItemImpl key = keys.length > 0 ? find(note.items, keys[0]) : null;
                        sorted.add((key == null ? "" : key.getText().toLowerCase()) + "\u0000" + note.unid);
                    }
                }
                Collections.sort(sorted);
                for (String entry : sorted)
                    list.add(entry.substring(entry.lastIndexOf('\u0000') + 1));
            }
        }
        unids = list;
    }

    private static ItemImpl find(List<ItemImpl> items, String name) {
        for (ItemImpl item : items)
            if (item.name.equalsIgnoreCase(name))
                return item;
        return null;
    }

    private List<String> entries() throws NotesException {
        if (autoUpdate)
            refresh();
        return unids;
    }

    public String getName() {
        return name;
    }

    public int getEntryCount() throws NotesException {
        return entries().size();
    }

    public boolean isAutoUpdate() {
        return autoUpdate;
    }

    public void setAutoUpdate(boolean flag) {
        autoUpdate = flag;
    }

    public Document getFirstDocument() throws NotesException {
        List<String> list = entries();
        return list.isEmpty() ? null : db.document(list.get(0));
    }

    public Document getNextDocument(Document doc) throws NotesException {
        List<String> list = entries();
        int i = list.indexOf(doc.getUniversalID());
        return i >= 0 && i + 1 < list.size() ? db.document(list.get(i + 1)) : null;
    }

    /** The first document one of whose key item values is the key (names compared in canonical form). */
    public Document getDocumentByKey(Object key, boolean exact) throws NotesException {
        String k = String.valueOf(key);
        String canonical = new NameImpl(k).getCanonical();
        DbFile store = db.store();
        for (String unid : entries()) {
            DbFile.Note note = store.notes.get(unid);
            for (int i = 0; note != null && keys != null && i < keys.length; i++) {
                ItemImpl item = find(note.items, keys[i]);
                if (item != null && item.type == Item.TEXT)
                    for (Object v : item.values) {
                        String value = (String) v;
                        if (exact ? value.equalsIgnoreCase(k) || new NameImpl(value).getCanonical().equalsIgnoreCase(canonical)
                                : value.toLowerCase().startsWith(k.toLowerCase()))
                            return db.document(unid);
                    }
            }
        }
        return null;
    }

    public ViewEntryCollection getAllEntries() throws NotesException {
        final int count = entries().size();
        return new ViewEntryCollection() {
            public int getCount() {
                return count;
            }

            public void recycle() {
                // Nothing to free: the stand-in holds no native handles.
            }
        };
    }

    public ViewNavigator createViewNav() throws NotesException {
        final List<String> list = new ArrayList<String>(entries());
        return new ViewNavigator() {
            public ViewEntry getFirst() {
                return entry(0);
            }

            public ViewEntry getNext(ViewEntry entry) {
                return entry(((Entry) entry).position + 1);
            }

            private ViewEntry entry(int position) {
                return position < list.size() ? new Entry(list.get(position), position) : null;
            }

            public void recycle() {
                // Nothing to free: the stand-in holds no native handles.
            }
        };
    }

    public void recycle() {
        // Nothing to free: the stand-in holds no native handles.
    }

    /** A view entry: the document's UNID and its place in the navigator. */
    private static final class Entry implements ViewEntry {
        private final String unid;
        private final int position;

        Entry(String unid, int position) {
            this.unid = unid;
            this.position = position;
        }

        public String getUniversalID() {
            return unid;
        }

        public void recycle() {
            // Nothing to free: the stand-in holds no native handles.
        }
    }

    /** A document collection with a cursor. */
    static final class Collection implements DocumentCollection {
        private final DatabaseImpl db;
        private final List<String> unids;
        private int position = -1;

        Collection(DatabaseImpl db, List<String> unids) {
            this.db = db;
            this.unids = unids;
        }

        private Document at(int i) throws NotesException {
            if (i < 0 || i >= unids.size())
                return null;
            position = i;
            return db.document(unids.get(i));
        }

        public int getCount() {
            return unids.size();
        }

        public Document getFirstDocument() throws NotesException {
            return at(0);
        }

        public Document getNextDocument() throws NotesException {
            return at(position + 1);
        }

        public Document getPrevDocument() throws NotesException {
            return at(position - 1);
        }

        public void recycle() {
            // Nothing to free: the stand-in holds no native handles.
        }
    }
}
