package com.tordebex;

import com.tordebex.archive2.EntryNode;
import com.tordebex.archive2.FileTablePanel;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.io.InputStream;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Shows the text of an entry beside the file table. When the archive can be changed, the text can
 * be edited and saved back into the entry.
 */
public class TextViewer extends JPanel {

    private ZipWindow window;
    /**
     * The entry shown, or null when nothing is shown.
     */
    private EntryNode entry;
    private JLabel nameLabel;
    private JTextArea textArea;
    private JButton saveButton;

    public TextViewer(ZipWindow window) {
        super(new BorderLayout());
        this.window = window;
        initComponents();
    }

    private void initComponents() {
        nameLabel = new JLabel(" ");
        nameLabel.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 5));

        saveButton = new JButton("Save");
        saveButton.setEnabled(false);
        saveButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                save();
            }
        });
        JButton closeButton = new JButton("Close");
        closeButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                close();
            }
        });
        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 5, 2));
        buttonPanel.add(saveButton);
        buttonPanel.add(closeButton);

        JPanel topPanel = new JPanel(new BorderLayout());
        topPanel.add(nameLabel, BorderLayout.CENTER);
        topPanel.add(buttonPanel, BorderLayout.EAST);

        textArea = new JTextArea();
        textArea.setFont(new Font(Font.MONOSPACED, Font.PLAIN, textArea.getFont().getSize()));
        // Any change made while the text is editable enables Save. Loading a new text also fires
        // these events, so view() disables Save again after loading.
        textArea.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                saveButton.setEnabled(textArea.isEditable());
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                saveButton.setEnabled(textArea.isEditable());
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
            }
        });

        add(topPanel, BorderLayout.NORTH);
        add(new JScrollPane(textArea), BorderLayout.CENTER);
    }

    /**
     * Shows the entry's text, read in the platform default charset. A folder shows nothing. When
     * the password prompt is cancelled or the entry cannot be read, the viewer closes.
     */
    public void view(EntryNode entry, boolean editable) {
        if (entry.isDirectory()) {
            clear();
            return;
        }
        String text;
        try {
            InputStream in = window.openEntryStream(entry);
            if (in == null) {
                close();
                return;
            }
            try {
                text = new String(in.readAllBytes());
            }
            finally {
                in.close();
            }
        }
        catch (IOException e) {
            window.error(e, "View text");
            close();
            return;
        }
        this.entry = entry;
        nameLabel.setText(entry.getPath());
        textArea.setEditable(editable);
        textArea.setText(text);
        textArea.setCaretPosition(0);
        saveButton.setEnabled(false);
    }

    /**
     * Drops the text shown.
     */
    public void clear() {
        entry = null;
        nameLabel.setText(" ");
        textArea.setEditable(false);
        textArea.setText("");
        saveButton.setEnabled(false);
    }

    /**
     * Writes the edited text back into the entry, encoded as writeTextEntry does, and into the
     * archive file at once when changes are not kept until Save.
     */
    private void save() {
        window.writeTextEntry(entry, textArea.getText());
        saveButton.setEnabled(false);
        if (window.isSyncOnSave()) {
            window.syncArchie();
        }
    }

    /**
     * Releases the View toggle and closes the view through the table panel holding this viewer.
     */
    private void close() {
        window.unselectViewTBtn();
        FileTablePanel panel = (FileTablePanel) SwingUtilities.getAncestorOfClass(FileTablePanel.class, this);
        if (panel != null) {
            panel.closeView();
        }
        else {
            clear();
        }
    }
}
