// Stand-in for the IBM Notes Java API (lotus.domino), written for this project: it serves
// the program's own calls on hand-written data (see DbFile for the data layout).

package lotus.domino;

import java.util.Vector;

public interface Item extends Base {
    int RICHTEXT = 1;
    int MIME_PART = 25;
    int NUMBERS = 768;
    int DATETIMES = 1024;
    int ATTACHMENT = 1084;
    int AUTHORS = 1076;
    int TEXT = 1280;

    int getType() throws NotesException;

    String getText() throws NotesException;

    Vector getValueDateTimeArray() throws NotesException;

    MIMEEntity getMIMEEntity() throws NotesException;

    void setAuthors(boolean flag) throws NotesException;

    void remove() throws NotesException;
}
