package Forms;

import Forms.base.OwnedDialog;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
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

        field = secret ? new JPasswordField(25) : new JTextField(25);
        field.setText(text);
        field.addKeyListener(new KeyListener() {
            @Override
            public final void keyTyped(KeyEvent e) {
                // Checks the typed character rather than the key code, so Enter triggers this.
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

        defaultButton = new JButton("OK");
        defaultButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                value = field.getText();
                dispose();
            }
        });
        JButton cancelButton = new JButton("Cancel");
        cancelButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                dispose();
            }
        });

        JPanel fieldPanel = new JPanel(new BorderLayout(0, 5));
        fieldPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 5, 10));
        fieldPanel.add(new JLabel(prompt), BorderLayout.NORTH);
        fieldPanel.add(field, BorderLayout.CENTER);
        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttonPanel.add(defaultButton);
        buttonPanel.add(cancelButton);
        JPanel contentPanel = new JPanel(new BorderLayout());
        contentPanel.add(fieldPanel, BorderLayout.CENTER);
        contentPanel.add(buttonPanel, BorderLayout.SOUTH);
        setContentPane(contentPanel);
        pack();
        setLocationRelativeTo(null);
    }

    public String getValue() {
        return value;
    }
}
