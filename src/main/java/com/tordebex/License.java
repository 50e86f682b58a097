package com.tordebex;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.io.IOException;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

/**
 * The licence terms, the trial period and the registration. A declined licence or an expired
 * trial ends the program.
 *
 * The registration key check is a stand-in for the vendor's own check, which is not part of this
 * source: it refuses every key, so no registration passes it.
 */
public class License {
    static final String TERMS =
            "TordeBex licence terms\n\n"
            + "You may use this copy of TordeBex free of charge for a trial period of 31 days.\n"
            + "After the trial period you need to buy a licence to go on using it.\n\n"
            + "TordeBex is provided \"as is\", without warranty of any kind. The vendor is not\n"
            + "liable for any damage or loss of data that arises from its use.\n\n"
            + "You may not sell, rent or lend TordeBex, nor remove or change this notice.";

    private static final String[] ANSWERS = {"Accept", "Decline"};

    private final ZipWindow window;

    public License(ZipWindow window) {
        this.window = window;
    }

    /**
     * At start: asks for the terms until they are accepted, and ends the program when they are
     * declined or when the trial has run out without a verified registration.
     */
    public void show(boolean registered, boolean accepted, String registerTo, String registerKey,
            long expireTime) {
        if (!accepted) {
            if (ask(termsPane(), "License") != 0) {
                window.getApplication().exit();
                return;
            }
            window.preferences.setBoolean(ZipWindow.LICENSE_ACCEPTED_KEY, true);
            save();
        }
        if (window.getDaysLeft() == 0 && !(registered && checkKey(registerTo, registerKey))) {
            JOptionPane.showMessageDialog(window.getFrame(),
                    "The trial period of TordeBex has ended. Please buy a licence to go on using it.",
                    "License", JOptionPane.ERROR_MESSAGE);
            window.getApplication().exit();
        }
    }

    /**
     * Help -> License: shows the terms and the registration fields. Returns false when the terms
     * are declined.
     */
    public boolean verify(boolean registered, boolean accepted, String registerTo, String registerKey,
            long expireTime) {
        JTextField nameField = new JTextField(registerTo);
        JTextField keyField = new JTextField(registerKey);
        JPanel fields = new JPanel(new GridLayout(0, 2, 4, 4));
        fields.add(new JLabel("Register to:"));
        fields.add(nameField);
        fields.add(new JLabel("Registration key:"));
        fields.add(keyField);
        JPanel pane = termsPane();
        pane.add(fields, BorderLayout.PAGE_END);
        if (ask(pane, "License") != 0) {
            return false;
        }
        String name = nameField.getText().trim();
        String key = keyField.getText().trim();
        if (key.length() != 0) {
            if (checkKey(name, key)) {
                window.preferences.setBoolean(ZipWindow.LICENSE_REGISTERED_KEY, true);
                window.preferences.setString(ZipWindow.LICENSE_REGISTER_TO_KEY, name);
                window.preferences.setString(ZipWindow.LICENSE_REGISTER_KEY_KEY, key);
                save();
                window.removeTrialComponents();
            } else {
                JOptionPane.showMessageDialog(window.getFrame(), "The registration key is not valid.",
                        "License", JOptionPane.ERROR_MESSAGE);
            }
        }
        return true;
    }

    /**
     * Stand-in for the vendor's key check: refuses every key.
     */
    static boolean checkKey(String registerTo, String registerKey) {
        return false;
    }

    private JPanel termsPane() {
        JTextArea terms = new JTextArea(TERMS);
        terms.setEditable(false);
        JScrollPane scroll = new JScrollPane(terms);
        scroll.setPreferredSize(new Dimension(520, 220));
        JPanel pane = new JPanel(new BorderLayout(0, 8));
        pane.add(scroll, BorderLayout.CENTER);
        return pane;
    }

    /**
     * Returns 0 for Accept, 1 for Decline and -1 when the dialog is closed.
     */
    private int ask(JPanel pane, String title) {
        return JOptionPane.showOptionDialog(window.getFrame(), pane, title, JOptionPane.YES_NO_OPTION,
                JOptionPane.PLAIN_MESSAGE, null, ANSWERS, ANSWERS[0]);
    }

    private void save() {
        try {
            window.preferences.save();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
