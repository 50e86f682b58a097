package com.tordebex;

import com.tordebex.format.AesCipher;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.WindowConstants;

/**
 * Modal dialog that asks for the password, entered twice, and the AES strength to encrypt with.
 */
public class Encryptor extends JDialog {

    /**
     * The strengths offered, in the order of STRENGTH_NAMES.
     */
    private static final AesCipher.AesStrength[] STRENGTHS = {
        AesCipher.AesStrength.AES_128, AesCipher.AesStrength.AES_192, AesCipher.AesStrength.AES_256
    };
    private static final String[] STRENGTH_NAMES = {"AES 128-bit", "AES 192-bit", "AES 256-bit"};

    private JPasswordField passwordField;
    private JPasswordField repeatField;
    private JComboBox<String> strengthBox;
    /**
     * Set only by the OK button, so closing the window counts as a cancel.
     */
    private boolean approved;

    public Encryptor(Frame parent) {
        super(parent, "Encrypt", true);
        initComponents();
        setLocationRelativeTo(parent);
    }

    private void initComponents() {
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        setResizable(false);

        JPanel fieldPanel = new JPanel(new GridBagLayout());
        fieldPanel.setBorder(BorderFactory.createEmptyBorder(12, 12, 0, 12));
        passwordField = new JPasswordField(20);
        repeatField = new JPasswordField(20);
        strengthBox = new JComboBox<String>(STRENGTH_NAMES);
        addRow(fieldPanel, 0, "Password:", passwordField);
        addRow(fieldPanel, 1, "Repeat password:", repeatField);
        addRow(fieldPanel, 2, "Encryption:", strengthBox);

        JButton okButton = new JButton("OK");
        okButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                approved = true;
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
        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttonPanel.add(okButton);
        buttonPanel.add(cancelButton);

        getContentPane().add(fieldPanel, BorderLayout.CENTER);
        getContentPane().add(buttonPanel, BorderLayout.SOUTH);
        // Enter in a field presses OK.
        getRootPane().setDefaultButton(okButton);
        pack();
    }

    private static void addRow(JPanel panel, int row, String label, Component field) {
        GridBagConstraints c = new GridBagConstraints();
        c.gridy = row;
        c.anchor = GridBagConstraints.LINE_START;
        c.insets = new Insets(3, 0, 3, 8);
        panel.add(new JLabel(label), c);
        c.gridx = 1;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.insets = new Insets(3, 0, 3, 0);
        panel.add(field, c);
    }

    /**
     * Shows the dialog with both password fields holding preset, or empty when preset is null, and
     * blocks until it is closed. Returns true when it was closed with OK.
     */
    public boolean showDialog(char[] preset) {
        String text = preset == null ? "" : new String(preset);
        passwordField.setText(text);
        repeatField.setText(text);
        approved = false;
        setVisible(true);
        return approved;
    }

    /**
     * Returns the password, or null when the dialog was cancelled or the two entries differ.
     */
    public char[] getPassword() {
        if (!approved) {
            return null;
        }
        char[] password = passwordField.getPassword();
        if (!Arrays.equals(password, repeatField.getPassword())) {
            return null;
        }
        return password;
    }

    /**
     * The chosen AES strength; AES_128 unless another was picked.
     */
    public AesCipher.AesStrength getStrength() {
        return STRENGTHS[strengthBox.getSelectedIndex()];
    }

    /**
     * The same as getStrength, under the name the Add dialog uses.
     */
    public AesCipher.AesStrength getEncryption() {
        return getStrength();
    }
}
