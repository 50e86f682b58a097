package com.tordebex;

import com.tordebex.archive2.AbstractArchive;
import com.tordebex.archive2.EntryNode;
import com.tordebex.format.ZipFormat;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.WindowConstants;

/**
 * Modal extract dialog: a folder chooser for the destination. extract() shows it and, on approval,
 * extracts the entries on a separate thread.
 */
public class Extractor extends JDialog {

    private ZipWindow window;
    private JFileChooser fileChooser;

    /**
     * Holds a JFileChooser option code. It is reset to CANCEL_OPTION before each showing, and only
     * the chooser's approve action sets APPROVE_OPTION.
     */
    private int result;

    public Extractor(ZipWindow window) {
        // Modal, so setVisible(true) in extract() blocks until the dialog is hidden.
        super(window.getMainWindow(), "Extract", true);
        this.window = window;
        initComponents();
        setLocationRelativeTo(window.getMainWindow());

        // The stored folder is used only if it still exists.
        if (window.workDirExtract != null) {
            File dir = new File(window.workDirExtract);
            if (dir.exists()) {
                fileChooser.setCurrentDirectory(dir);
            }
        }
    }

    private void initComponents() {
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        setMinimumSize(new Dimension(600, 400));

        fileChooser = new JFileChooser();
        fileChooser.setDialogType(JFileChooser.CUSTOM_DIALOG);
        fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        fileChooser.setApproveButtonText("Extract");
        fileChooser.setApproveButtonToolTipText("Extract to the chosen folder");
        fileChooser.setBorder(BorderFactory.createEmptyBorder(5, 10, 5, 10));
        fileChooser.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                // Cancel hides the dialog and leaves result as CANCEL_OPTION.
                if (JFileChooser.APPROVE_SELECTION.equals(evt.getActionCommand())) {
                    result = JFileChooser.APPROVE_OPTION;
                }
                setVisible(false);
            }
        });
        getContentPane().add(fileChooser, BorderLayout.CENTER);
        pack();
    }

    /**
     * The folder the chooser shows.
     */
    public File currentDir() {
        return fileChooser.getCurrentDirectory();
    }

    /**
     * Asks for the destination folder and extracts into it on a separate thread. In the file view
     * (folderView false) the selected entries are extracted to their full paths, or every entry
     * when none is selected. In the folder view the selected entries are extracted with their
     * contents, or the folder with its contents when no entry is selected. Returns once the thread
     * has started; errors go to window.error.
     */
    public void extract(final AbstractArchive archive, EntryNode folder, EntryNode[] selected,
            final boolean folderView) {
        final EntryNode[] entries;
        if (selected != null && selected.length != 0) {
            entries = selected;
        }
        else if (!folderView) {
            entries = archive.getAllEntries();
        }
        else if (folder != null) {
            entries = new EntryNode[] {folder};
        }
        else {
            return;
        }

        result = JFileChooser.CANCEL_OPTION;
        setVisible(true);
        if (result != JFileChooser.APPROVE_OPTION) {
            return;
        }
        // With nothing picked in the list, the folder shown is the destination.
        File chosen = fileChooser.getSelectedFile();
        final File dest = chosen != null ? chosen : fileChooser.getCurrentDirectory();
        final boolean encrypted = hasEncrypted(Arrays.asList(entries), folderView);

        new Thread(new Runnable() {
            @Override
            public void run() {
                // openStream decrypts with the password kept by setPassword, so one is asked for
                // before anything is written.
                if (encrypted && archive.getPassword() == null && !askPassword(archive)) {
                    return;
                }
                boolean done = false;
                IOException failure = null;
                window.glassPane.start();
                try {
                    done = extractWithPassword(archive, entries, dest, folderView);
                }
                catch (IOException e) {
                    failure = e;
                }
                finally {
                    window.glassPane.stop();
                }
                if (failure != null) {
                    window.error(failure, "Extract files");
                }
                else if (done) {
                    window.setStatusDone("Files extracted to " + dest.getPath());
                }
            }
        }, "extract").start();
    }

    /**
     * Extracts through extractEntries in the folder view and extractSelected in the file view. A
     * wrong password stops the extract call; the password is then asked again and the call
     * repeated. Returns false when that prompt is cancelled.
     */
    private boolean extractWithPassword(AbstractArchive archive, EntryNode[] entries, File dest,
            boolean folderView) throws IOException {
        while (true) {
            try {
                if (folderView) {
                    archive.extractEntries(entries, dest, EnumSet.noneOf(UpdateOption.class));
                }
                else {
                    archive.extractSelected(entries, dest, EnumSet.noneOf(UpdateOption.class));
                }
                return true;
            }
            catch (IOException e) {
                if (!isWrongPassword(e)) {
                    throw e;
                }
                if (!askPassword(archive)) {
                    return false;
                }
            }
        }
    }

    /**
     * True when an entry is AES encrypted (compression method 99). With deep set, the contents of
     * folders are looked at too.
     */
    private static boolean hasEncrypted(List<EntryNode> entries, boolean deep) {
        for (EntryNode e : entries) {
            if (e.getCompressionMethod() == ZipFormat.COMPRESSION_AES) {
                return true;
            }
            if (deep && e.isDirectory()
                    && (hasEncrypted(e.getFiles(), true) || hasEncrypted(e.getSubdirs(), true))) {
                return true;
            }
        }
        return false;
    }

    private static boolean isWrongPassword(IOException e) {
        Throwable t = e instanceof ZipCryptoException ? e : e.getCause();
        return t instanceof ZipCryptoException
                && ((ZipCryptoException) t).getType() == ZipCryptoException.WRONG_PASSWORD;
    }

    /**
     * Asks for a password and keeps it in the archive. Returns false when the prompt is cancelled.
     */
    private boolean askPassword(AbstractArchive archive) {
        char[] password = new Password(window.getMainWindow()).getPassword();
        if (password == null) {
            return false;
        }
        archive.setPassword(password);
        return true;
    }
}
