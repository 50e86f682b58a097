/*
 * Holds a table view and a browser view of one archive in the center of a BorderLayout, creating
 * each view lazily the first time it is shown and hiding the other. Entry changes, refreshes, font
 * changes, selection queries and viewer requests are forwarded to whichever of the two views
 * exist, picked by a side argument where one is given. The constructor registers the panel as the
 * archive's progress listener, so archive progress reaches the window through progress.
 */
package com.tordebex.archive2;

import com.tordebex.ProgressListener;
import com.tordebex.ZipWindow;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.io.IOException;

import javax.swing.JPanel;

public class ContentPanel extends JPanel implements ProgressListener {
    FileTablePanel tablePanel;
    private EntryBrowserPanel secondaryPanel;
    private volatile AbstractArchive archive;
    ZipWindow window;
    /**
     * View and side codes share the values 1 and 2, but showView takes the VIEW codes while the
     * selection and viewer methods take the SIDE codes.
     */
    public static final int VIEW_TABLE = 1;
    public static final int VIEW_SECONDARY = 2;

    /** table side */
    public static final int SIDE_FIRST = 1;
    /** panel side */
    public static final int SIDE_SECOND = 2;

    public ContentPanel(AbstractArchive a, ZipWindow w){
        super();
        this.window = w;
        archive = a;
        setDoubleBuffered(false);

        setMinimumSize(new Dimension(600, 400));
        setPreferredSize(new Dimension(800, 600));

        setLayout( new BorderLayout() );
        // From here on the archive reports progress to this panel.
        a.setListener(this);
    }

    public AbstractArchive getArchive() {
        return archive;
    }

    public ZipWindow getWindow() {
        return window;
    }

    public String toString() {
        return archive.toString();
    }

    /**
     * Both views may stay children of the panel; BorderLayout lays out only the last component
     * added to CENTER, so the other view is also hidden to keep it from painting. Unknown codes do
     * nothing.
     */
    public void showView(int viewType) {
        if( VIEW_TABLE==viewType ) {
            if( secondaryPanel!=null ) secondaryPanel.setVisible(false);

            if( tablePanel==null ) tablePanel = new FileTablePanel(this, archive);
            add( tablePanel, BorderLayout.CENTER);
            tablePanel.setVisible(true);
            validate();
        }
        else if( VIEW_SECONDARY==viewType ) {
            if( tablePanel!=null ) tablePanel.setVisible(false);

            if( secondaryPanel==null ) secondaryPanel = new EntryBrowserPanel(this, archive);
            add( secondaryPanel, BorderLayout.CENTER);
            secondaryPanel.setVisible(true);
            validate();
        }
    }

    public void refresh() {
        if( secondaryPanel!=null ) secondaryPanel.reloadTree();
        if( tablePanel!=null ) tablePanel.refreshEntries();
    }

    public void resetSecondary() {
        if( secondaryPanel!=null ) secondaryPanel.revalidateLayout();
    }

    public EntryNode getSecondaryEntry() {
        if( secondaryPanel==null ) return null;
        return secondaryPanel.getSelectedNode();
    }

    public void applyFontSize(int delta) {
        if( secondaryPanel!=null ) secondaryPanel.adjustFontSize(delta);
        if( tablePanel!=null ) tablePanel.applyFontSize(delta);
    }

    public void saveArchive() throws IOException {
        archive.save();
    }

    /**
     * An IOException from archive.close is held until both views are torn down and then rethrown,
     * so a failed close still clears the panel.
     */
    public void closeArchive() throws IOException {
        IOException ioex = null;
        try {
            archive.close();
        } catch( IOException ex ){
            ioex = ex;
        }
        try {
            if (tablePanel != null) {
                tablePanel.closeView();
                tablePanel.setVisible(false);
                tablePanel = null;
            }
            if (secondaryPanel != null) {
                secondaryPanel.closeView();
                secondaryPanel.setVisible(false);
                secondaryPanel = null;
            }
            setVisible(false);
            validate();
        } finally {
            if(ioex!=null)
                throw ioex;
        }
    }

    /**
     * Returns 0 when the view for that side was never created.
     */
    public int getViewMode(boolean firstSide) {
        if(firstSide) {
            if( tablePanel!=null ) return tablePanel.getViewMode();
        } else {
            if( secondaryPanel==null ) return 0;
            return secondaryPanel.getViewMode();
        }
        return 0;
    }

    public void resetView(boolean firstSide) {
        if(firstSide) {
            if( tablePanel!=null ) tablePanel.closeView();
        } else {
            if( secondaryPanel!=null ) secondaryPanel.closeView();
        }
    }

    /**
     * Requires the view for side to have been shown already; any other side value does nothing.
     */
    public void showEntry(int side, EntryNode entry, int viewMode){
        if( side==SIDE_FIRST ) {
            tablePanel.openView(entry, viewMode);
        }
        else if( side==SIDE_SECOND ){
            secondaryPanel.openView(entry, viewMode);
        }
    }

    /**
     * Removals and replacements go to every view that exists so both stay consistent.
     */
    public void removeEntry(EntryNode e) {
        if( tablePanel!=null ) tablePanel.removeRow(e);
        if( secondaryPanel!=null ) secondaryPanel.removeEntry(e);
    }

    public void replaceEntry(EntryNode newEntry, EntryNode replaced){
        if (tablePanel != null) tablePanel.replaceRow(newEntry, replaced);
        if( secondaryPanel!=null ) secondaryPanel.replaceEntry(newEntry, replaced);
    }

    public boolean hasChanges() {
        return archive.isModified();
    }

    /**
     * Any side other than SIDE_FIRST means the browser view; null comes back when that view does
     * not exist.
     */
    public EntryNode[] getSelectedEntries(int side) {
        if( SIDE_FIRST == side ) {
            if( tablePanel==null ) return null;
            return tablePanel.getSelectedEntries();
        }
        else {
            if( secondaryPanel==null ) return null;
            return secondaryPanel.getSelectedEntries();
        }
    }

    /**
     * On either side, offset counts from the current selection, not an absolute row. The
     * selection moves there.
     */
    public EntryNode moveSelection(int side, int offset) {
        // Returns null when the view for side was never created.
        if( SIDE_FIRST == side ) {
            if( tablePanel==null ) return null;
            return tablePanel.moveSelection(offset);
        }
        else {
            if( secondaryPanel==null ) return null;
            return secondaryPanel.moveSelection(offset);
        }
    }

    /**
     * Like selectRows, requires the view for that side to exist; any side other than SIDE_FIRST
     * means the browser view.
     */
    public boolean hasSelection(int side) {
        if( SIDE_FIRST == side ) return tablePanel.hasSelection();
        else return secondaryPanel.hasSelection();
    }

    public void selectRows(int side, int mode){
        if( SIDE_FIRST == side ) tablePanel.selectRows(mode);
        else secondaryPanel.selectRows(mode);
    }

    //--------------------------------------------------------------------------------

    public void progress(int percent, String message) {
        window.progress( percent, message);
    }
}
