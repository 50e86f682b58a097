package com.tordebex.archive2;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTree;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * Folder View: a tree of the archive's folders beside a table of the selected folder's files.
 * Each tree node holds its folder's EntryNode; the root node holds the archive's root.
 */
public class EntryBrowserPanel extends JPanel {
    private ContentPanel contentPanel;
    private AbstractArchive archive;
    private JTree tree;
    private DefaultTreeModel treeModel;
    /**
     * Tree nodes keyed by folder path; the root's key is "".
     */
    private HashMap<String, DefaultMutableTreeNode> nodes = new HashMap<String, DefaultMutableTreeNode>();
    private JSplitPane splitPane;
    /**
     * The nested table of shownFolder's files.
     */
    private FileTablePanel folderPanel;
    private EntryNode shownFolder;
    private float baseTreeFontSize;
    private int baseTreeRowHeight;

    public EntryBrowserPanel(ContentPanel contentPanel, AbstractArchive archive) {
        super();
        this.contentPanel = contentPanel;
        this.archive = archive;
        setLayout(new BorderLayout());

        treeModel = new DefaultTreeModel(null);
        tree = new JTree(treeModel);
        tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
        tree.setCellRenderer(new FolderRenderer());
        tree.addTreeSelectionListener(new TreeSelectionListener() {
            public void valueChanged(TreeSelectionEvent e) {
                // A cleared selection (while the tree is rebuilt) keeps the folder shown.
                TreePath path = e.getNewLeadSelectionPath();
                if (path != null) showFolder(folderAt(path));
            }
        });
        tree.addMouseListener(new MouseAdapter() {
            // Popup checks run on both press and release, as in FileTablePanel.
            public void mousePressed(MouseEvent e) {
                showPopup(e);
            }
            public void mouseReleased(MouseEvent e) {
                showPopup(e);
            }
        });
        baseTreeFontSize = tree.getFont().getSize2D();
        baseTreeRowHeight = tree.getRowHeight();

        splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
        splitPane.setContinuousLayout(true);
        splitPane.setLeftComponent(new JScrollPane(tree));
        splitPane.setDividerLocation(200);
        add(splitPane, BorderLayout.CENTER);

        int fontDelta = contentPanel.getWindow().fontSizeDiff();
        if (fontDelta != 0) applyTreeFontSize(fontDelta);
        reloadTree();
    }

    /**
     * Shows the archive's name for the root, and a folder icon for folders without subfolders.
     */
    private class FolderRenderer extends DefaultTreeCellRenderer {
        @Override
        public Icon getLeafIcon() {
            return getClosedIcon();
        }

        @Override
        public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel,
                boolean expanded, boolean leaf, int row, boolean hasFocus) {
            super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
            DefaultMutableTreeNode node = (DefaultMutableTreeNode) value;
            setText(node.isRoot() ? archive.getDisplayName() : ((EntryNode) node.getUserObject()).getDisplayName());
            return this;
        }
    }

    private static EntryNode folderAt(TreePath path) {
        return (EntryNode) ((DefaultMutableTreeNode) path.getLastPathComponent()).getUserObject();
    }

    /**
     * The root's path is the archive's own path, which changes with Save As, so its key is "".
     */
    private String keyOf(EntryNode folder) {
        return folder == archive.getRoot() ? "" : folder.getPath();
    }

    private static String keyOf(DefaultMutableTreeNode node) {
        return node.isRoot() ? "" : ((EntryNode) node.getUserObject()).getPath();
    }

    private DefaultMutableTreeNode buildNode(EntryNode folder) {
        DefaultMutableTreeNode node = new DefaultMutableTreeNode(folder);
        for (EntryNode sub : folder.getSubdirs()) {
            node.add(buildNode(sub));
        }
        return node;
    }

    /**
     * Returns the folder's node, first adding it and any missing parent nodes. A node whose folder
     * entry was replaced (a real entry for a placeholder) takes the new entry.
     */
    private DefaultMutableTreeNode ensureNode(EntryNode folder) {
        String key = keyOf(folder);
        DefaultMutableTreeNode node = nodes.get(key);
        if (node == null) {
            DefaultMutableTreeNode parent = ensureNode(folder.getParent());
            node = new DefaultMutableTreeNode(folder);
            nodes.put(key, node);
            treeModel.insertNodeInto(node, parent, parent.getChildCount());
        }
        else if (node.getUserObject() != folder) {
            node.setUserObject(folder);
            treeModel.nodeChanged(node);
            if (node == tree.getLastSelectedPathComponent()) showFolder(folder);
        }
        return node;
    }

    /**
     * Puts a nested table of the folder's files on the right, unless that folder is already shown.
     * An open viewer closes with the old table, so the window's view button is released.
     */
    private void showFolder(EntryNode folder) {
        if (folder != shownFolder) {
            if (folderPanel != null) {
                if (folderPanel.getViewMode() != FileTablePanel.VIEW_NONE) {
                    contentPanel.getWindow().unselectViewTBtn();
                }
                folderPanel.closeView();
            }
            shownFolder = folder;
            folderPanel = new FileTablePanel(contentPanel, archive, folder);
            int dividerLocation = splitPane.getDividerLocation();
            splitPane.setRightComponent(folderPanel);
            splitPane.setDividerLocation(dividerLocation);
        }
        contentPanel.getWindow().showFolderInfo(folder);
    }

    /**
     * Selects the clicked folder, so the menu's actions apply to it.
     */
    private void showPopup(MouseEvent e) {
        if (!e.isPopupTrigger()) return;
        TreePath path = tree.getPathForLocation(e.getX(), e.getY());
        if (path == null) return;
        tree.setSelectionPath(path);
        contentPanel.getWindow().getActionDirPopupMenu().show(e.getComponent(), e.getX(), e.getY());
    }

    private void selectNode(DefaultMutableTreeNode node) {
        TreePath path = new TreePath(node.getPath());
        tree.setSelectionPath(path);
        tree.scrollPathToVisible(path);
    }

    //-------------------------------------------------------

    /**
     * Rebuilds the tree from the archive's root, which is a new object after a save. Expanded
     * folders stay expanded, and the selected folder stays selected, or else its nearest parent
     * that still exists.
     */
    public void reloadTree() {
        List<String> expanded = new ArrayList<String>();
        String selected = null;
        if (treeModel.getRoot() != null) {
            Enumeration<TreePath> paths = tree.getExpandedDescendants(new TreePath(treeModel.getRoot()));
            while (paths != null && paths.hasMoreElements()) {
                expanded.add(keyOf((DefaultMutableTreeNode) paths.nextElement().getLastPathComponent()));
            }
            DefaultMutableTreeNode selectedNode = (DefaultMutableTreeNode) tree.getLastSelectedPathComponent();
            if (selectedNode != null) selected = keyOf(selectedNode);
        }

        tree.clearSelection();
        DefaultMutableTreeNode root = buildNode(archive.getRoot());
        nodes = new HashMap<String, DefaultMutableTreeNode>();
        Enumeration<?> all = root.breadthFirstEnumeration();
        while (all.hasMoreElements()) {
            DefaultMutableTreeNode node = (DefaultMutableTreeNode) all.nextElement();
            nodes.put(keyOf(node), node);
        }
        treeModel.setRoot(root);
        for (String key : expanded) {
            DefaultMutableTreeNode node = nodes.get(key);
            if (node != null) tree.expandPath(new TreePath(node.getPath()));
        }

        DefaultMutableTreeNode node = null;
        for (String key = selected; key != null && node == null; key = AbstractArchive.parentPath(key)) {
            node = nodes.get(key);
        }
        selectNode(node != null ? node : root);
    }

    /**
     * Rebuilds the tree after folders were added or deleted, and lays the panel out again.
     */
    public void revalidateLayout() {
        reloadTree();
        validate();
    }

    /**
     * The selected folder; the archive's root when none is selected.
     */
    public EntryNode getSelectedNode() {
        TreePath path = tree.getSelectionPath();
        if (path == null) return archive.getRoot();
        return folderAt(path);
    }

    /**
     * The files selected in the nested table, or null when none is.
     */
    public EntryNode[] getSelectedEntries() {
        return folderPanel.getSelectedEntries();
    }

    public boolean hasSelection() {
        return folderPanel.hasSelection();
    }

    /**
     * Moves the nested table's selection by offset rows, as FileTablePanel.moveSelection.
     */
    public EntryNode moveSelection(int offset) {
        return folderPanel.moveSelection(offset);
    }

    /**
     * mode 1 selects all files of the nested table, mode 2 inverts its selection.
     */
    public void selectRows(int mode) {
        folderPanel.selectRows(mode);
    }

    /**
     * Opens the text (FileTablePanel.VIEW_TEXT) or image viewer on the entry beside the nested
     * table.
     */
    public void openView(EntryNode entry, int viewMode) {
        folderPanel.openView(entry, viewMode);
    }

    /**
     * Closes the viewer of the nested table.
     */
    public void closeView() {
        folderPanel.closeView();
    }

    /**
     * The nested table's viewer mode; FileTablePanel.VIEW_NONE (0) while no viewer is open.
     */
    public int getViewMode() {
        return folderPanel.getViewMode();
    }

    /**
     * Follows an entry removed from the archive: a folder leaves the tree (the selection moves to
     * its parent if it was inside), a file leaves the nested table if it was listed there.
     */
    public void removeEntry(EntryNode e) {
        if (!e.isDirectory()) {
            folderPanel.removeRow(e);
            return;
        }
        DefaultMutableTreeNode node = nodes.get(keyOf(e));
        if (node == null) return;
        DefaultMutableTreeNode selected = (DefaultMutableTreeNode) tree.getLastSelectedPathComponent();
        boolean selectionInside = selected != null && node.isNodeDescendant(selected);
        DefaultMutableTreeNode parent = (DefaultMutableTreeNode) node.getParent();
        Enumeration<?> removed = node.depthFirstEnumeration();
        while (removed.hasMoreElements()) {
            nodes.remove(keyOf((DefaultMutableTreeNode) removed.nextElement()));
        }
        treeModel.removeNodeFromParent(node);
        if (selectionInside) selectNode(parent);
    }

    /**
     * Follows an entry added, or replacing the entry replaced (null when none): a folder enters the
     * tree, a file enters the nested table if it is one of the shown folder's files.
     */
    public void replaceEntry(EntryNode newEntry, EntryNode replaced) {
        if (newEntry.isDirectory()) {
            ensureNode(newEntry);
        }
        else {
            ensureNode(newEntry.getParent());
            folderPanel.replaceRow(newEntry, replaced);
        }
    }

    //-------------------------------------------------------

    /**
     * delta counts steps from the base size, as ZipWindow.fontSizeDiff does.
     */
    public void adjustFontSize(int delta) {
        applyTreeFontSize(delta);
        folderPanel.applyFontSize(delta);
    }

    /**
     * A look and feel with a fixed row height gets 2 px more per step, as the tables do.
     */
    private void applyTreeFontSize(int delta) {
        tree.setFont(tree.getFont().deriveFont(baseTreeFontSize + delta));
        if (baseTreeRowHeight > 0) tree.setRowHeight(baseTreeRowHeight + 2 * delta);
        validate();
    }
}
