// Stand-in for the IBM Notes Java API (lotus.domino), written for this project: it serves
// the program's own calls on hand-written data (see DbFile for the data layout).

package lotus.domino;

public interface NoteCollection extends Base {
    void setSelectFolders(boolean flag) throws NotesException;

    void buildCollection() throws NotesException;

    int getCount() throws NotesException;

    String getFirstNoteID() throws NotesException;

    String getNextNoteID(String noteId) throws NotesException;
}
