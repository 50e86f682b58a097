package com.tordebex;

import java.awt.Frame;

import javax.swing.JOptionPane;

/**
 * Modal prompt for the name of a new folder.
 */
public class NewFolder {
    private final Frame parent;

    public NewFolder(Frame parent) {
        this.parent = parent;
    }

    /**
     * Shows the prompt and blocks until it is closed. Returns the name entered, or null when the
     * prompt is cancelled or closed.
     */
    public String getFolderName() {
        return JOptionPane.showInputDialog(parent, "Name of the new folder:", "New Folder",
                JOptionPane.PLAIN_MESSAGE);
    }
}
