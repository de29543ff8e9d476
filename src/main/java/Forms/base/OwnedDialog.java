package Forms.base;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;

/**
 * Base of the program's windows: a dialog that knows which child window it currently shows, so
 * background work (auto-sync, update checks) can wait while the user is busy in that window.
 */
public class OwnedDialog extends JDialog implements OwnedWindowSetter {
    /**
     * Written from the Swing thread and read by background work, so volatile makes each newly
     * registered child visible to those readers without locking.
     */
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

    /** True while the registered child window is showing. */
    public boolean isOwnerVisible() {
        // Read once into a local so the null check and isVisible() use the same window, even if it
        // is cleared in between.
        Window window = ownedWindow;
        return window != null && window.isVisible();
    }

    /**
     * Shows the content above a right-aligned row of buttons; the first button is the default. The
     * window is laid out here, as its callers centre it right after constructing it.
     */
    protected final void setContent(JComponent content, JButton... buttons) {
        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        for (JButton button : buttons) {
            buttonPanel.add(button);
        }
        JPanel contentPanel = new JPanel(new BorderLayout());
        contentPanel.add(content, BorderLayout.CENTER);
        contentPanel.add(buttonPanel, BorderLayout.SOUTH);
        setContentPane(contentPanel);
        // At least one button is required; with none, buttons[0] throws before the window is
        // packed.
        getRootPane().setDefaultButton(buttons[0]);
        // Packing here gives the window its size before the caller centres it.
        pack();
    }

    /**
     * A panel for rows of labelled fields; c is set to its first cell.
     */
    protected static JPanel createFieldsPanel(GridBagConstraints c) {
        JPanel panel = new JPanel(new GridBagLayout());
        panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 5, 10));
        c.insets = new Insets(3, 3, 3, 3);
        c.anchor = GridBagConstraints.WEST;
        c.gridx = 0;
        c.gridy = 0;
        return panel;
    }

    /**
     * A button that closes this window; with accept, only once accept() has taken what was entered.
     */
    protected final JButton createCloseButton(String text, final boolean accept) {
        JButton button = new JButton(text);
        button.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Without accept the window always closes. With accept, a false result leaves it
                // open so the entry can be corrected.
                if (!accept || accept()) {
                    dispose();
                }
            }
        });
        return button;
    }

    /** Takes what was entered, for a button made with accept; false keeps the window open. */
    protected boolean accept() {
        return true;
    }
}
