// Stand-in for the IBM Notes Java API (lotus.domino), written for this project: it serves
// the program's own calls on hand-written data (see DbFile for the data layout).

package lotus.domino;

import java.util.Calendar;
import java.util.Vector;

public interface Session extends Base {
    String getUserName() throws NotesException;

    String getCommonUserName() throws NotesException;

    boolean isValid();

    String getEnvironmentString(String name, boolean system) throws NotesException;

    Database getDatabase(String server, String path) throws NotesException;

    Database getDatabase(String server, String path, boolean createOnFail) throws NotesException;

    Vector getAddressBooks() throws NotesException;

    Name createName(String name) throws NotesException;

    Name createName(String name, String language) throws NotesException;


    DateTime createDateTime(Calendar calendar) throws NotesException;

    Stream createStream() throws NotesException;

    DxlExporter createDxlExporter() throws NotesException;

    DxlImporter createDxlImporter() throws NotesException;

    Vector evaluate(String formula) throws NotesException;

    Vector evaluate(String formula, Document doc) throws NotesException;
}
