/*
 * A modal dialog that shows the header fields of one archive entry as a two-column Name/Value
 * table, with a lower tab for the ZIP extra-field dump. show() stores the archive and entry, then
 * routes tar entries to showTar() and zip entries to showLOC() or showCEN(), depending on which
 * radio button is selected. Those methods load the raw local or central header bytes, or the tar
 * entry, into EntryTableModel, whose mode picks the label array and the static describe method for
 * each row. appendExtraFields walks the extra block of the same header bytes into the text area.
 */
package com.tordebex;

import com.tordebex.archive2.AbstractArchive;
import com.tordebex.archive2.EntryNode;
import com.tordebex.format.TimeUtil;
import com.tordebex.format.ZipArchive;
import com.tordebex.format.ZipFileEntry;
import com.tordebex.format.ZipFormat;
import com.tordebex.tar.TarEntry;

import java.awt.Font;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.util.Formatter;

import javax.swing.ActionMap;
import javax.swing.GroupLayout;
import javax.swing.JDialog;
import javax.swing.LayoutStyle;
import javax.swing.table.AbstractTableModel;

import org.jdesktop.application.Action;
import org.jdesktop.application.Application;

/**
 * 点击每个zip文件中条目的详细属性
 */
public class EntryProps extends JDialog {

    /**
     * Owning window; the constructor uses it for the dialog parent, for centring and for the
     * initial font size change.
     */
    ZipWindow window;
    /**
     * Set by show() before any of the showX actions run; showLOC and showCEN cast these to the zip
     * types.
     */
    private AbstractArchive archive;
    private EntryNode selectedEntry;
    /**
     * Mode codes kept in EntryTableModel.mode; each picks the label array, row count and describe
     * method used for the table.
     */
    static final int LOC_MODE = 1;
    static final int CEN_MODE = 2;
    static final int TAR_MODE = 3;
    /**
     * Row labels for a local header, by index; describeLocalField fills rows 0 to 10, and row 11
     * stays empty because the extra bytes go to the extra tab.
     */
    static final String LOC_LABELS[] = {
        "Signature:", "Version:", "Flag:", "Method:", "LastMTime:",
        "CRC:", "Compressed Size:", "Size:", "Name Length:", "Name:", "Extra Length:", "Extra"
    };
    /**
     * Nineteen labels; describeCentralField fills rows 0 to 16, and rows 17 and 18 fall to its
     * default and show an empty value.
     */
    static final String CEN_LABELS[] = {
        "Signature:", "VerMadeby:",
        "VerExtract:", "Flag:", "Method:",
        "LastMTime:", "CRC:", "Compresssed Size:", "Size:",
        "Name Length:", "Name:",
        "Extra Length:", "Comment Length:", "DiskStart:", "Attributes:",
        "AttrsEx", "LocOff", "Extra", "",};

    /**
     * Thirteen labels, matching rows 0 to 12 of describeTarField.
     */
    static final String TAR_LABELS[] = {
        "name:", "mode:", "Uid:", "gid:", "size:", "lastModified:",
        "linkflag:", "linkname:", "magic:", "uname:", "gname", "devmajor", "devminor"
    };

    /** Creates new form EntryProps */
    public EntryProps(ZipWindow window) {
        // The true argument makes the dialog modal, so setVisible(true) in show() blocks its
        // caller until the dialog is hidden.
        super(window.getMainWindow(), true);
        this.window = window;
        // Must run before applyFontSizeDiff, which reads the table that initComponents creates.
        initComponents();
        setLocationRelativeTo(window.getMainWindow());

        addWindowListener(new WindowAdapter() {

            public void windowClosing(WindowEvent e) {
            }
        });

        applyFontSizeDiff(window.fontSizeDiff());

    }

    /**
     * Changes only the table font, by diff points relative to its current size; validate() lays
     * the dialog out again for the new row text.
     */
    void applyFontSizeDiff(int diff) {
        Font f = detailTable.getFont();
        float currsize = f.getSize();
        // Shrinking stops once the font is under 8 points, e.g. size 7 with diff -1 returns
        // unchanged, while size 12 with diff -2 gives 10; a positive diff is always applied.
        if (diff < 0 && currsize < 8) {
            return;
        }
        detailTable.setFont(f.deriveFont(currsize + diff));
        validate();
    }

    /**
     * Entry point from the window: sets the title, stores the archive and entry for the action
     * methods, fills the view and shows the dialog; an entry of neither type only updates the
     * title and stored fields.
     */
    public void show(AbstractArchive archive, EntryNode entry) {
        setTitle("Properties: " + entry.getDisplayName());
        this.archive = archive;
        this.selectedEntry = entry;
        if (entry instanceof TarEntry) {
            showTar();
            // Tar entries have no local/central split, and the LOC/CEN actions cast to zip types,
            // so both buttons are turned off here.
            cenButton.setEnabled(false);
            locButton.setEnabled(false);

            // Blocks until OK() or the close box hides the dialog.
            setVisible(true);

        } else if (entry instanceof ZipFileEntry) {
            //默认为CEN
            if (buttonGroup.getSelection() == cenButton.getModel()) {
                // 显示CEN
                showCEN();
            } else {
                // 显示LOC
                showLOC();
            }
            // Re-enabled because an earlier tar entry may have disabled them.
            cenButton.setEnabled(true);
            locButton.setEnabled(true);
            setVisible(true);

        }

    }

    /**
     * Writes a readable dump of the extra block that starts at extraOffset and holds extraLen
     * bytes. Each record is a 2-byte tag and a 2-byte data size, then the data, printed as hex;
     * known tags get a decoded line. Example: extraOffset 40, extraLen 12 gives end 52; a record
     * with size 8 passes the check (40+4+8 = 52), its data is bytes 44 to 51, and the next offset
     * 52 ends the loop.
     */
    static void appendExtraFields(Formatter f, byte[] header, int extraOffset, int extraLen) {

        int end = extraOffset + extraLen;
        f.format("Extra Fields:%n");
        // The walk goes on while more than four bytes remain before end.
        for (; extraOffset + 4 < end;) {
            int tag = ZipFormat.readU16At(header, extraOffset);
            int subsz = ZipFormat.readU16At(header, extraOffset + 2);
            f.format("    [tag=0x%04x, sz=%d, data= ", tag, subsz);
            // A record whose declared size reaches past the block prints an error and ends the
            // walk, so no later records are shown. Its data starts after the 4-byte tag and size.
            if (extraOffset + 4 + subsz > end) {
                f.format("Error: Invalid extra data, beyond extra length");
                break;
            }

            // From here on extraOffset points at the record's data, which is what every case below
            // reads from.
            extraOffset += 4;

            for (int j = 0; j < subsz; j++) {
                f.format("%02x ", header[extraOffset + j]);
            }
            f.format("]\n");

            // Tags not listed here get only the raw hex line above.
            switch (tag) {
                case ZipFormat.EXTRA_ZIP64_ID:

                    f.format("     ->ZIP64: ");

                    // Prints each whole 8-byte value in the data; size 16 gives two values, and
                    // with size 12 the trailing 4 bytes are not printed.
                    for (int k = extraOffset; k + 8 <= extraOffset + subsz; k += 8) {
                        f.format(" *0x%x ", ZipFormat.readU64(header, k));
                    }
                    f.format("\n");

                    break;
                case ZipFormat.EXTRA_TIMESTAMP_ID:
                    // Data is one flag byte followed by 4-byte Unix times, e.g. size 9 gives times
                    // at data offsets 1 and 5.
                    byte flags = header[extraOffset];
                    f.format("     ->Inof-ZIP Extended Timestamp: flag=%x\n", flags);
                    for (int k = extraOffset + 1; k + 4 <= extraOffset + subsz; k += 4) {
                        f.format("        *%tc\n", TimeUtil.unixTimeToMillis(ZipFormat.readU32(header, k)));
                    }
                    break;
                case ZipFormat.EXTRA_NTFS_ID:
                    f.format("     ->PKWare NTFS\n");

                    // The NTFS data begins with 4 reserved bytes, then attribute tag 1 of size 24
                    // holding three 8-byte file times; a mismatch adds an error line, but the
                    // times are still read from the fixed offsets.
                    if ((ZipFormat.readU16At(header, extraOffset + 4) != 0x1) || (ZipFormat.readU16At(header, extraOffset + 6) != 24)) {
                        f.format("Error: Invalid NTFS sub-tag or subsz");
                    }
                    f.format("        mtime:%tc\n", TimeUtil.fileTimeToMillis(ZipFormat.readU64(header, extraOffset + 8)));
                    f.format("        atime:%tc\n", TimeUtil.fileTimeToMillis(ZipFormat.readU64(header, extraOffset + 16)));
                    f.format("        ctime:%tc\n", TimeUtil.fileTimeToMillis(ZipFormat.readU64(header, extraOffset + 24)));
                    break;
                case ZipFormat.AES_EXTRA_ID:
                    f.format("         ->WinZIP AES Encryption%n");
                    // Reads the AES layout in order: 2-byte vendor version, 2-byte vendor ID,
                    // 1-byte strength, 2-byte actual compression method.
                    int i = extraOffset;
                    final int vendorVersion = ZipFormat.readU16At(header, i);
                    f.format("            Vendor Tag          :%s%n", (vendorVersion == ZipFormat.AES_VERSION_AE1) ? "AE-1" : ((vendorVersion == ZipFormat.AES_VERSION_AE2) ? "AE-2" : "Unknow"));
                    i += 2;
                    f.format("            Vendor ID           :%s%n", new String(header, i, 2));
                    i += 2;
                    final int strength = header[i++] & 0x00ff;
                    // Strength 1 shows 128 and 2 shows 192; any other value shows 256.
                    f.format("            Encryption strength :%s%n", (strength == 0x01) ? "128" : ((strength == 0x02) ? "192" : "256"));
                    int compressionMethod = ZipFormat.readU16At(header, i);
                    f.format("            Compression Methods :%04x [%s]%n", compressionMethod, compressionMethodName(compressionMethod));
                    break;
            }// End of switch(tag)

            // Advances past this record's data to the next tag.
            extraOffset += subsz;
        }
    }

    /**
     * This method is called from within the constructor to
     * initialize the form.
     */
    private void initComponents() {
        // Builds the layout: the detail table sits above a tabbed pane of extra and comment text,
        // with the LOC, CEN and OK buttons on one row below.
        buttonGroup = new javax.swing.ButtonGroup();
        borderPanel = new javax.swing.JPanel();
        okButton = new javax.swing.JButton();
        cenButton = new javax.swing.JRadioButton();
        locButton = new javax.swing.JRadioButton();
        splitPane = new javax.swing.JSplitPane();
        detailScroll = new javax.swing.JScrollPane();
        detailTable = new javax.swing.JTable();
        tabbedPane = new javax.swing.JTabbedPane();
        extraScroll = new javax.swing.JScrollPane();
        extraArea = new javax.swing.JTextArea();
        commentScroll = new javax.swing.JScrollPane();
        commentArea = new javax.swing.JTextArea();

        borderPanel.setBorder(javax.swing.BorderFactory.createEtchedBorder());
        borderPanel.setName("jPanel1");
        borderPanel.setLayout(new java.awt.BorderLayout());

        // Closing through the window frame disposes the dialog, while OK() only hides it.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setName("Form");

        // Actions come from the @Action methods of this class, looked up by method name, so the
        // strings "OK", "showCEN" and "showLOC" must match those methods.
        ActionMap actionMap = Application.getInstance(com.tordebex.Main.class).getContext().getActionMap(EntryProps.class, this);
        okButton.setAction(actionMap.get("OK"));
        org.jdesktop.application.ResourceMap resourceMap = org.jdesktop.application.Application.getInstance(com.tordebex.Main.class).getContext().getResourceMap(EntryProps.class);
        okButton.setText(resourceMap.getString("okBN.text"));
        okButton.setName("okBN");

        // Choosing a radio button runs showCEN or showLOC on the entry already stored by show().
        cenButton.setAction(actionMap.get("showCEN"));
        buttonGroup.add(cenButton);
        // CEN is preselected, so a zip entry opens on its central header unless the user picked
        // LOC earlier.
        cenButton.setSelected(true);
        cenButton.setText(resourceMap.getString("cenBN.text"));
        cenButton.setName("cenBN");

        locButton.setAction(actionMap.get("showLOC"));
        buttonGroup.add(locButton);
        locButton.setText(resourceMap.getString("locBN.text"));
        locButton.setName("locBN");

        splitPane.setDividerLocation(320);
        splitPane.setDividerSize(4);
        splitPane.setOrientation(javax.swing.JSplitPane.VERTICAL_SPLIT);
        splitPane.setName("jSplitPane1");
        detailScroll.setName("jScrollPane2");

        // One model instance lives for the dialog's whole life; the show methods change its mode
        // and data instead of replacing it.
        detailTable.setModel(new EntryTableModel());
        detailTable.setAutoResizeMode(javax.swing.JTable.AUTO_RESIZE_LAST_COLUMN);
        detailTable.setName("detailTAB");
        detailTable.setPreferredSize(new java.awt.Dimension(120, 384));
        detailTable.setRequestFocusEnabled(false);
        detailTable.setRowHeight(22);
        detailTable.setShowHorizontalLines(false);
        detailTable.setShowVerticalLines(false);
        detailTable.setSurrendersFocusOnKeystroke(true);
        detailTable.getTableHeader().setReorderingAllowed(false);
        detailScroll.setViewportView(detailTable);

        splitPane.setTopComponent(detailScroll);

        tabbedPane.setName("jTabbedPane1");
        extraScroll.setName("extraPane");
        extraScroll.setPreferredSize(new java.awt.Dimension(262, 50));
        extraScroll.setVerifyInputWhenFocusTarget(false);

        extraArea.setColumns(20);
        extraArea.setEditable(false);
        extraArea.setRows(5);
        // Starts disabled; the LOC and CEN views enable it only when the header has extra bytes.
        extraArea.setEnabled(false);
        extraArea.setName("extraTA");
        extraScroll.setViewportView(extraArea);

        tabbedPane.addTab(resourceMap.getString("extraTabTitle"), extraScroll);

        commentScroll.setName("commPane");
        commentArea.setColumns(20);
        commentArea.setEditable(false);
        commentArea.setRows(5);
        commentArea.setName("commTA");
        commentScroll.setViewportView(commentArea);

        tabbedPane.addTab(resourceMap.getString("commTabTitle"), commentScroll);

        // In a vertical split the right component is placed at the bottom, under the table.
        splitPane.setRightComponent(tabbedPane);

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                    .addContainerGap()
                    .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(layout.createSequentialGroup()
                            .addComponent(splitPane, GroupLayout.DEFAULT_SIZE, 439, Short.MAX_VALUE)
                            .addContainerGap())
                        .addGroup(layout.createSequentialGroup()
                            .addComponent(locButton, GroupLayout.PREFERRED_SIZE, 83, GroupLayout.PREFERRED_SIZE)
                            .addGap(32, 32, 32)
                            .addComponent(cenButton, GroupLayout.PREFERRED_SIZE, 86, GroupLayout.PREFERRED_SIZE)
                            .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 114, Short.MAX_VALUE)
                            .addComponent(okButton, GroupLayout.PREFERRED_SIZE, 97, GroupLayout.PREFERRED_SIZE)
                            .addGap(39, 39, 39)))));
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                    .addContainerGap()
                    .addComponent(splitPane, GroupLayout.DEFAULT_SIZE, 422, Short.MAX_VALUE)
                    .addGap(10, 10, 10)
                    .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                        .addComponent(okButton)
                        .addComponent(cenButton)
                        .addComponent(locButton))
                    .addContainerGap())
        );

        pack();
    }

    /**
     * Only hides the dialog, which releases the blocked show() call; the dialog stays ready for
     * the next show().
     */
    @Action
    public void OK() {
        setVisible(false);
    }

    @Action
    public void showLOC() {
        // These casts hold only for zip entries, which show() ensures by disabling this button for
        // tar entries.
        ZipArchive zip = (ZipArchive) archive;
        ZipFileEntry zipEntry = (ZipFileEntry) selectedEntry;

        // If the header cannot be read, the stack trace is printed and the table and text areas
        // are emptied.
        EntryTableModel model = (EntryTableModel) detailTable.getModel();
        try {
            byte[] locEntry = zipEntry.readLocalHeader(zip);
            // Updating the model fires row events, so the table repaints with the local header
            // rows.
            model.setBytes(locEntry, LOC_MODE);

            if (ZipFormat.locExtraLength(locEntry) != 0) {
                StringBuilder buf = new StringBuilder();
                Formatter f = new Formatter(buf);
                // The extra block follows the fixed header and the file name, so its offset is the
                // header size plus the name length.
                int exnameLen = ZipFormat.locNameLength(locEntry);
                int extraoffset = ZipFormat.LOCAL_HEADER_SIZE + exnameLen;
                int extralen = ZipFormat.locExtraLength(locEntry);
                appendExtraFields(f, locEntry, extraoffset, extralen);
                extraArea.setEnabled(true);
                extraArea.setText(buf.toString());
                extraArea.setCaretPosition(0);
            } else {
                extraArea.setEnabled(false);
                extraArea.setText("");
            }
            //local header not comment field
            commentArea.setEnabled(false);
            validate();
        } catch (IOException ex) {
            ex.printStackTrace();
            // With data null, getRowCount returns 0 in LOC and CEN mode, so the table shows no
            // rows after the change event.
            model.data = null;
            model.fireTableDataChanged();
            extraArea.setText("");
        }
    }

    @Action
    public void showCEN() {

        // Same flow as showLOC but on the central directory header, which also carries the comment
        // length.
        ZipArchive zip = (ZipArchive) archive;
        ZipFileEntry zipEntry = (ZipFileEntry) selectedEntry;

        EntryTableModel model = (EntryTableModel) detailTable.getModel();
        try {
            byte[] cenEntry = zipEntry.readCentralHeader(zip);
            model.setBytes(cenEntry, CEN_MODE);

            if (ZipFormat.cenExtraLength(cenEntry) != 0) {
                StringBuilder buf = new StringBuilder();
                Formatter f = new Formatter(buf);
                int exnameLen = ZipFormat.cenNameLength(cenEntry);
                // As in the local header, the extra block follows the fixed central header and the
                // name.
                int extraoffset = ZipFormat.CENTRAL_HEADER_SIZE + exnameLen;
                int extralen = ZipFormat.cenExtraLength(cenEntry);
                appendExtraFields(f, cenEntry, extraoffset, extralen);
                extraArea.setEnabled(true);
                extraArea.setText(buf.toString());
                extraArea.setCaretPosition(0);
            } else {
                extraArea.setEnabled(false);
                extraArea.setText("");
            }

            // The comment tab is enabled only when the header declares a comment; its text is
            // cleared in both branches.
            if (ZipFormat.cenCommentLength(cenEntry) != 0) {
                commentArea.setEnabled(true);
                commentArea.setText("");
            } else {
                commentArea.setEnabled(false);
                commentArea.setText("");
            }
            validate();
        } catch (IOException ex) {
            ex.printStackTrace();
            model.data = null;
            model.fireTableDataChanged();
            extraArea.setText("");
        }
    }

    @Action
    public void showTar() {
        // Tar fields come from the entry object, not raw bytes, so only the entry and mode go to
        // the model.
        EntryTableModel model = (EntryTableModel) detailTable.getModel();
        model.setTarEntry(selectedEntry, TAR_MODE);
        extraArea.setEnabled(false);
        extraArea.setText("");
        commentArea.setEnabled(false);
        validate();
    }

    /**
     * Maps a method code to its display name; any code not listed gives "unknow/unsupported".
     */
    static String compressionMethodName(int i) {
        switch (i) {
            case ZipFormat.COMPRESSION_STORED:
                return "Stored";
            case ZipFormat.COMPRESSION_DEFLATED:
                return "Deflated";
            case ZipFormat.COMPRESSION_LZMA:
                return "LZMA";
            case ZipFormat.COMPRESSION_BZIP2:
                return "BZIP2";
            case ZipFormat.COMPRESSION_DEFLATED64:
                return "Deflate64";
            case ZipFormat.COMPRESSION_AES:
                return "WinZIP AES";
            default:
                return "unknow/unsupported";
        }
    }

    /**
     * Value text for one local-header row, indexed as LOC_LABELS; a null header gives an empty
     * string.
     */
    static String describeLocalField(byte[] locEntry, int row) {

        if (locEntry == null) {
            return "";
        }

        switch (row) {
            case 0:
                //Signature
                return String.format("%#010x", ZipFormat.locSignature(locEntry));
            case 1:
                //Version needed to extract
                return String.format("%#x  [%d.%d]", ZipFormat.locVersion(locEntry),
                        ZipFormat.locVersion(locEntry) / 10, ZipFormat.locVersion(locEntry) % 10);
            case 2:
                //Flag
                return String.format("%#x", ZipFormat.locFlag(locEntry));
            case 3:
                //Method
                return String.format("%#02x [%s]", ZipFormat.locMethod(locEntry),
                        compressionMethodName(ZipFormat.locMethod(locEntry)));
            case 4:
                //Last Mod
                return String.format("%#10x  [%tc]", ZipFormat.locTime(locEntry),
                        TimeUtil.dosTimeToMillis(ZipFormat.locTime(locEntry)));
            case 5:
                //CRC
                return String.format("%#010x", ZipFormat.locCrc(locEntry));
            case 6:
                //Compressed Size
                return String.format("%#010x", ZipFormat.locCompressedSize(locEntry));
            case 7:
                //Size
                return String.format("%#010x", ZipFormat.locSize(locEntry));
            case 8:
                //filename Length
                return String.format("%#08x (%d)", ZipFormat.locNameLength(locEntry),
                        ZipFormat.locNameLength(locEntry));
            case 9:
                //filename
                return String.format("%s", new String(locEntry, ZipFormat.LOCAL_HEADER_SIZE, ZipFormat.locNameLength(locEntry)));
            case 10:
                //extra Length
                return String.format("%#08x (%d)", ZipFormat.locExtraLength(locEntry),
                        ZipFormat.locExtraLength(locEntry));
            // Covers row 11, "Extra", whose content is shown in the extra tab instead.
            default:
                //extra
                return "";
        }
    }

    /**
     * Value text for one central-header row, indexed as CEN_LABELS; a null header gives an empty
     * string.
     */
    static String describeCentralField(byte[] cenEntry, int row) {

        if (cenEntry == null) {
            return "";
        }

        switch (row) {
            case 0:
                //Signature
                return String.format("%#010x", ZipFormat.cenSignature(cenEntry));
            case 1:
                //Version  made by
                return String.format("%#x  [%d, %d.%d]", ZipFormat.cenVersionMadeBy(cenEntry),
                        ZipFormat.cenVersionMadeBy(cenEntry) >> 8,
                        (0x00ff & ZipFormat.cenVersionMadeBy(cenEntry)) / 10,
                        (0x00ff & ZipFormat.cenVersionMadeBy(cenEntry)) % 10);

            case 2:
                // version needed to extract
                return String.format("%#x  [%d.%d]",
                        ZipFormat.cenVersionNeeded(cenEntry),
                        ZipFormat.cenVersionNeeded(cenEntry) / 10, ZipFormat.cenVersionNeeded(cenEntry) % 10);
            case 3:
                //Flag
                return String.format("%#x", ZipFormat.cenFlag(cenEntry));
            case 4:
                //Method
                return String.format("%#02x [%s]", ZipFormat.cenMethod(cenEntry),
                        compressionMethodName(ZipFormat.cenMethod(cenEntry)));
            case 5:
                //Last MTime
                return String.format("%#10x  [%tc]", ZipFormat.cenTime(cenEntry),
                        TimeUtil.dosTimeToMillis(ZipFormat.cenTime(cenEntry)));
            case 6:
                //CRC
                return String.format("%#010x", ZipFormat.cenCrc(cenEntry));
            case 7:
                // Compressed Size
                return String.format("%#010x", ZipFormat.cenCompressedSize(cenEntry));
            case 8:
                //Size
                return String.format("%#010x", ZipFormat.cenSize(cenEntry));
            case 9:
                //filename Length
                return String.format("%#x [%d bytes]", ZipFormat.cenNameLength(cenEntry),
                        ZipFormat.cenNameLength(cenEntry));
            case 10:
                //filename
                return String.format("%s", new String(cenEntry, ZipFormat.CENTRAL_HEADER_SIZE, ZipFormat.cenNameLength(cenEntry)));
            case 11:
                //extra Length
                return String.format("%#x [%d bytes]", ZipFormat.cenExtraLength(cenEntry),
                        ZipFormat.cenExtraLength(cenEntry));
            case 12:
                //Comment Length
                return String.format("%#x [%d bytes]", ZipFormat.cenCommentLength(cenEntry),
                        ZipFormat.cenCommentLength(cenEntry));
            case 13:
                //DiskStart
                return String.format("%#x", ZipFormat.cenDiskStart(cenEntry));
            case 14:
                //File-attr
                return String.format("%#x", ZipFormat.cenAttributes(cenEntry));
            case 15:
                //File-attrEx
                return String.format("%#x", ZipFormat.cenExternalAttributes(cenEntry));
            case 16:
                //LocOff
                return String.format("%#x", ZipFormat.cenLocOffset(cenEntry));
            // Rows 17 and 18 ("Extra" and the blank label) land here.
            default:
                //extra
                return "";
        }
    }

    /**
     * Value text for one tar row, indexed as TAR_LABELS; the entry must be a TarEntry or the cast
     * fails.
     */
    static String describeTarField(EntryNode entry, int row) {

        TarEntry tarEntry = (TarEntry) entry;
        switch (row) {
            case 0:
                //name
                return tarEntry.getPath();
            case 1:
                //mode
                return Integer.toOctalString(tarEntry.getMode());
            case 2:
                //uid
                return Integer.toOctalString(tarEntry.getUid());
            case 3:
                //gid
                return Integer.toOctalString(tarEntry.getGid());
            case 4:
                //size
                return String.format("0x%x  [%1$d bytes]", tarEntry.getSize());
            case 5:
                //lastModified
                return String.format("0x%x  [%1$tc]", tarEntry.getModifiedTime());
            case 6:
                //linkflag 
                return Integer.toString(0x00ff & tarEntry.getLinkFlag(), 16);
            case 7:
                //linkname
                return tarEntry.getLinkName();
            case 8:
                //magic
                return tarEntry.getMagic();
            case 9:
                //uname
                return tarEntry.getUserName();
            case 10:
                //gname
                return tarEntry.getGroupName();
            case 11:
                //devmajor
                return Integer.toString(tarEntry.getDevMajor(), 16);
            case 12:
                //devminor
                return Integer.toString(tarEntry.getDevMinor(), 16);
            default:
                return "";
        }
    }

    private javax.swing.JPanel borderPanel;
    private javax.swing.ButtonGroup buttonGroup;
    private javax.swing.JRadioButton cenButton;
    private javax.swing.JTextArea commentArea;
    private javax.swing.JScrollPane commentScroll;
    private javax.swing.JTable detailTable;
    private javax.swing.JScrollPane detailScroll;
    private javax.swing.JTextArea extraArea;
    private javax.swing.JScrollPane extraScroll;
    private javax.swing.JRadioButton locButton;
    private javax.swing.JButton okButton;
    private javax.swing.JSplitPane splitPane;
    private javax.swing.JTabbedPane tabbedPane;

    /**
     * Two-column table model whose rows depend on mode: local or central header bytes in data, or
     * a tar entry in entry.
     */
    class EntryTableModel extends AbstractTableModel {

        /**
         * Raw header bytes for LOC and CEN mode; null means there is nothing to show.
         */
        byte[] data;
        /**
         * Tar entry read in TAR_MODE; it is not cleared when switching to a zip mode.
         */
        EntryNode entry;
        /**
         * Starts at 0, which matches no mode, so the table is empty until a show method sets it.
         */
        int mode;

        /**
         * Announces all thirteen tar rows as inserted; data is left as it was, since getValueAt
         * checks TAR_MODE first.
         */
        void setTarEntry(EntryNode entry, int mode) {
            this.entry = entry;
            this.mode = mode;
            fireTableRowsInserted(0, TAR_LABELS.length - 1);
        }

        /**
         * Removes the rows of the previous header, sized by the old mode, before storing the new
         * bytes, then announces the new rows so the table row count stays in step with
         * getRowCount.
         */
        void setBytes(byte[] data, int mode) {
            if (this.data != null) {
                fireTableRowsDeleted(0, this.mode == LOC_MODE
                        ? LOC_LABELS.length - 1
                        : CEN_LABELS.length - 1);
            }
            this.data = data;
            this.mode = mode;
            fireTableRowsInserted(0, mode == LOC_MODE
                    ? LOC_LABELS.length - 1
                    : CEN_LABELS.length - 1);
        }

        @Override
        public int getRowCount() {
            // Header modes have rows only while data is set; tar mode always has its thirteen
            // rows.
            switch (mode) {
                case LOC_MODE:
                    return data == null ? 0 : LOC_LABELS.length;
                case CEN_MODE:
                    return data == null ? 0 : CEN_LABELS.length;
                case TAR_MODE:
                    return TAR_LABELS.length;
            }
            // Reached for the initial mode 0.
            return 0;
        }

        @Override
        public String getColumnName(int i) {
            // Column 0 holds the labels and column 1 the decoded values.
            return i == 0 ? "Name" : (i == 1 ? "Value" : "");
        }

        public int getColumnCount() {
            return 2;
        }

        @Override
        public Class<?> getColumnClass(int i) {
            return String.class;
        }

        /**
         * Row i selects both the label and the value for the current mode; column j picks between
         * them.
         */
        public Object getValueAt(int i, int j) {
            // Checked before data, because tar rows come from the entry object and data may be
            // null.
            if (mode == TAR_MODE) {
                if (j == 0) {
                    return TAR_LABELS[i];
                } else {
                    return describeTarField(entry, i);
                }
            }

            // Reached after a failed header read, when data is null in a header mode.
            if (data == null) {
                return "";
            }
            if (mode == LOC_MODE) {
                if (j == 0) {
                    return LOC_LABELS[i];
                } else {
                    // locentry
                    return describeLocalField(data, i);
                }
            } else {
                if (j == 0) {
                    return CEN_LABELS[i];
                } else { // column 1
                    return describeCentralField(data, i);
                }

            }

        }
    }
}
