// Stand-in for the IBM Notes Java API (lotus.domino), written for this project: it serves
// the program's own calls on hand-written data (see DbFile for the data layout).

package lotus.domino;

public interface View extends Base {
    String getName() throws NotesException;

    int getEntryCount() throws NotesException;

    void refresh() throws NotesException;

    boolean isAutoUpdate() throws NotesException;

    void setAutoUpdate(boolean flag) throws NotesException;

    Document getFirstDocument() throws NotesException;

    Document getNextDocument(Document doc) throws NotesException;

    Document getDocumentByKey(Object key, boolean exact) throws NotesException;

    ViewEntryCollection getAllEntries() throws NotesException;

    ViewNavigator createViewNav() throws NotesException;
}
