// Stand-in for the IBM Notes Java API (lotus.domino), written for this project: it serves
// the program's own calls on hand-written data (see DbFile for the data layout).

package lotus.domino;

import java.io.Reader;
import java.util.Vector;

public interface MIMEEntity extends Base {
    int ENC_NONE = 1725;
    int ENC_QUOTED_PRINTABLE = 1726;
    int ENC_BASE64 = 1727;
    int ENC_IDENTITY_7BIT = 1728;
    int ENC_IDENTITY_8BIT = 1729;
    int ENC_IDENTITY_BINARY = 1730;
    int ENC_EXTENSION = 1731;

    String getContentType() throws NotesException;

    String getHeaders() throws NotesException;

    Vector getHeaderObjects() throws NotesException;

    int getEncoding() throws NotesException;

    void encodeContent(int encoding) throws NotesException;

    Reader getReader() throws NotesException;

    String getBoundaryStart() throws NotesException;

    String getBoundaryEnd() throws NotesException;

    MIMEEntity getFirstChildEntity() throws NotesException;

    MIMEEntity getNextSibling() throws NotesException;
}
