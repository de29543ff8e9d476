/*
 * Builds a modal one-field text dialog centred on the screen, using a password field when secret.
 * Typing Enter in the field clicks OK. OK runs accept, which copies the text into value before the
 * window is disposed. Cancel or closing the window leaves value null.
 */
package Forms;

import Forms.base.OwnedDialog;

import java.awt.BorderLayout;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

/**
 * Asks for one line of text (hidden when secret). Enter in the field clicks OK. Once the modal
 * dialog has closed, getValue() holds the text, or null when it was cancelled.
 */
@SuppressWarnings("serial")
public final class InputForm extends OwnedDialog {
    JButton defaultButton;
    private final JTextField field;
    private String value;

    public InputForm(Window owner, String title, String prompt, String text, boolean secret) {
        super(owner, title);
        setModal(true);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        setIconImages(SettingsDialog.loadIconImages());

        // Both field kinds are JTextFields, so the rest of the form handles them the same way.
        field = secret ? new JPasswordField(25) : new JTextField(25);
        field.setText(text);
        field.addKeyListener(new KeyListener() {
            @Override
            public final void keyTyped(KeyEvent e) {
                // Enter reaches keyTyped as the character '\n'; doClick takes the same path as a
                // mouse click on OK, accept included.
                if (e.getKeyChar() == '\n') {
                    defaultButton.doClick();
                }

            }

            @Override
            public final void keyPressed(KeyEvent e) {
            }

            @Override
            public final void keyReleased(KeyEvent e) {
            }
        });

        defaultButton = createCloseButton("OK", true);

        JPanel fieldPanel = new JPanel(new BorderLayout(0, 5));
        fieldPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 5, 10));
        fieldPanel.add(new JLabel(prompt), BorderLayout.NORTH);
        fieldPanel.add(field, BorderLayout.CENTER);
        setContent(fieldPanel, defaultButton, createCloseButton("Cancel", false));
        setLocationRelativeTo(null);
    }

    @Override
    protected boolean accept() {
        // Only OK reaches this, as it is the one button made with accept; the text stored here is
        // what getValue returns.
        value = field.getText();
        return true;
    }

    public String getValue() {
        return value;
    }
}
