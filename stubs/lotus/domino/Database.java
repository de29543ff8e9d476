// Stand-in for the IBM Notes Java API (lotus.domino), written for this project: it serves
// the program's own calls on hand-written data (see DbFile for the data layout).

package lotus.domino;

public interface Database extends Base {
    boolean isOpen() throws NotesException;

    boolean open() throws NotesException;

    String getTitle() throws NotesException;

    String getReplicaID() throws NotesException;

    String getServer() throws NotesException;

    String getFilePath() throws NotesException;

    double getSize() throws NotesException;

    boolean isPrivateAddressBook() throws NotesException;

    int getCurrentAccessLevel() throws NotesException;

    int queryAccessPrivileges(String name) throws NotesException;

    ACL getACL() throws NotesException;

    Document createDocument() throws NotesException;

    Document getDocumentByUNID(String unid) throws NotesException;

    Document getDocumentByID(String noteId) throws NotesException;

    DocumentCollection getAllDocuments() throws NotesException;

    DocumentCollection getAllUnreadDocuments() throws NotesException;

    View getView(String name) throws NotesException;

    NoteCollection createNoteCollection(boolean selectAllFlag) throws NotesException;
}
