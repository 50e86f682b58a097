package com.tordebex.archive2;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.swing.table.AbstractTableModel;

/**
 * Rows of archive entries for FileTablePanel. A model built on an array lists those entries (File
 * View); a model built on a folder's file list lists only that folder's files (Folder View).
 */
public class EntryTableModel extends AbstractTableModel {
    /**
     * Bit of an archive's getEntryFlags(): its entries have a packed size of their own, so a Packed
     * column is shown. Without it (for example tar, cpio, ar) only the size is shown.
     */
    public static final int FLAG_PACKED_SIZE = 1;

    /**
     * The columns in model order. The last one, the full path, is left out of a nested table.
     */
    final FileTablePanel.ColumnSpec[] columns;

    private List<EntryNode> rows;
    /**
     * The folder's own file list for a Folder View model, else null.
     */
    private final List<EntryNode> folderFiles;
    private final DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * Lists the files of a folder.
     * @param files the folder's file list, which the archive keeps up to date
     * @param flags the archive's getEntryFlags()
     */
    public EntryTableModel(List<EntryNode> files, int flags) {
        folderFiles = files;
        rows = new ArrayList<EntryNode>(files);
        columns = createColumns(flags);
    }

    /**
     * Lists the given entries.
     * @param entries the entries, for example all of an archive's
     * @param flags the archive's getEntryFlags()
     */
    public EntryTableModel(EntryNode[] entries, int flags) {
        folderFiles = null;
        rows = new ArrayList<EntryNode>(Arrays.asList(entries));
        columns = createColumns(flags);
    }

    /**
     * Column types are those of FileTablePanel.FileCellRenderer: 0 name, 2 size, 3 packed size,
     * 7 a centred string (the modification time), 1 a left-aligned string (the path).
     */
    private static FileTablePanel.ColumnSpec[] createColumns(int flags) {
        List<FileTablePanel.ColumnSpec> list = new ArrayList<FileTablePanel.ColumnSpec>();
        list.add(new FileTablePanel.ColumnSpec(0, "name", 200));
        list.add(new FileTablePanel.ColumnSpec(2, "size", 90));
        if ((flags & FLAG_PACKED_SIZE) != 0) {
            list.add(new FileTablePanel.ColumnSpec(3, "packed", 90));
        }
        list.add(new FileTablePanel.ColumnSpec(7, "modified", 140));
        list.add(new FileTablePanel.ColumnSpec(1, "path", 300));
        return list.toArray(new FileTablePanel.ColumnSpec[0]);
    }

    public int getRowCount() {
        return rows.size();
    }

    public int getColumnCount() {
        return columns.length;
    }

    /**
     * Sizes sort as numbers, everything else as text.
     */
    @Override
    public Class<?> getColumnClass(int column) {
        int type = columns[column].type;
        return (type == 2 || type == 3) ? Long.class : String.class;
    }

    /**
     * A folder's name keeps its trailing '/', which FileType.lookup reads. An unknown time is an
     * empty string.
     */
    public Object getValueAt(int row, int column) {
        EntryNode e = rows.get(row);
        switch (columns[column].type) {
            case 0:
                return e.isDirectory() ? e.getDisplayName() + "/" : e.getDisplayName();
            case 2:
                return e.getSize();
            case 3:
                return e.getCompressedSize();
            case 7:
                long time = e.getModifiedTime();
                return time == -1 ? "" : dateFormat.format(new Date(time));
            default:
                return e.getPath();
        }
    }

    public EntryNode getEntry(int row) {
        return rows.get(row);
    }

    /**
     * Drops the entry's row, if it has one.
     */
    public void removeEntry(EntryNode e) {
        int row = rows.indexOf(e);
        if (row != -1) {
            rows.remove(row);
            fireTableRowsDeleted(row, row);
        }
    }

    /**
     * Puts newEntry in the row of replaced, or in a new last row when replaced is null or has no
     * row. A Folder View model takes newEntry only when it is one of the folder's files.
     */
    public void replaceEntry(EntryNode newEntry, EntryNode replaced) {
        if (folderFiles != null && !folderFiles.contains(newEntry)) return;
        int row = replaced == null ? -1 : rows.indexOf(replaced);
        if (row == -1) {
            rows.add(newEntry);
            row = rows.size() - 1;
            fireTableRowsInserted(row, row);
        }
        else {
            rows.set(row, newEntry);
            fireTableRowsUpdated(row, row);
        }
    }

    /**
     * Lists the given entries. A Folder View model lists its folder's files again instead, so it
     * keeps to that folder.
     */
    public void setEntries(EntryNode[] entries) {
        if (folderFiles != null) {
            rows = new ArrayList<EntryNode>(folderFiles);
        }
        else {
            rows = new ArrayList<EntryNode>(Arrays.asList(entries));
        }
        fireTableDataChanged();
    }
}
