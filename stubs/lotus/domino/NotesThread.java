// Stand-in for the IBM Notes Java API (lotus.domino), written for this project: it serves
// the program's own calls on hand-written data (see DbFile for the data layout).

package lotus.domino;

import java.io.File;

/**
 * Per-thread initialisation. Here it checks that the Notes data directory (system property
 * notes.data) holds a notes.ini, as the real call fails when no Notes installation is found, and
 * counts the init/term calls of the thread.
 */
public class NotesThread extends Thread {
    private static final ThreadLocal<Integer> initCount = new ThreadLocal<Integer>();

    public static void sinitThread() {
        File ini = new File(NotesFactory.dataDir(), "notes.ini");
        if (!ini.isFile())
            throw new IllegalStateException("Notes initialization failed: no notes.ini in " + ini.getParent());
        Integer count = initCount.get();
        initCount.set(count == null ? 1 : count + 1);
    }

    public static void stermThread() {
        Integer count = initCount.get();
        if (count == null || count <= 1)
            initCount.remove();
        else
            initCount.set(count - 1);
    }
}
