// Stand-in for the IBM Notes Java API (lotus.domino), written for this project: it serves
// the program's own calls on hand-written data (see DbFile for the data layout).

package lotus.domino;

public interface DxlExporter extends Base {
    void setConvertNotesBitmapsToGIF(boolean flag) throws NotesException;

    void setForceNoteFormat(boolean flag) throws NotesException;

    void setOutputDOCTYPE(boolean flag) throws NotesException;

    String exportDxl(Document doc) throws NotesException;
}
