package Forms.base;

import java.awt.Window;

/**
 * A window that remembers the child window it is currently showing.
 */
public interface OwnedWindowSetter {

    /**
     * Registers the child window being shown, or null once it is closed.
     */
    void setOwnedWindow(Window window);
}
