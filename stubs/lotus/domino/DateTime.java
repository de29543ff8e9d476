// Stand-in for the IBM Notes Java API (lotus.domino), written for this project: it serves
// the program's own calls on hand-written data (see DbFile for the data layout).

package lotus.domino;

public interface DateTime extends Base {
    java.util.Date toJavaDate() throws NotesException;

    /** Offset from GMT in whole hours with the Notes sign: zones east of GMT are negative. */
    int getTimeZone() throws NotesException;

    void setAnyTime() throws NotesException;
}
