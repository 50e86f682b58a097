package com.tordebex;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.WindowConstants;

/**
 * Modal prompt for the name of a new folder.
 */
public class NewFolder extends JDialog {

    private JTextField nameField;
    /**
     * Set only by the OK button, so closing the window counts as a cancel.
     */
    private boolean approved;

    public NewFolder(Frame parent) {
        super(parent, "New Folder", true);
        initComponents();
        setLocationRelativeTo(parent);
    }

    private void initComponents() {
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        setResizable(false);

        JPanel fieldPanel = new JPanel(new BorderLayout(0, 5));
        fieldPanel.setBorder(BorderFactory.createEmptyBorder(12, 12, 0, 12));
        fieldPanel.add(new JLabel("Name of the new folder:"), BorderLayout.NORTH);
        nameField = new JTextField(24);
        fieldPanel.add(nameField, BorderLayout.CENTER);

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
        // Enter in the field presses OK.
        getRootPane().setDefaultButton(okButton);
        pack();
    }

    /**
     * Shows the prompt and blocks until it is closed. Returns the name entered, or null when the
     * prompt is cancelled or closed.
     */
    public String getNewDName() {
        approved = false;
        setVisible(true);
        if (!approved) {
            return null;
        }
        return nameField.getText();
    }
}
