package Forms;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

/**
 * Enter pressed in the field clicks the owner's default button.
 */
final class InputForm$9 implements KeyListener {
    private InputForm owner;

    InputForm$9(InputForm owner) {
        this.owner = owner;
    }

    @Override
    public final void keyTyped(KeyEvent e) {
        // Checks the typed character rather than the key code, so Enter triggers this.
        if (e.getKeyChar() == '\n') {
            owner.defaultButton.doClick();
        }

    }

    @Override
    public final void keyPressed(KeyEvent e) {
    }

    @Override
    public final void keyReleased(KeyEvent e) {
    }
}
