package com.tordebex;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;

/**
 * Modal prompt for the password of an encrypted entry.
 */
public class Password {
    private final Frame parent;

    public Password(Frame parent) {
        this.parent = parent;
    }

    /**
     * Shows the prompt and blocks until it is closed. Returns the password entered, or null when
     * the prompt is cancelled or closed.
     */
    public char[] getPassword() {
        final JPasswordField passwordField = new JPasswordField(20);
        JPanel panel = new JPanel(new BorderLayout(0, 5));
        panel.add(new JLabel("Enter the password of the encrypted file:"), BorderLayout.NORTH);
        panel.add(passwordField, BorderLayout.CENTER);
        JOptionPane pane = new JOptionPane(panel, JOptionPane.PLAIN_MESSAGE, JOptionPane.OK_CANCEL_OPTION);
        JDialog dialog = pane.createDialog(parent, "Password");
        // The password is typed at once, without a click into the field first.
        dialog.addWindowFocusListener(new WindowAdapter() {
            @Override
            public void windowGainedFocus(WindowEvent e) {
                passwordField.requestFocusInWindow();
            }
        });
        dialog.setVisible(true);
        dialog.dispose();
        if (!Integer.valueOf(JOptionPane.OK_OPTION).equals(pane.getValue())) {
            return null;
        }
        return passwordField.getPassword();
    }
}
