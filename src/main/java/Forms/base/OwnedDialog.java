package Forms.base;

import java.awt.Window;

import javax.swing.JDialog;

/**
 * Base of the program's windows: a dialog that knows which child window it currently shows, so
 * background work (auto-sync, update checks) can wait while the user is busy in that window.
 */
public class OwnedDialog extends JDialog implements OwnedWindowSetter {
    private volatile Window ownedWindow;

    /**
     * @param owner the window this one belongs to, or null for a top-level window
     */
    public OwnedDialog(Window owner, String title) {
        super(owner, title);
    }

    @Override
    public void setOwnedWindow(Window window) {
        ownedWindow = window;
    }

    @Override
    public boolean isOwnerVisible() {
        Window window = ownedWindow;
        return window != null && window.isVisible();
    }
}
