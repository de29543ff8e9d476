// Stand-in for the IBM Notes Java API (lotus.domino), written for this project: it serves
// the program's own calls on hand-written data (see DbFile for the data layout).

package lotus.domino;

public interface DxlImporter extends Base {
    void importDxl(Stream dxl, Database db) throws NotesException;
}
