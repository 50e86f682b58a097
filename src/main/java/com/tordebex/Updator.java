/*
 * A modal dialog that shows a multi-select file chooser above a panel of add options. It then
 * hands the chosen files to an archive on a background thread. update() enables the options the
 * archive supports and blocks while the dialog is shown. It returns false unless the chooser
 * approved. Otherwise it gathers the options through collectOptions, which may open a password
 * prompt. It then starts a thread that expands the selection with collectFiles, calls
 * archive.addFiles and refreshes the ZipWindow. The result field is shared by update, the
 * window-closing listener and onFileChooserAction, and archive must be set before collectOptions
 * reads it.
 */
package com.tordebex;

import com.tordebex.archive2.AbstractArchive;
import com.tordebex.archive2.EntryNode;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.util.EnumSet;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.swing.JFileChooser;

public class Updator extends javax.swing.JDialog {

    /**
     * Supplies the owner window, the starting folder and the glass pane, and takes the refresh,
     * status and error callbacks used by the add task.
     */
    private ZipWindow zipWindow;
    /**
     * Assigned at the start of each update call, because collectOptions reads the archive's
     * capabilities and password from it.
     */
    private AbstractArchive archive;

    private static File emptyFile = new File("");
    /**
     * Shared by all instances; update passes it to setSelectedFiles before each show so the
     * previous call's selection is not kept.
     */
    private static File[] defaultSelection = {emptyFile};

    /**
     * Set to CANCEL_OPTION before each show and by the window-closing listener; only
     * onFileChooserAction on APPROVE_SELECTION sets APPROVE_OPTION.
     */
    private int result;

    /** Creates new form Updator */
    public Updator(final ZipWindow zipWindow) {
        // Modal with the main window as owner, so setVisible(true) in update blocks until the
        // dialog is hidden.
        super(zipWindow.getMainWindow(), true);

        initComponents();
        this.setLocationRelativeTo(zipWindow.getMainWindow());
        // Closing through the window frame bypasses the chooser's buttons, so cancel is recorded
        // here to make update return false.
        this.addWindowListener(new WindowAdapter() {

            @Override
            public void windowClosing(WindowEvent evt) {
                result = JFileChooser.CANCEL_OPTION;
            }
        });

        this.zipWindow = zipWindow;
        // The saved folder is used only when it is non-null and still exists; otherwise the
        // chooser keeps its own starting directory.
        if (zipWindow.workDirUpdate != null) {
            File dir = new File(zipWindow.workDirUpdate);
            if (dir.exists()) {
                fileChooser.setCurrentDirectory(dir);
            }
        }
    }

    /**
     * A null parent is what enables the full-path checkbox in the three-argument form.
     */
    public boolean update(AbstractArchive archive, boolean isInSync) throws Exception {
        return update(archive, null, isInSync);
    }

    /**
     * Reflects wherever the user last browsed in the chooser, including after a cancelled dialog.
     */
    public File currentDir() {
        return fileChooser.getCurrentDirectory();
    }

    /**
     * Returns true as soon as the worker thread is started, so the files are not yet added when
     * the caller sees the result. isInSync selects a full refreshArchive afterwards rather than
     * only updateTotalInfo.
     */
    public boolean update(final AbstractArchive archive, final EntryNode parent, final boolean isInSync) throws Exception {
        this.archive = archive;

        methodBox.setEnabled(archive.supportsCompressionMethods());
        encryptBox.setEnabled(archive.supportsEncryption());
        // With a parent the box is disabled, but collectOptions still reads its selected state,
        // whatever it was left at.
        if (parent == null) {
            fullPathBox.setEnabled(true);
        } else {
            fullPathBox.setEnabled(false);
        }

        // Reset before showing so that an approval from an earlier call on the same dialog does
        // not count.
        result = JFileChooser.CANCEL_OPTION;
        fileChooser.setSelectedFiles(defaultSelection);
        setVisible(true);
        if (result != JFileChooser.APPROVE_OPTION) {
            return false;
        }

        // Options, folder and selection are read here on the calling thread, before the worker
        // starts. Any password prompt therefore happens before the add begins.
        final EnumSet<UpdateOption> options = collectOptions();
        final File workDir = fileChooser.getCurrentDirectory();
        final File[] selected = fileChooser.getSelectedFiles();

        Runnable addTask = new Runnable() {

            @Override
            public void run() {
                // Insertion order is discovery order, and duplicates are dropped. For example,
                // selecting folder A and also A/x.txt with subfolders on yields A, then A/x.txt
                // once.
                Set<File> resultSet = new LinkedHashSet<File>();

                // Started before the folder walk so the scan itself is covered by the glass pane.
                zipWindow.glassPane.start();
                zipWindow.glassPane.progress(-1, "Preparing...");
                collectFiles(selected, resultSet,
                        options.contains(UpdateOption.INCLUDE_SUBFOLDERS));
                // Its length, which counts both folders and files, is the number shown in the
                // status message.
                File[] addSet = resultSet.toArray(new File[0]);
                IOException exception = null;
                try {
                    archive.addFiles(addSet, workDir, parent, options, isInSync);
                    if (isInSync) {
                        zipWindow.refreshArchive();
                    } else {
                        zipWindow.updateTotalInfo();
                    }
                } catch (IOException ex) {
                    exception = ex;
                } finally {
                    // Runs whether or not addFiles threw, so the glass pane is stopped and the
                    // view refreshed before any error is shown.
                    zipWindow.glassPane.stop();
                    zipWindow.refreshCurrent();
                    if (exception != null) {
                        zipWindow.error(exception, "Adding files");
                    } else {
                        zipWindow.setStatus(addSet.length + " file/folder(s) updated");
                    }
                }
            }
        };
        // A plain thread rather than the Swing event thread, so the UI stays responsive while
        // files are added.
        new Thread(addTask).start();

        return true;
    }

    /**
     * Recursively flattens the selection into result. Each directory comes before its contents, in
     * listFiles order; without subfolders a chosen directory brings its own files only. A null
     * array, as listFiles gives when a folder cannot be read, adds nothing. Paths that are neither
     * file nor directory are skipped.
     */
    void collectFiles(File[] files, Set<File> result, boolean subfolders) {
        if (files == null) {
            return;
        }

        for (File file : files) {
            if (file.isFile()) {
                result.add(file);
            } else if (file.isDirectory()) {
                // add returns false for a folder already collected, which skips walking it again
                // when it is both selected and reached through recursion.
                if (result.add(file)) {
                    // Without subfolders, the File::isFile filter keeps only a folder's direct
                    // files.
                    collectFiles(subfolders ? file.listFiles() : file.listFiles(File::isFile), result,
                            subfolders);
                }
            }
        }
    }

    /**
     * Besides building the set, this may show the Encryptor dialog and store the entered password
     * with archive.setPassword.
     */
    private EnumSet<UpdateOption> collectOptions() {
        EnumSet<UpdateOption> options = EnumSet.noneOf(UpdateOption.class);

        // The combo text is uppercased into an UpdateOption name, e.g. "Best_Compression" becomes
        // BEST_COMPRESSION and "bzip2" becomes BZIP2. valueOf throws IllegalArgumentException if
        // no constant matches.
        if (archive.supportsCompressionMethods()) {
            options.add(UpdateOption.valueOf(((String) methodBox.getSelectedItem()).toUpperCase()));
        }
        // The prompt is seeded with the archive's current password.
        if (archive.supportsEncryption() && encryptBox.isSelected()) {
            char[] currentPassword = archive.getPassword();
            Encryptor encryptDlg = new Encryptor(zipWindow.getMainWindow());
            // If the dialog is declined or returns no password, no encryption option is added and
            // the archive's password is left as it was.
            if (encryptDlg.showDialog(currentPassword)) {
                char[] password = encryptDlg.getPassword();
                if (password != null) { // isn't canceled
                    archive.setPassword(password);
                    // Only the three AES strengths map to an option; any other value adds nothing.
                    switch (encryptDlg.getEncryption()) {
                        case AES_128:
                            options.add(UpdateOption.ENCRYPTION_AES_128);
                            break;
                        case AES_192:
                            options.add(UpdateOption.ENCRYPTION_AES_192);
                            break;
                        case AES_256:
                            options.add(UpdateOption.ENCRYPTION_AES_256);
                            break;
                    }
                }
            }
        }
        // Each checkbox maps to one option. subfolderBox starts selected, and attributesBox is
        // disabled in initComponents.
        if (fullPathBox.isSelected()) {
            options.add(UpdateOption.SAVE_FULLPATH);
        }
        if (attributesBox.isSelected()) {
            options.add(UpdateOption.COPY_ATTRIBUTES);
        }
        if (subfolderBox.isSelected()) {
            options.add(UpdateOption.INCLUDE_SUBFOLDERS);
        }
        return options;
    }

    /**
     * This method is called from within the constructor to initialize the form.
     * WARNING: Do NOT modify this code. The content of this method is always
     * regenerated by the Form Editor.
     */
    @SuppressWarnings("unchecked")
    //<editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        fileChooser = new javax.swing.JFileChooser();
        optionsPanel = new javax.swing.JPanel();
        compressionLabel = new javax.swing.JLabel();
        encryptBox = new javax.swing.JCheckBox();
        attributesBox = new javax.swing.JCheckBox();
        fullPathBox = new javax.swing.JCheckBox();
        subfolderBox = new javax.swing.JCheckBox();
        methodBox = new javax.swing.JComboBox<String>();

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        org.jdesktop.application.ResourceMap resourceMap = org.jdesktop.application.Application.getInstance(com.tordebex.Main.class).getContext().getResourceMap(Updator.class);
        setTitle(resourceMap.getString("Form.title")); // NOI18N
        setBounds(new java.awt.Rectangle(0, 0, 0, 0));
        setLocationByPlatform(true);
        setMinimumSize(new java.awt.Dimension(640, 420));
        setModal(true);
        setName("Form"); // NOI18N

        fileChooser.setApproveButtonText(resourceMap.getString("Add.approveButtonText")); // NOI18N
        fileChooser.setApproveButtonToolTipText(resourceMap.getString("Add.approveButtonToolTipText")); // NOI18N
        fileChooser.setDialogTitle(resourceMap.getString("Add.dialogTitle")); // NOI18N
        // CUSTOM_DIALOG lets the approve button use the resource text set above.
        fileChooser.setDialogType(javax.swing.JFileChooser.CUSTOM_DIALOG);
        // Folders may be chosen; collectFiles expands them into their contents.
        fileChooser.setFileSelectionMode(javax.swing.JFileChooser.FILES_AND_DIRECTORIES);
        fileChooser.setBorder(javax.swing.BorderFactory.createEmptyBorder(5, 10, 5, 10));
        fileChooser.setMaximumSize(new java.awt.Dimension(640, 300));
        // Needed for getSelectedFiles in update to return more than one entry.
        fileChooser.setMultiSelectionEnabled(true);
        fileChooser.setName("Add"); // NOI18N
        fileChooser.setPreferredSize(new java.awt.Dimension(640, 420));
        // The chooser fires this for both its approve and cancel buttons.
        fileChooser.addActionListener(new java.awt.event.ActionListener() {

            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                onFileChooserAction(evt);
            }
        });
        getContentPane().add(fileChooser, java.awt.BorderLayout.CENTER);

        optionsPanel.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.RAISED));
        optionsPanel.setMaximumSize(new java.awt.Dimension(640, 120));
        optionsPanel.setMinimumSize(new java.awt.Dimension(640, 65));
        optionsPanel.setName("optPanel"); // NOI18N
        optionsPanel.setPreferredSize(new java.awt.Dimension(640, 65));
        optionsPanel.setLayout(new java.awt.GridBagLayout());

        compressionLabel.setText(resourceMap.getString("compLabel.text")); // NOI18N
        compressionLabel.setName("compLabel"); // NOI18N
        java.awt.GridBagConstraints gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.insets = new java.awt.Insets(2, 30, 2, 30);
        optionsPanel.add(compressionLabel, gridBagConstraints);

        encryptBox.setText(resourceMap.getString("encryptCB.text")); // NOI18N
        encryptBox.setActionCommand(resourceMap.getString("encryptCB.actionCommand")); // NOI18N
        encryptBox.setName("encryptCB"); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.insets = new java.awt.Insets(2, 30, 2, 30);
        optionsPanel.add(encryptBox, gridBagConstraints);

        attributesBox.setText(resourceMap.getString("attrsCB.text")); // NOI18N
        attributesBox.setEnabled(false);
        attributesBox.setName("attrsCB"); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.LINE_START;
        gridBagConstraints.insets = new java.awt.Insets(2, 30, 2, 30);
        optionsPanel.add(attributesBox, gridBagConstraints);
        attributesBox.getAccessibleContext().setAccessibleName(resourceMap.getString("attrsCheckBox.AccessibleContext.accessibleName")); // NOI18N

        fullPathBox.setText(resourceMap.getString("fullpathCB.text")); // NOI18N
        fullPathBox.setName("fullpathCB"); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = java.awt.GridBagConstraints.VERTICAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.LINE_START;
        gridBagConstraints.insets = new java.awt.Insets(2, 30, 2, 30);
        optionsPanel.add(fullPathBox, gridBagConstraints);

        subfolderBox.setSelected(true);
        subfolderBox.setText(resourceMap.getString("subfolderCB.text")); // NOI18N
        subfolderBox.setName("subfolderCB"); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.insets = new java.awt.Insets(6, 20, 6, 20);
        optionsPanel.add(subfolderBox, gridBagConstraints);

        // These strings become UpdateOption names through the uppercasing in collectOptions, so
        // renaming an item changes which option is looked up.
        methodBox.setModel(new javax.swing.DefaultComboBoxModel<String>(new String[]{"Normal", "Fastest", "Best_Compression", "bzip2", "LZMA", "No_Compression"}));
        methodBox.setName("methodCB"); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTH;
        gridBagConstraints.insets = new java.awt.Insets(4, 30, 2, 30);
        optionsPanel.add(methodBox, gridBagConstraints);

        getContentPane().add(optionsPanel, java.awt.BorderLayout.PAGE_END);

        pack();
    }// </editor-fold>//GEN-END:initComponents

    /**
     * Any chooser action hides the dialog, which returns control to setVisible(true) in update.
     * Only APPROVE_SELECTION changes result, so a cancel leaves the CANCEL_OPTION that update set.
     */
    private void onFileChooserAction(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_onFileChooserAction
        if (evt.getActionCommand().equals(JFileChooser.APPROVE_SELECTION)) {
            result = JFileChooser.APPROVE_OPTION;
        }
        setVisible(false);
    }//GEN-LAST:event_onFileChooserAction
    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JCheckBox attributesBox;
    private javax.swing.JLabel compressionLabel;
    private javax.swing.JCheckBox encryptBox;
    private javax.swing.JFileChooser fileChooser;
    private javax.swing.JCheckBox fullPathBox;
    private javax.swing.JComboBox<String> methodBox;
    private javax.swing.JPanel optionsPanel;
    private javax.swing.JCheckBox subfolderBox;
    // End of variables declaration//GEN-END:variables
}
