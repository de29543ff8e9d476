// Stand-in for the IBM Notes Java API (lotus.domino), written for this project: it serves
// the program's own calls on hand-written data (see DbFile for the data layout).

package lotus.domino;

/**
 * A Notes error: id is the Notes error number, text its message (also getMessage()).
 */
public class NotesException extends Exception {
    private static final long serialVersionUID = 1L;

    /** Notes error numbers raised by this stand-in (values of the real API). */
    static final int ERR_ERROR = 4000;
    static final int ERR_INVALID_FORMULA = 4044;
    static final int ERR_DATABASE_NOTOPEN = 4063;
    static final int ERR_BAD_UNID = 4091;
    static final int ERR_INVALID_ID = 4103;
    static final int ERR_RECYCLED = 4376;
    /** Native "Wrong Password" status (PKG_SECURE + 8). */
    static final int ERR_BAD_PASSWORD = 6408;

    public int id;
    public String text;

    public NotesException(int id, String text) {
        super(text);
        this.id = id;
        this.text = text;
    }

    NotesException(int id, String text, Throwable cause) {
        this(id, text);
        initCause(cause);
    }
}
