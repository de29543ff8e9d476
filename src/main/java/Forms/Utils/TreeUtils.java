package Forms.Utils;

import java.awt.Container;

import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;

/**
 * Helpers for the settings navigation tree.
 */
public final class TreeUtils {

    /**
     * Shows the tree's current nodes (reloaded and fully expanded, as after nodes were added or
     * removed) on the background of the panel it sits in.
     */
    public static void matchParentBackground(JTree tree) {
        SyncOptionsForm.refreshTree(tree);
        // The tree must already sit in a container; otherwise parent is null and this throws. The
        // cast below needs a DefaultTreeCellRenderer.
        Container parent = tree.getParent();
        tree.setBackground(parent.getBackground());
        ((DefaultTreeCellRenderer) tree.getCellRenderer()).setBackgroundNonSelectionColor(parent.getBackground());
    }
}
