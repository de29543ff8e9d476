/*
 * Gives a Swing text component a right-click AWT popup with cut, copy, paste, delete and
 * select-all. One inner listener watches mouse presses on the component and rebuilds the items
 * each time. Their enablement comes from the current selection and editability. The same listener
 * handles the menu's action events. It matches the action command against the stored labels and
 * acts through the component's TransferHandler and the system clipboard.
 */
package Utils.ui;

import java.awt.MenuItem;
import java.awt.Point;
import java.awt.PopupMenu;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.TransferHandler;
import javax.swing.text.JTextComponent;

public final class EditorPopupMenu extends PopupMenu
{
    private JTextComponent editor;
    private String cutLabel, copyLabel, pasteLabel, deleteLabel, selectAllLabel;

    public EditorPopupMenu(JTextComponent textComponent)
    {
        // A MenuItem's action command defaults to its label, so these labels also serve as the
        // command names.
        this(textComponent, "Cut", "Copy", "Paste", "Delete", "Select All");
    }

    private EditorPopupMenu(JTextComponent textComponent, String cutLabel, String copyLabel, String pasteLabel, String deleteLabel, String selectAllLabel)
    {
        editor = textComponent;
        this.cutLabel = cutLabel;
        this.copyLabel = copyLabel;
        this.pasteLabel = pasteLabel;
        this.deleteLabel = deleteLabel;
        this.selectAllLabel = selectAllLabel;
        // A PopupMenu must be added to a component before show can open it over that component.
        textComponent.add(this);

        PopupListener listener = new PopupListener();
        textComponent.addMouseListener(listener);
        // The same listener receives the menu's action events, so mouse and command handling share
        // one object.
        addActionListener(listener);
    }

    final class PopupListener extends MouseAdapter implements ActionListener
    {
        private EditorPopupMenu menu;

        private PopupListener()
        {
            menu = EditorPopupMenu.this;
        }

        @Override
        public final void mousePressed(MouseEvent mouseEvent)
        {
            // Only the third mouse button opens the menu, and only on press.
            if (mouseEvent.getButton() == MouseEvent.BUTTON3)
            {
                // Clears the previous items so they don't pile up across presses.
                menu.removeAll();

                // getSelectedText returns null when the selection is empty.
                boolean hasSelection = (menu.editor.getSelectedText() != null),
                        isEditable = menu.editor.isEditable();

                // Cut needs both a selection and an editable component; paste and delete need only
                // editability.
                menu.addItem(menu.cutLabel, hasSelection && isEditable);
                menu.addItem(menu.copyLabel, hasSelection);
                menu.addItem(menu.pasteLabel, isEditable);
                menu.addItem(menu.deleteLabel, isEditable);
                menu.addSeparator();
                menu.addItem(menu.selectAllLabel, menu.editor.isEnabled());

                Point p;
                // getMousePosition is null when the pointer has left the editor; then no menu
                // appears.
                if ((p = menu.editor.getMousePosition()) != null)
                    menu.show(menu.editor, p.x, p.y);
            }
        }

        @Override
        public final void actionPerformed(ActionEvent actionEvent)
        {
            String command;
            // Labels are tested in this order: copy, paste, cut, then delete and select all.
            if ((command = actionEvent.getActionCommand()).equals(menu.copyLabel))
            {
                Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
                menu.editor.getTransferHandler().exportToClipboard(menu.editor, clipboard, TransferHandler.COPY);
            }
            else if (command.equals(menu.pasteLabel))
            {
                Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();

                // The component's transfer handler decides whether the clipboard's data flavor can
                // be imported.
                menu.editor.getTransferHandler().importData(menu.editor, clipboard.getContents(null));
            }
            else if (command.equals(menu.cutLabel))
            {
                Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
                // Cut is a COPY export followed by clearing the selection, rather than a MOVE
                // export.
                menu.editor.getTransferHandler().exportToClipboard(menu.editor, clipboard, TransferHandler.COPY);
                menu.editor.replaceSelection("");
            }
            else if (command.equals(menu.deleteLabel))
                menu.editor.replaceSelection("");
            else if (command.equals(menu.selectAllLabel))
                menu.editor.selectAll();
        }
    }

    /**
     * Each item keeps its label as action command, which actionPerformed relies on to tell items
     * apart.
     */
    private void addItem(String label, boolean active)
    {
        MenuItem mi;
        (mi = new MenuItem(label)).setEnabled(active);
        add(mi);
    }
}
