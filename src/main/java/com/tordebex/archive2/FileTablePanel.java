/*
 * Shows an archive's entries in a sortable JTable, either the root view or an entry's children,
 * and can split the panel to show the selected entry in a text or image viewer beside the table.
 * The table model comes from the archive; clicks, selections and popups map view rows through the
 * sorter to model rows and hand the entries to the owning window. openView and closeView move the
 * scroll pane between the panel and a split pane, and viewMode records the open viewer so a
 * selection change can reopen it on the new entry. Headers, widths and cell formats come from the
 * model's column specs.
 */
package com.tordebex.archive2;

import com.tordebex.FileType;
import com.tordebex.ImageViewer;
import com.tordebex.TextViewer;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JViewport;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.RowFilter;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableRowSorter;

public class FileTablePanel extends JPanel{
    private ContentPanel contentPanel;
    private AbstractArchive archive;
    private JTable table;
    private EntryTableModel tableModel;
    private Color[] rowColors;
    private TableRowSorter sorter;
    private RowFilter<EntryTableModel, Integer> rowFilter;

    private ResourceBundle bundle = null;

    JScrollPane scrollPane;
    /**
     * VIEW_NONE means no split pane is showing; openView and closeView keep viewMode in step with
     * that.
     */
    public static final int VIEW_NONE=0, VIEW_TEXT=1, VIEW_IMAGE=2;
    JSplitPane splitPane;
    TextViewer textViewer;
    ImageViewer imageViewer;
    int viewMode = VIEW_NONE;

    /**
     * Font size before any adjustment; applyFontSize adds its delta to this each time, so deltas
     * are absolute, not cumulative.
     */
    private float baseFontSize;
    /**
     * Default row height plus 8 pixels, the base that applyFontSize grows by two pixels per font
     * step.
     */
    private int rowHeight;
    float scale;
    int state;
    int fontDelta;

    /** Creates the panel for the archive's root view.
     * @param cp the owning content panel
     * @param archive the archive to show
     */
    public FileTablePanel(ContentPanel cp, AbstractArchive archive){
        super();
        this.contentPanel = cp;
        this.archive = archive;
        setLayout( new BorderLayout() );
        setBackground( UIManager.getColor("Table.background") );
        tableModel = archive.getRootView();
        buildTable(false);
        initSorter();
    }

    /** Creates the panel for the children of an entry.
     * @param contentPanel the owning content panel
     * @param archive the archive to show
     * @param selectedEntry the entry whose children are shown
     */
    public FileTablePanel(ContentPanel contentPanel, AbstractArchive archive, EntryNode selectedEntry){
        this.contentPanel = contentPanel;
        this.archive = archive;
        setLayout( new BorderLayout() );
        tableModel = archive.getChildView(selectedEntry);
        buildTable(true);
        initSorter();

    }

    /**
     * nestedMode drops the model's last column. With AUTO_RESIZE_OFF a JTable keeps its preferred
     * width; the override lets it stretch to fill a wider viewport while still scrolling
     * horizontally when the columns are wider.
     */
    private void buildTable(boolean nestedMode){
        table = new JTable(tableModel) {
            public boolean getScrollableTracksViewportWidth() {
                if (getParent() instanceof JViewport) {
                    // check if column total width is less the viewport width (in this case return 'true'), otherwise return 'false'
                    return (((JViewport)getParent()).getWidth() > getPreferredSize().width);
                } else {
                    return false;
                }
            }

        };
        table.setColumnModel(createColumnModel(nestedMode));

        // This auto-created sorter is replaced in initSorter, which runs after this method.
        table.setAutoCreateRowSorter(true);
        table.setAutoResizeMode( JTable.AUTO_RESIZE_OFF );
        table.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        table.setIntercellSpacing(new Dimension(0,0) );
        baseFontSize = table.getFont().getSize();

        rowHeight = table.getRowHeight();
        rowHeight = table.getRowHeight() + 8;
        table.setRowHeight(rowHeight);
        // A panel created after the user changed the font size starts at the window's current
        // delta.
        fontDelta = contentPanel.getWindow().fontSizeDiff();
        if(fontDelta!=0) applyFontSize(fontDelta);

        Dimension dim = new Dimension();
        dim.width = table.getColumnModel().getTotalColumnWidth();
        // Preferred viewport: all columns wide and ten rows high.
        dim.height = 10*table.getRowHeight();
        table.setPreferredScrollableViewportSize( dim );

        JTableHeader header = table.getTableHeader();
        // Columns cannot be dragged, so a view column index always equals its model index;
        // FileCellRenderer relies on this when it reads tableModel.columns[column].
        header.setReorderingAllowed(false);
        TableCellRenderer tcr = header.getDefaultRenderer();
        if( tcr instanceof JLabel )
            ((JLabel)tcr).setHorizontalAlignment( JLabel.CENTER );

        scrollPane = new JScrollPane(table);
        scrollPane.setBackground( UIManager.getColor("Table.background") );
        // Once JScrollPane wraps the table its parent is the viewport; giving it the table
        // background keeps the area below the last row the same color.
        table.getParent().setBackground(table.getBackground());
        add(scrollPane, BorderLayout.CENTER);

        // attach mouse listener
        table.addMouseListener( new MouseAdapter(){
            // Popup handling runs on both press and release because platforms differ in which of
            // the two reports isPopupTrigger.
            public void mousePressed(MouseEvent e) {
                showPopup(e);
            }
            public void mouseReleased(MouseEvent e) {
                showPopup(e);
            }

            @Override
            public void mouseClicked(MouseEvent e) {
                if (e.getClickCount() == 2) {
                    Point p = e.getPoint();
                    // rowAtPoint gives a view row; it is converted to a model index because
                    // sorting reorders rows.
                    int row = table.rowAtPoint(p);
                    if (row != -1) {
                        EntryNode row_entry = tableModel.getEntry(table.convertRowIndexToModel(row));
                        if (contentPanel != null && contentPanel.getWindow() != null) {
                            contentPanel.getWindow().viewFile(row_entry);
                        }
                    }
                }
            }
        });

        // Collects the entries of all selected rows in display order, passes them to the window's
        // info display and, if a viewer is open, shows the first. A selection that becomes empty
        // sends nothing.
        table.getSelectionModel().addListSelectionListener( new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                if( !e.getValueIsAdjusting() ) { // Only do it once
                    EntryNode node = null;
                    int[] selected_rows = table.getSelectedRows();
                    ArrayList<EntryNode> selected_entries = new ArrayList<EntryNode>();
                    for (int i = 0; i < selected_rows.length; i++) {
                        int row = selected_rows[i];
                        node = tableModel.getEntry(table.convertRowIndexToModel(row));
                        selected_entries.add(node);
                    }
                    if (!selected_entries.isEmpty()) {
                        contentPanel.getWindow().showSelectedInfo(selected_entries);
                        reopenViewFor(selected_entries);
                    }
                }
            }
        });

        // disable copy-paste actions
        InputMap inputMap = table.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_C, InputEvent.CTRL_MASK), "none");
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_V, InputEvent.CTRL_MASK), "none");
    }

    /**
     * Does nothing when no viewer is open; otherwise the open viewer switches to the first entry
     * of the list.
     */
    public void reopenViewFor(ArrayList<EntryNode> selectedEntries) {
        if (viewMode != VIEW_NONE && !selectedEntries.isEmpty())
            openView(selectedEntries.get(0), viewMode);
    }

    public int getViewMode() {
        return viewMode;
    }

    /**
     * removeAll also takes the scroll pane out of the split pane, so it is added back to the panel
     * directly. The viewers are cleared but kept for reuse; viewMode resets even when no split
     * pane was showing.
     */
    public void closeView() {
        if(splitPane!=null) {
            splitPane.removeAll();
            if( textViewer!=null ) textViewer.clear();
            if( imageViewer!=null ) imageViewer.clear();
            remove(splitPane);
            splitPane = null;
            add(scrollPane, BorderLayout.CENTER);
            validate();
        }
        viewMode = VIEW_NONE;
    }

    /**
     * viewMode must be VIEW_TEXT or VIEW_IMAGE. On the first open the scroll pane enters the split
     * pane before any viewer, so it takes the left side and the viewer the right, with the divider
     * at 380 pixels. A viewer is added only when the mode changes, and the text viewer is editable
     * unless the archive is read-only.
     */
    public void openView(EntryNode entry, int viewMode) {
        if( splitPane==null ) splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
        if( this.viewMode==VIEW_NONE ) {
            remove( scrollPane );
            splitPane.add(scrollPane, 0);
            splitPane.setContinuousLayout(true);
            splitPane.setOneTouchExpandable(true);
            splitPane.setDividerLocation(380);
            add( splitPane, BorderLayout.CENTER );
        }
        if( this.viewMode!=viewMode ) {
            if( viewMode==VIEW_TEXT ) {
                if (textViewer == null) textViewer = new TextViewer(contentPanel.getWindow());
                splitPane.add(textViewer, 1);
            }
            else if( viewMode==VIEW_IMAGE ) {
                if( imageViewer==null ) imageViewer = new ImageViewer(contentPanel.getWindow());
                splitPane.add(imageViewer, 1);
            }
            validate();
        }
        this.viewMode = viewMode;
        if( viewMode==VIEW_TEXT )
            textViewer.view(entry, !contentPanel.getArchive().isReadOnly());
        else {
            imageViewer.view(entry);
        }
    }

    private void showPopup(MouseEvent e) {
        // The action popup appears only when at least one row is selected and the panel has a
        // window.
        if( hasSelection() && e.isPopupTrigger() && contentPanel!=null && contentPanel.getWindow()!=null ) contentPanel.getWindow().getActionPopupMenu().show(e.getComponent(),
                e.getX(), e.getY());
    }

    //-------------------------------------------------------
    public void removeRow(EntryNode e) {
        tableModel.removeEntry(e);
    }

    public void replaceRow(EntryNode newEntry, EntryNode replaced){
        tableModel.replaceEntry(newEntry, replaced);
    }

    //-------------------------------------------------
    public boolean hasSelection() {
        return table.getSelectedRowCount()!=0;
    }

    /**
     * Action 1 selects every row; action 2 inverts the selection by selecting all and deselecting
     * the old rows, e.g. rows {1,3} of five become {0,2,4}. Other values do nothing.
     */
    public void selectRows(int action){
        if(action==1) {
            table.selectAll();
        }
        if(action==2) {
            // invert selection
            int[] indices = table.getSelectedRows();
            table.selectAll();
            for (int i : indices)
                table.removeRowSelectionInterval(i, i);
        }
    }

    /**
     * Returns null rather than an empty array when nothing is selected; entries follow the
     * displayed, sorted order.
     */
    EntryNode[] getSelectedEntries() {
        int[] indices = table.getSelectedRows();
        ArrayList<EntryNode> selectedEntries = new ArrayList<EntryNode>();
        for (int i : indices)
            selectedEntries.add(tableModel.getEntry(table.convertRowIndexToModel(i)));
        if( selectedEntries.isEmpty() ) return null;
        return selectedEntries.toArray(new EntryNode[0]);
    }

    /**
     * Steps by offs from the first selected row in display order and makes that the only selected
     * row. Returns null with the selection unchanged when nothing is selected or the target falls
     * outside the table, e.g. row 0 with offs -1.
     */
    EntryNode moveSelection(int offs) {
        int sel = table.getSelectedRow();
        if( sel==-1 ) return null;
        sel += offs;
        if( sel<0 || sel>=table.getRowCount() ) return null;
        table.setRowSelectionInterval(sel, sel);
        return tableModel.getEntry(table.convertRowIndexToModel(sel));
    }

    //-------------------------------------------------
    void applyFontSize(int delta){
        // Decreases are refused once the base font is under 8 points. Base 12 and row 24 with
        // delta 2 give a 14-point font and 28-pixel rows.
        if( delta<0 && baseFontSize<8 ) return;
        float fontSize = baseFontSize + delta;
        int rowSize = rowHeight + 2*delta;
        table.setFont(table.getFont().deriveFont( fontSize));
        table.setRowHeight( rowSize );

        validate();

    }

    /**
     * Built once and shared: the second color is 93% of each channel of the table background, e.g.
     * 255 becomes 237, giving alternate row shading.
     */
    private Color[] buildRowColors() {
        if (rowColors==null) {
            rowColors = new Color[2];
            rowColors[0] = UIManager.getColor("Table.background");
            rowColors[1] = new Color((int)(0.93*rowColors[0].getRed()), (int)(0.93*rowColors[0].getGreen()), (int)(0.93*rowColors[0].getBlue()));
        }
        return rowColors;
    }

    //-----------------------------------------------
    // get localized resource string
    protected String localize(String key){
        String s = null;
        if (bundle == null)
            bundle = ResourceBundle.getBundle(getClass().getPackage().getName()+".resources.ATable");
        try {
            s = (bundle != null) ? bundle.getString(key) : key;
        } catch(MissingResourceException ex){
            ex.printStackTrace();
        }
        return s;
    }

    public void relayout() {
        validate();
    }

    /**
     * Reloads the rows from the archive's getAllEntries(), in nested panels too.
     */
    public void refreshEntries() {
        tableModel.setEntries(archive.getAllEntries());
    }

    /**
     * One table column: type picks the formatting case in FileCellRenderer, name is the resource
     * key for the header, and width the preferred width in pixels.
     */
    static class ColumnSpec {
        int width;
        String name;
        int type;

        ColumnSpec(int type, String name, int width) {
            this.type = type; this.name = name; this.width = width;
        }
    }


    //-----------------------------------------------
    // create the table column model; a nested table omits the last column
    protected TableColumnModel createColumnModel(boolean nestedTable){
        ColumnSpec[] col_model = tableModel.columns;
        DefaultTableColumnModel columnModel  = new DefaultTableColumnModel();
        int i = 0;
        // create columns for the model
        FileCellRenderer cellRenderer = new FileCellRenderer(buildRowColors());
        for(ColumnSpec col : col_model ) {
            // All columns share one renderer. The break comes before i advances, so model indexes
            // stay in order and only the last spec is dropped.
            if (nestedTable && i == col_model.length - 1) break;
            TableColumn tc = new TableColumn();
            tc.setModelIndex( i );
            tc.setHeaderValue( localize(col.name) );
            tc.setPreferredWidth( col.width );
            tc.setCellRenderer( cellRenderer );
            columnModel.addColumn( tc );
            i++;
        }
        return columnModel;
    }

    /**
     * Replaces the sorter JTable created automatically with one typed to the entry model, which
     * all view-to-model row conversions go through.
     */
    private void initSorter(){
        sorter = new TableRowSorter<EntryTableModel>(tableModel);
        table.setRowSorter(sorter);

        // filter that passes only non-directory entries
        rowFilter = new RowFilter<EntryTableModel, Integer>() {
            public boolean include(Entry<? extends EntryTableModel, ? extends Integer> entry) {
                EntryNode e = entry.getModel().getEntry(entry.getIdentifier());
                if( !e.isDirectory() )
                    return true;
                return false;
            }
        };
    }


    /**
     * Cell renderer.
     */
    public class FileCellRenderer extends DefaultTableCellRenderer {
        NumberFormat numberFormat = NumberFormat.getInstance();
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        private Color[] colors;

        /**
         * With a single color every unselected row gets the table background.
         */
        public FileCellRenderer(){
            this.colors = new Color[1];
            colors[0] = UIManager.getColor("Table.background");
        }

        public FileCellRenderer(Color[] colors){
            setColors(colors);
        }

        public void setColors( Color[] colors) {
            this.colors = colors;
        }

        /**
         * Forces the background to paint so the row shading shows.
         */
        public boolean isOpaque(){ return true; }

        /**
         * The renderer instance is shared by every cell, so the icon is cleared each call; the
         * column's type decides text and alignment, and unselected rows take colors in turn by row
         * index.
         */
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column );
            int type = tableModel.columns[column].type;

            setIcon(null);
            switch(type){
                case 0:
                    String text = (String) value;
                    // The icon is looked up from the name text; the two leading spaces separate
                    // text from icon.
                    FileType fileType = FileType.lookup(text);
                    if( fileType!=null ) setIcon( fileType.icon );
                    setText( "  "+text );
                    setHorizontalAlignment(SwingConstants.LEFT);
                    break;
                case 1:
                    setText((String) value);
                    setHorizontalAlignment(SwingConstants.LEFT);
                    break;
                case 2:
                case 3:
                    // Size -1 shows as ?, sizes under 1048576 show in bytes with locale grouping,
                    // larger ones in whole units of 1024, e.g. 5,000,000 becomes 4,882K. Trailing
                    // spaces keep right-aligned text off the cell edge.
                    long size = (Long)value;
                    if (size == -1)
                        setText(" ? ");
                    else if (size < 1048576L)
                        setText(numberFormat.format(size) + "  ");
                    else
                        setText(numberFormat.format(size / 1024L) + "K  ");
                    setHorizontalAlignment(SwingConstants.RIGHT);
                    break;
                case 4:
                    setText(value.toString() + "  ");
                    setHorizontalAlignment(SwingConstants.RIGHT);
                    break;
                case 5:
                    setText(dateFormat.format((Date) value));
                    setHorizontalAlignment(SwingConstants.CENTER);
                    break;
                case 6:
                    setText((String) value);
                    setHorizontalAlignment(SwingConstants.LEFT);
                    break;
                case 7:
                case 8:
                    setText((String) value);
                    setHorizontalAlignment(SwingConstants.CENTER);
                    break;
                case 9:
                case 10:
                    Integer volumeNum = (Integer) value;
                    setText(String.valueOf(volumeNum));
                    setHorizontalAlignment(SwingConstants.CENTER);
                    break;
                case 11:
                    setText((String) value);
                    break;
            }

            // Selected rows keep the selection background set by the superclass call.
            if (!isSelected)
                setBackground(colors[row % colors.length]);
            return this;
        }
    }

    //-----------------------------------------------------------------

    public void showError(String title, String errText) {
        JOptionPane.showMessageDialog(this, errText, title, JOptionPane.ERROR_MESSAGE);
    }
}
