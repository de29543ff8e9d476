// Stand-in for the IBM Notes Java API (lotus.domino), written for this project: it serves
// the program's own calls on hand-written data (see DbFile for the data layout).

package lotus.domino;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * An in-memory stream; open(path) loads the bytes of a file (a missing file gives an empty stream).
 */
final class StreamImpl implements Stream {
    private byte[] bytes = new byte[0];

    public boolean open(String path) throws NotesException {
        File file = new File(path);
        try {
            bytes = file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0];
        } catch (IOException e) {
            throw new NotesException(NotesException.ERR_ERROR, "Can't read " + path + ": " + e.getMessage(), e);
        }
        return true;
    }

    /** The content as UTF-8 text. */
    String text() throws NotesException {
        try {
            return new String(bytes, "UTF-8");
        } catch (IOException e) {
            throw new NotesException(NotesException.ERR_ERROR, e.getMessage(), e);
        }
    }

    public void close() {
        bytes = new byte[0];
    }

    public void recycle() {
        // Nothing to free: the stand-in holds no native handles.
    }
}
