// Stand-in for the IBM Notes Java API (lotus.domino), written for this project: it serves
// the program's own calls on hand-written data (see DbFile for the data layout).

package lotus.domino;

import java.util.Vector;

public interface Document extends Base {
    /** Conversion types of convertToMIME. */
    int CVT_RT_TO_PLAINTEXT = 1;
    int CVT_RT_TO_PLAINTEXT_AND_HTML = 2;

    String getUniversalID() throws NotesException;

    DateTime getCreated() throws NotesException;

    DateTime getLastModified() throws NotesException;

    boolean isValid() throws NotesException;

    boolean isDeleted() throws NotesException;

    boolean hasItem(String name) throws NotesException;

    Item getFirstItem(String name) throws NotesException;

    Vector getItems() throws NotesException;

    Vector getItemValue(String name) throws NotesException;

    String getItemValueString(String name) throws NotesException;

    Item replaceItemValue(String name, Object value) throws NotesException;


    void removeItem(String name) throws NotesException;

    RichTextItem createRichTextItem(String name) throws NotesException;

    void copyAllItems(Document target, boolean replace) throws NotesException;

    EmbeddedObject getAttachment(String fileName) throws NotesException;

    void convertToMIME(int conversionType) throws NotesException;

    boolean computeWithForm(boolean doDataTypes, boolean raiseError) throws NotesException;


    boolean save(boolean force, boolean makeResponse, boolean markRead) throws NotesException;

    boolean remove(boolean force) throws NotesException;

    boolean getRead() throws NotesException;

    void markRead(String userName) throws NotesException;

    void markUnread(String userName) throws NotesException;
}
