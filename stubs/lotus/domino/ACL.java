// Stand-in for the IBM Notes Java API (lotus.domino), written for this project: it serves
// the program's own calls on hand-written data (see DbFile for the data layout).

package lotus.domino;

public interface ACL extends Base {
    int LEVEL_READER = 2;
    int LEVEL_AUTHOR = 3;
    int LEVEL_EDITOR = 4;
    int LEVEL_MANAGER = 6;

    int PRIVILEGE_CREATE_DOCUMENTS = 1;
    int PRIVILEGE_DELETE_DOCUMENTS = 2;

    boolean isUniformAccess() throws NotesException;
}
