/*
 * Implements the main window of a desktop archive manager. It builds the menus, toolbar and status
 * bar, opens ZIP, JAR, Pack200, tar, cpio and ar archives and plain .gz, .bz2 and .lzma files into
 * ContentPanel views, and routes each menu action to the AbstractArchive behind the current panel.
 * Open archives live in openArchives, keyed by their File: the first is placed straight into the
 * main panel, and from the second on all sit in a JTabbedPane whose selection sets currentArchive,
 * which nearly every action reads. Slow work such as opening, saving, encrypting and pasting runs
 * on new threads between glassPane.start() and stop(). Settings, recent files and the trial expiry
 * are read from SettingsStore during construction and written back when the application exits, and
 * a ClipboardState keeps copied entries for a later paste.
 */
package com.tordebex;

import com.tordebex.tar.TarArchive;
import com.tordebex.cpio.CpioArchive;
import com.tordebex.ar.ArArchive;
import com.tordebex.archive.Bzip2File;
import com.tordebex.archive.GzipFile;
import com.tordebex.archive.LzmaFile;
import com.tordebex.archive2.AbstractArchive;
import com.tordebex.archive2.ContentPanel;
import com.tordebex.archive2.EntryNode;
import com.tordebex.archive2.FileTablePanel;
import com.tordebex.archive2.SettingsStore;
import com.tordebex.format.AesCipher;
import com.tordebex.format.Pack200Archive;
import com.tordebex.format.StreamUtil;
import com.tordebex.format.ZipArchive;
import com.tordebex.format.ZipFileEntry;
import com.tordebex.format.ZipFormat;

import java.awt.BorderLayout;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.EnumSet;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.jdesktop.application.Action;
import org.jdesktop.application.Application;
import org.jdesktop.application.FrameView;
import org.jdesktop.application.SingleFrameApplication;

/**
 * The application's main frame.
 */
public class ZipWindow extends FrameView implements ProgressListener {

    /**
     * Created on the first showAboutBox call and reused, so the dialog is built once per window.
     */
    private JDialog aboutBox; 
    /**
     * Created lazily by extractFiles or extractDirs and then kept, so its current directory
     * carries over between extractions and is stored under WORKDIR_EXTRACT_KEY by saveSettings.
     */
    private Extractor extractor;
    /**
     * Created lazily by addFilesToArchive and kept for the same reason; its current directory is
     * stored under WORKDIR_UPDATE_KEY on exit.
     */
    private Updator updator;
    /**
     * Built on the first openArchive call. Its current directory is saved as the open work
     * directory on exit, and it is also the first choice of start folder for the save-as chooser
     * and for picking the Jar to pack.
     */
    private JFileChooser openFileChooser;
    /**
     * Frame title remembered before any archive name is added; setTitle appends " - " and the
     * archive name to it, or restores it when no archive is shown.
     */
    private String baseTitle;
    /**
     * Never added to a chooser: viewFile only calls accept on it to decide whether an extracted
     * entry should be opened as a nested archive. FileNameExtensionFilter compares only the text
     * after the last dot, so x.tar.gz is accepted through its gz extension.
     */
    private FileNameExtensionFilter archiveFilter = new FileNameExtensionFilter(
            "Jar, Zip, Tar, cpio, ar files (*.zip *.jar *.tar, *.cpio, *.ar)", "zip", "jar", "tar", "tgz", "gz", "bz2", "tbz",
            "tb2", "tlz", "lzma", "pack", "cpio", "ar");
    /**
     * openArchiveFile and newArchive compare the chooser's selected filter with these fields by
     * reference, so the format is picked by which instance the user chose; replacing a field with
     * an equal new filter object would break that match.
     */
    private FileNameExtensionFilter zipFilter = new FileNameExtensionFilter("ZIP, Jar files (*.zip *.jar)", "zip", "jar");
    /**
     * When chosen in the open chooser, the file is still opened as Pack200 only if the lower-cased
     * name ends in .pack.gz or .pack; otherwise name-based detection takes over.
     */
    private FileNameExtensionFilter pack200Filter = new FileNameExtensionFilter(
            "Pack200 Jar files (*.pack.gz *.pack)", "pack.gz", "pack", "gz");
    /**
     * Selecting this filter opens the file as tar only for the tar suffixes listed in
     * openArchiveFile; a plain .gz or .bz2 name falls through to name-based detection, which opens
     * it as a single compressed file.
     */
    private FileNameExtensionFilter tarFilter = new FileNameExtensionFilter(
            "Tar files (*.tar *.tgz *.tbz *.tlz *.tar.gz *.tar.bz2 *.tar.lzma)", "tar", "tgz", "gz",
            "tlz", "bz2", "tbz", "tb2", "lzma");
    /**
     * One filter covers two formats: openArchiveFile tells cpio from ar by the name suffix,
     * testing the cpio suffixes first.
     */
    private FileNameExtensionFilter cpioFilter = new FileNameExtensionFilter(
            "cpio, ar files (*.cpio, *.ar, *.cpio.gz, *.cpgz)", "cpio", "ar", "cpio.gz", "cpgz", "ar.gz", "ar.bz2",
            "gz", "bz2");
    /**
     * Treats the file as one compressed stream: with this filter selected, x.tar.gz is opened by
     * GzipFile instead of TarArchive, because the .gz test is what decides in that branch.
     */
    private FileNameExtensionFilter compressedFilter = new FileNameExtensionFilter(
            "Compressed files (*.gz, *.bz2, *.lzma)", "gz", "bz2", "bzip2", "lzma");

    /**
     * This and the three tar filters below are offered only by newArchive, where the chosen filter
     * decides which extension is appended; all four end in TarArchive.create.
     */
    private FileNameExtensionFilter tarOnlyFilter = new FileNameExtensionFilter("Tar files (*.tar)", "tar");
    private FileNameExtensionFilter tarGzFilter = new FileNameExtensionFilter("Tar + GZIP files (*.tgz *.tar.gz)", "tgz",
            "tar.gz", "gz");
    private FileNameExtensionFilter tarBz2Filter = new FileNameExtensionFilter("Tar + BZIP2 files (*.tbz *.tb2 *.tar.bz2)",
            "tbz", "tb2", "tar.bz2", "bz2");
    private FileNameExtensionFilter tarLzmaFilter = new FileNameExtensionFilter("Tar + LZMA files (*.tlz *.tar.lzma)",
            "tlz", "tar.lzma", "lzma");
    
    /**
     * Glass pane over the frame; start and stop bracket each background task, and progress()
     * forwards percentage updates to it from archive code that is handed this window.
     */
    ProgressPane glassPane;
    /**
     * Class name of the active look and feel; matched against each radio item's action command to
     * mark the selected one, and saved under LOOKFEEL_KEY on exit.
     */
    private String lookAndFeelName;
    /**
     * Groups the look-and-feel radio items built in setupLookAndFeel; setLookAndFeel reads the
     * class name from the selected item's action command.
     */
    private ButtonGroup lookAndFeelGroup;

    /**
     * The two view-style radio items, kept as fields so triggerViewStyle can flip them from the
     * toolbar button.
     */
    private JRadioButtonMenuItem folderViewItem;
    private JRadioButtonMenuItem fileViewItem;
    /**
     * Icon that initComponents loads onto the status label; setupLookAndFeel takes it off, and it
     * is shown again only while setStatusDone blinks it.
     */
    private Icon statusIcon;

    /**
     * Default-locale number format, so size texts get locale grouping, for example 4,882 in an
     * English locale.
     */
    private NumberFormat sizeFormat = NumberFormat.getInstance();

    // recently opened files
    private static final String HISTORY_KEY = "history";
    /**
     * Stores how many history keys were written; each path sits under HISTORY_KEY followed by its
     * index, e.g. history0 for the most recent file.
     */
    private static final String HISTORY_TOTAL_KEY = "history_total";

    /**
     * Keys for the look and feel class, the font size offset, the three chooser directories and
     * the sync option; each is read in loadSettings and written in saveSettings.
     */
    private static final String LOOKFEEL_KEY = "lookfeel";
    private static final String LOOKFEEL_FONTDIFF_KEY = "lookfeel_fontdiff";
    private static final String WORKDIR_UPDATE_KEY = "workdir_update";
    private static final String WORKDIR_EXTRACT_KEY = "workdir_extract";
    private static final String WORKDIR_OPEN_KEY = "workdir_open";
    private static final String OPTION_DOSYNC_KEY = "option_dosync";
    
    /**
     * License keys are package-visible rather than private; license() reads the accepted,
     * registered, name and key entries again before each verification.
     */
    static final String LICENSE_ACCEPTED_KEY = "license_accepted";
    static final String LICENSE_REGISTERED_KEY = "license_registered";
    static final String LICENSE_REGISTER_TO_KEY = "license_register_to";
    static final String LICENSE_REGISTER_KEY_KEY = "license_register_key";
    /**
     * Holds the trial end as milliseconds since the epoch, written by loadSettings when no value
     * is stored yet.
     */
    static final String TIME_EXPIRED_KEY = "timeexpired";

    /**
     * Recently opened paths, most recent first; addRecentFile moves a repeated path to the front,
     * so each path appears once.
     */
    private LinkedList<String> recentFiles = new LinkedList<String>();
    /**
     * Menu items created in loadSettings for the stored history; the shared listener opens a file
     * only when the event source is one of these.
     */
    private HashSet<JMenuItem> recentMenuItems = new HashSet<JMenuItem>();
    /**
     * Start folders read from the preferences; each stays null when nothing was saved.
     */
    String workDirUpdate;
    String workDirExtract;
    String workDirOpen;
    /**
     * Font size offset in steps, changed by the text size actions and applied to every open
     * ContentPanel; nothing limits how far it can grow or shrink.
     */
    private int fontSizeDiff;
    
    private boolean licenseAccepted = false;
    private boolean licenseRegistered = false;
    private String registerTo;
    private String registerKey;
    /**
     * Trial end in epoch milliseconds; 0 until loadSettings runs.
     */
    private long expireTime = 0;
    
    /**
     * Assigned by loadSettings through SettingsStore.open; it is still null if that call threw.
     */
    SettingsStore preferences;
    
    private JFileChooser newFileChooser;
    private JFileChooser saveFileChooser;
    /**
     * True when each change is written to the archive at once, false when changes wait for an
     * explicit save; doAsyncedMenuItem shows the inverse.
     */
    private boolean syncOnSave;
    
    /**
     * Platform Desktop, fetched on first use by viewFile, buynow or faq.
     */
    private Desktop desktop;
    /**
     * Created on the first viewFiles call and reused.
     */
    private ViewSelector viewSelector;
    
    /**
     * Panel of the archive that actions work on, or null when nothing is open. It is volatile
     * because the opening thread in openArchiveFile assigns it while other threads read it.
     */
    private volatile ContentPanel currentArchive;
    /**
     * Open archives keyed by archive File; isArchiveOpen checks for a key, and the exit thread
     * waits for this map to become empty.
     */
    private HashMap<File, ContentPanel> openArchives;
    /**
     * Created when a second archive opens and kept afterwards; it is emptied and hidden again when
     * the count drops back to one.
     */
    private JTabbedPane archiveTabs;
    
    /**
     * Single copy buffer shared by all tabs, so entries copied in one archive can be pasted into
     * another.
     */
    ClipboardState clipboard = new ClipboardState();
    
    /**
     * Either "File View" or "Folder View", the action commands of the two style radio items;
     * changeViewStyle compares against it to skip redundant switches.
     */
    private String viewStyle = "File View";
    
    /**
     * Builds the components first, because setupLookAndFeel loads settings into menu items and
     * fills menus that initComponents created.
     */
    public ZipWindow(SingleFrameApplication app) {
        super(app);
        // Fields are reset before initComponents; the settings fields receive their stored values
        // later in loadSettings.
        openArchives = new HashMap<File, ContentPanel>();
        desktop = null;
        syncOnSave = false;
        newFileChooser = null;
        workDirUpdate = null;
        workDirExtract = null;
        workDirOpen = null;
        fontSizeDiff = 0;
        preferences = null;
        
        initComponents();
        setupLookAndFeel();

        // Registers the exit hooks with the application framework: canExit may veto the exit, and
        // willExit persists the settings.
        getApplication().addExitListener(new Application.ExitListener () {
                @Override
                public boolean canExit(EventObject event) {
                    // Looks for any open archive with unsaved changes; one is enough to ask the
                    // question.
                    boolean changed = false;
                    for (Iterator iter = openArchives.values().iterator(); 
                            iter.hasNext();) {
                        ContentPanel archive = (ContentPanel)iter.next();
                        if (archive.hasChanges()) {
                            changed = true;
                            break;
                        }
                    }
                    
                    if (changed) {
                        // Answering Yes returns false and cancels the exit so the user can save
                        // first; No, or closing the dialog, lets the exit go on.
                        return JOptionPane.YES_OPTION != JOptionPane.showConfirmDialog(null, 
                                "There is unsaved archive, do you want to save it before exit?",
                                "Exit TordeBex", 
                                JOptionPane.YES_NO_OPTION);
                    }
                    else {
                        return true;
                    }
                }

                @Override
                public void willExit(EventObject event) {
                    // Reached only after every canExit hook allowed the exit.
                    saveSettings ();
                }
            });
        // Remembered before any archive name is appended, so setTitle(null) can restore it.
        baseTitle = getFrame().getTitle();
        // The progress pane is built with this window and installed as the frame's glass pane,
        // where start and stop show and hide it.
        glassPane = new ProgressPane(this);
        getFrame().setGlassPane(glassPane);
        
        // The license dialog runs on its own thread so the constructor can return; it receives the
        // license flags and expiry that loadSettings read.
        new Thread(new Runnable () {
            @Override
            public void run () {
                new License(ZipWindow.this).show(licenseRegistered, licenseAccepted, registerTo, registerKey, expireTime);
            }
        }).start();
    }

    /**
     * Clears any icon left by setStatusDone before showing plain text.
     */
    public void setStatus(String msg) {
        statusMessageLabel.setIcon(null);
        statusMessageLabel.setText(msg);
    }
    
    /**
     * Blinks statusIcon four times, 300 ms on and 300 ms off, so the call blocks its thread for
     * about 2.4 seconds; on the event thread that would freeze the window for that long. Without a
     * status icon only the text is set.
     */
    public void setStatusDone(String msg) {
        statusMessageLabel.setText(msg);
        if (statusIcon != null) {
            for (int i = 0; i < 4; ++i) {
                statusMessageLabel.setIcon(statusIcon);
                try {
                    Thread.sleep(300);
                } catch (InterruptedException ignore) {
                } 
                statusMessageLabel.setIcon(null);
                try {
                    Thread.sleep(300);
                } catch (InterruptedException ignore) {
                } 
            }
        }
    }
    
    /**
     * Null restores the base title; otherwise, for the title data.zip, the frame shows the base
     * title followed by " - data.zip".
     */
    public void setTitle(String title) {
        if (title == null) {
            getFrame().setTitle(baseTitle);
        }
        else {
            getFrame().setTitle(baseTitle + " - " + title);
        }
    }

    /**
     * Asks the current panel to rebuild its secondary view; does nothing when no archive is open.
     */
    void refreshCurrent() {
        if (currentArchive != null) {
            currentArchive.resetSecondary();
        }
    }
    
    /**
     * Chooses the unit by range: below 1 MiB the byte count is shown as is, below 1 GiB in whole
     * KiB, above that in whole MiB, with integer division truncating. For example 500000 gives
     * 500,000, 5000000 gives 5000000/1024 = 4882 shown as 4,882K, and 3221225472 gives 3,072M; a
     * negative size, meaning unknown, gives " ? ".
     */
    private String formatSize(long size) {
        if (size < 0) {
            return " ? ";
        }
        else if (size < 1024*1024) {
            return sizeFormat.format(size);
        }
        else if (size < 1024*1024*1024) {
            return sizeFormat.format(size/1024) + "K";
        }
        else {
            return sizeFormat.format(size/1024/1024) + "M";
        }
    }
    
    /**
     * Fills the right status label with entry count, total size and compressed size of the current
     * archive, or empties it when none is open; it is called after open, delete, paste and refresh
     * so the totals follow changes.
     */
    void updateTotalInfo() {
        if (currentArchive == null) {
            statusMessage2Label.setText("");
        }
        else {
            statusMessage2Label.setText(" Total " + currentArchive.getArchive().getEntryCount() + 
                    " files/dirs, " + 
                    formatSize(currentArchive.getArchive().getTotalSize()) + " bytes, packed in " +
                    formatSize(currentArchive.getArchive().getTotalCompressedSize()) + " bytes");
        }
    }
    
    /**
     * Running totals that accumulateSizes adds to while it walks the tree.
     */
    class FolderSizeTotals {
        long size;
        int count;
    }
    
    /**
     * Adds every node in the list to the totals and, for a directory, also recurses into its files
     * and subdirectories, so folders count themselves as well. For two files of 10 and 20 bytes
     * plus a folder holding one 5-byte file, count ends at 4 and size at 35 plus whatever size the
     * folder node reports.
     */
    private void accumulateSizes(List<EntryNode> list, FolderSizeTotals t) {
        for (EntryNode e : list) {
            t.size += e.getSize();
            ++t.count;
            if (e.isDirectory()) {
                accumulateSizes(e.getFiles(), t);
                accumulateSizes(e.getSubdirs(), t);
            }
        }
    }
    
    /**
     * Starts from the folder's children, so the folder itself is not counted; the count also goes
     * through formatSize, so it gets the same grouping and unit rules as a size.
     */
    public void showFolderInfo(EntryNode folder) {
        FolderSizeTotals t = new FolderSizeTotals();
        accumulateSizes(folder.getFiles(), t);
        accumulateSizes(folder.getSubdirs(), t);
        statusMessageLabel.setText(" Number of file/folders: " + formatSize(t.count) + 
                ", total size: " + formatSize(t.size) + " bytes");
    }
    
    /**
     * The shown count is the number of selected nodes, while the size also includes everything
     * inside selected folders; selecting one folder holding 100 files reports 1 file selected with
     * the size of all 100.
     */
    public void showSelectedInfo(List<EntryNode> files) {
        FolderSizeTotals t = new FolderSizeTotals();
        accumulateSizes(files, t);
        statusMessageLabel.setText(" " +
                files.size() + " files selected, total size : " + 
                formatSize(t.size) + " bytes");
    }

    /** This method is called from within the constructor to
     * initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        // Generated form code: creates each menu, toolbar button and popup item, binds most of
        // them to an @Action method by name through the action map, takes texts, icons and fonts
        // from the resource map, and hands menu bar, status bar and toolbar to FrameView.
        mainPanel = new javax.swing.JPanel();
        menuBar = new javax.swing.JMenuBar();
        javax.swing.JMenu fileMenu = new javax.swing.JMenu();
        newMenuItem = new javax.swing.JMenuItem();
        javax.swing.JMenuItem openMenuItem = new javax.swing.JMenuItem();
        jSeparator1 = new javax.swing.JPopupMenu.Separator();
        closeMenuItem = new javax.swing.JMenuItem();
        saveMenuItem = new javax.swing.JMenuItem();
        saveasMenuItem = new javax.swing.JMenuItem();
        jSeparator2 = new javax.swing.JPopupMenu.Separator();
        historyMenu = new javax.swing.JMenu();
        jSeparator3 = new javax.swing.JPopupMenu.Separator();
        javax.swing.JMenuItem exitMenuItem = new javax.swing.JMenuItem();
        viewMenu = new javax.swing.JMenu();
        lookandfeelMenu = new javax.swing.JMenu();
        toolbarCheckBoxMenuItem = new javax.swing.JCheckBoxMenuItem();
        statuspanelCheckBoxMenuItem = new javax.swing.JCheckBoxMenuItem();
        styleMenu = new javax.swing.JMenu();
        textsizeMenu = new javax.swing.JMenu();
        increaseMenuItem = new javax.swing.JMenuItem();
        decreaseMenuItem = new javax.swing.JMenuItem();
        normalMenuItem = new javax.swing.JMenuItem();
        actionsMenu = new javax.swing.JMenu();
        extractMenuItem = new javax.swing.JMenuItem();
        jSeparator9 = new javax.swing.JPopupMenu.Separator();
        doAsyncedMenuItem = new javax.swing.JCheckBoxMenuItem();
        addMenuItem = new javax.swing.JMenuItem();
        jSeparator10 = new javax.swing.JPopupMenu.Separator();
        removeMenuItem = new javax.swing.JMenuItem();
        deleteDirMenuItem = new javax.swing.JMenuItem();
        newDirMenuItem = new javax.swing.JMenuItem();
        jSeparator5 = new javax.swing.JPopupMenu.Separator();
        encryptMenuItem = new javax.swing.JMenuItem();
        jSeparator11 = new javax.swing.JPopupMenu.Separator();
        copyMenuItem = new javax.swing.JMenuItem();
        copyDirMenuItem = new javax.swing.JMenuItem();
        pasteMenuItem = new javax.swing.JMenuItem();
        jSeparator4 = new javax.swing.JPopupMenu.Separator();
        viewMenuItem = new javax.swing.JMenuItem();
        propsMenuItem = new javax.swing.JMenuItem();
        jSeparator8 = new javax.swing.JPopupMenu.Separator();
        selectallMenuItem = new javax.swing.JMenuItem();
        selectInvMenuItem = new javax.swing.JMenuItem();
        javax.swing.JMenu helpMenu = new javax.swing.JMenu();
        javax.swing.JMenuItem aboutMenuItem = new javax.swing.JMenuItem();
        licenseMenuItem = new javax.swing.JMenuItem();
        jSeparator15 = new javax.swing.JPopupMenu.Separator();
        faqMenuItem = new javax.swing.JMenuItem();
        statusPanel = new javax.swing.JPanel();
        spaceLabel = new javax.swing.JLabel();
        statusMessageLabel = new javax.swing.JLabel();
        jSeparator7 = new javax.swing.JSeparator();
        statusMessage2Label = new javax.swing.JLabel();
        toolBar = new javax.swing.JToolBar();
        newButton = new javax.swing.JButton();
        openButton = new javax.swing.JButton();
        syncButton = new javax.swing.JButton();
        closeButton = new javax.swing.JButton();
        extractButton = new javax.swing.JButton();
        addButton = new javax.swing.JButton();
        removeButton = new javax.swing.JButton();
        cryptButton = new javax.swing.JButton();
        viewstyleButton = new javax.swing.JButton();
        viewTButton = new javax.swing.JToggleButton();
        buynowSept = new javax.swing.JToolBar.Separator();
        buynowBtn = new javax.swing.JButton();
        viewStyleGroup = new javax.swing.ButtonGroup();
        actionPopupMenu = new javax.swing.JPopupMenu();
        pextractMenuItem = new javax.swing.JMenuItem();
        pdeleteMenuItem = new javax.swing.JMenuItem();
        pencryptMenuItem = new javax.swing.JMenuItem();
        jSeparator6 = new javax.swing.JPopupMenu.Separator();
        pcopyMenuItem = new javax.swing.JMenuItem();
        ppasteMenuItem = new javax.swing.JMenuItem();
        jSeparator12 = new javax.swing.JPopupMenu.Separator();
        pviewMenuItem = new javax.swing.JMenuItem();
        ppropsMenuItem = new javax.swing.JMenuItem();
        actionDirPopupMenu = new javax.swing.JPopupMenu();
        newfolderMenuItem = new javax.swing.JMenuItem();
        dextractMenuItem = new javax.swing.JMenuItem();
        ddeleteMenuItem = new javax.swing.JMenuItem();
        jSeparator13 = new javax.swing.JPopupMenu.Separator();
        dcopyMenuItem = new javax.swing.JMenuItem();
        dpasteMenuItem = new javax.swing.JMenuItem();
        jSeparator14 = new javax.swing.JPopupMenu.Separator();
        dpropsMenuItem = new javax.swing.JMenuItem();
        tabbedPane = new javax.swing.JTabbedPane();

        mainPanel.setBorder(javax.swing.BorderFactory.createBevelBorder(javax.swing.border.BevelBorder.RAISED));
        mainPanel.setDoubleBuffered(false);
        mainPanel.setMinimumSize(new java.awt.Dimension(600, 400));
        mainPanel.setName("mainPanel"); // NOI18N
        mainPanel.setPreferredSize(new java.awt.Dimension(800, 600));
        mainPanel.setLayout(new java.awt.BorderLayout());

        menuBar.setName("menuBar"); // NOI18N
        menuBar.setPreferredSize(new java.awt.Dimension(164, 30));

        // Strings, fonts and icons come from the framework's resource map for ZipWindow, keyed by
        // component name plus property, e.g. newMI.text.
        org.jdesktop.application.ResourceMap resourceMap = org.jdesktop.application.Application.getInstance(com.tordebex.Main.class).getContext().getResourceMap(ZipWindow.class);
        fileMenu.setText(resourceMap.getString("fileMenu.text")); // NOI18N
        fileMenu.setName("fileMenu"); // NOI18N

        // Actions are looked up by the names of this class's @Action methods, so renaming a method
        // such as syncArchie or saveasArchie without changing these strings leaves the control
        // with a null action.
        javax.swing.ActionMap actionMap = org.jdesktop.application.Application.getInstance(com.tordebex.Main.class).getContext().getActionMap(ZipWindow.class, this);
        newMenuItem.setAction(actionMap.get("newArchive")); // NOI18N
        newMenuItem.setText(resourceMap.getString("newMI.text")); // NOI18N
        newMenuItem.setToolTipText(resourceMap.getString("newMI.toolTipText")); // NOI18N
        newMenuItem.setName("newMI"); // NOI18N
        fileMenu.add(newMenuItem);

        openMenuItem.setAction(actionMap.get("openArchive")); // NOI18N
        openMenuItem.setText(resourceMap.getString("openMI.text")); // NOI18N
        openMenuItem.setToolTipText(resourceMap.getString("openMI.toolTipText")); // NOI18N
        openMenuItem.setName("openMI"); // NOI18N
        fileMenu.add(openMenuItem);

        jSeparator1.setName("jSeparator1"); // NOI18N
        fileMenu.add(jSeparator1);

        closeMenuItem.setAction(actionMap.get("closeArchive")); // NOI18N
        closeMenuItem.setText(resourceMap.getString("closeMI.text")); // NOI18N
        closeMenuItem.setToolTipText(resourceMap.getString("closeMI.toolTipText")); // NOI18N
        closeMenuItem.setName("closeMI"); // NOI18N
        fileMenu.add(closeMenuItem);

        // Save shares the syncArchie action with the toolbar sync button; setSaveEnabled turns
        // both on and off together.
        saveMenuItem.setAction(actionMap.get("syncArchie")); // NOI18N
        saveMenuItem.setText(resourceMap.getString("saveMI.text")); // NOI18N
        saveMenuItem.setToolTipText(resourceMap.getString("saveMI.toolTipText")); // NOI18N
        saveMenuItem.setName("saveMI"); // NOI18N
        fileMenu.add(saveMenuItem);

        saveasMenuItem.setAction(actionMap.get("saveasArchie")); // NOI18N
        saveasMenuItem.setText(resourceMap.getString("saveasMenuItem.text")); // NOI18N
        saveasMenuItem.setToolTipText(resourceMap.getString("saveasMenuItem.toolTipText")); // NOI18N
        saveasMenuItem.setName("saveasMenuItem"); // NOI18N
        fileMenu.add(saveasMenuItem);

        jSeparator2.setName("jSeparator2"); // NOI18N
        fileMenu.add(jSeparator2);

        historyMenu.setText(resourceMap.getString("historyMenu.text")); // NOI18N
        historyMenu.setName("historyMenu"); // NOI18N
        fileMenu.add(historyMenu);

        jSeparator3.setEnabled(false);
        jSeparator3.setName("jSeparator3"); // NOI18N
        fileMenu.add(jSeparator3);

        exitMenuItem.setAction(actionMap.get("exit")); // NOI18N
        exitMenuItem.setText(resourceMap.getString("exitMI.text")); // NOI18N
        exitMenuItem.setToolTipText(resourceMap.getString("exitMI.toolTipText")); // NOI18N
        exitMenuItem.setName("exitMI"); // NOI18N
        fileMenu.add(exitMenuItem);

        menuBar.add(fileMenu);

        viewMenu.setText(resourceMap.getString("viewMenu.text")); // NOI18N
        viewMenu.setToolTipText(resourceMap.getString("viewMenu.toolTipText")); // NOI18N
        viewMenu.setName("viewMenu"); // NOI18N

        lookandfeelMenu.setText(resourceMap.getString("lookandfeelMenu.text")); // NOI18N
        lookandfeelMenu.setToolTipText(resourceMap.getString("lookandfeelMenu.toolTipText")); // NOI18N
        lookandfeelMenu.setName("lookandfeelMenu"); // NOI18N
        viewMenu.add(lookandfeelMenu);

        toolbarCheckBoxMenuItem.setAction(actionMap.get("showToolBar")); // NOI18N
        toolbarCheckBoxMenuItem.setSelected(true);
        toolbarCheckBoxMenuItem.setText(resourceMap.getString("toolbarCheckBoxMenuItem.text")); // NOI18N
        toolbarCheckBoxMenuItem.setToolTipText(resourceMap.getString("toolbarCheckBoxMenuItem.toolTipText")); // NOI18N
        toolbarCheckBoxMenuItem.setName("toolbarCheckBoxMenuItem"); // NOI18N
        viewMenu.add(toolbarCheckBoxMenuItem);

        statuspanelCheckBoxMenuItem.setAction(actionMap.get("showStatusPanel")); // NOI18N
        statuspanelCheckBoxMenuItem.setSelected(true);
        statuspanelCheckBoxMenuItem.setText(resourceMap.getString("statuspanelCheckBoxMenuItem.text")); // NOI18N
        statuspanelCheckBoxMenuItem.setToolTipText(resourceMap.getString("statuspanelCheckBoxMenuItem.toolTipText")); // NOI18N
        statuspanelCheckBoxMenuItem.setName("statuspanelCheckBoxMenuItem"); // NOI18N
        viewMenu.add(statuspanelCheckBoxMenuItem);

        styleMenu.setText(resourceMap.getString("styleMenu.text")); // NOI18N
        styleMenu.setToolTipText(resourceMap.getString("styleMenu.toolTipText")); // NOI18N
        styleMenu.setActionCommand(resourceMap.getString("styleMenu.actionCommand")); // NOI18N
        styleMenu.setName("styleMenu"); // NOI18N
        viewMenu.add(styleMenu);

        textsizeMenu.setAction(actionMap.get("resetTextSize")); // NOI18N
        textsizeMenu.setText(resourceMap.getString("textsizeMenu.text")); // NOI18N
        textsizeMenu.setToolTipText(resourceMap.getString("textsizeMenu.toolTipText")); // NOI18N
        textsizeMenu.setName("textsizeMenu"); // NOI18N

        increaseMenuItem.setAction(actionMap.get("increaseTextSize")); // NOI18N
        increaseMenuItem.setText(resourceMap.getString("increaseMenuItem.text")); // NOI18N
        increaseMenuItem.setName("increaseMenuItem"); // NOI18N
        textsizeMenu.add(increaseMenuItem);

        decreaseMenuItem.setAction(actionMap.get("decreaseTextSize")); // NOI18N
        decreaseMenuItem.setText(resourceMap.getString("decreaseMenuItem.text")); // NOI18N
        decreaseMenuItem.setName("decreaseMenuItem"); // NOI18N
        textsizeMenu.add(decreaseMenuItem);

        normalMenuItem.setAction(actionMap.get("resetTextSize")); // NOI18N
        normalMenuItem.setText(resourceMap.getString("normalMenuItem.text")); // NOI18N
        normalMenuItem.setName("normalMenuItem"); // NOI18N
        textsizeMenu.add(normalMenuItem);

        viewMenu.add(textsizeMenu);

        menuBar.add(viewMenu);

        actionsMenu.setAction(actionMap.get("selectAll")); // NOI18N
        actionsMenu.setText(resourceMap.getString("actionsMenu.text")); // NOI18N
        actionsMenu.setToolTipText(resourceMap.getString("actionsMenu.toolTipText")); // NOI18N
        actionsMenu.setName("actionsMenu"); // NOI18N

        extractMenuItem.setAction(actionMap.get("extractFiles")); // NOI18N
        extractMenuItem.setText(resourceMap.getString("extractMenuItem.text")); // NOI18N
        extractMenuItem.setToolTipText(resourceMap.getString("extractMenuItem.toolTipText")); // NOI18N
        extractMenuItem.setName("extractMenuItem"); // NOI18N
        actionsMenu.add(extractMenuItem);

        jSeparator9.setName("jSeparator9"); // NOI18N
        actionsMenu.add(jSeparator9);

        // Checked means changes are kept until saved; loadSettings sets the state from the saved
        // option, and syncedUpdate turns it back into syncOnSave.
        doAsyncedMenuItem.setAction(actionMap.get("syncedUpdate")); // NOI18N
        doAsyncedMenuItem.setSelected(true);
        doAsyncedMenuItem.setText(resourceMap.getString("doAsyncedMenuItem.text")); // NOI18N
        doAsyncedMenuItem.setToolTipText(resourceMap.getString("doAsyncedMenuItem.toolTipText")); // NOI18N
        doAsyncedMenuItem.setBorderPainted(true);
        doAsyncedMenuItem.setName("doAsyncedMenuItem"); // NOI18N
        actionsMenu.add(doAsyncedMenuItem);

        addMenuItem.setAction(actionMap.get("addFiles")); // NOI18N
        addMenuItem.setText(resourceMap.getString("addMI.text")); // NOI18N
        addMenuItem.setToolTipText(resourceMap.getString("addMI.toolTipText")); // NOI18N
        addMenuItem.setName("addMI"); // NOI18N
        actionsMenu.add(addMenuItem);

        jSeparator10.setName("jSeparator10"); // NOI18N
        actionsMenu.add(jSeparator10);

        removeMenuItem.setAction(actionMap.get("removeFiles")); // NOI18N
        removeMenuItem.setText(resourceMap.getString("removeMI.text")); // NOI18N
        removeMenuItem.setToolTipText(resourceMap.getString("removeMI.toolTipText")); // NOI18N
        removeMenuItem.setName("removeMI"); // NOI18N
        actionsMenu.add(removeMenuItem);

        deleteDirMenuItem.setAction(actionMap.get("removeDirs")); // NOI18N
        deleteDirMenuItem.setText(resourceMap.getString("deleteDirMenuItem.text")); // NOI18N
        deleteDirMenuItem.setToolTipText(resourceMap.getString("deleteDirMenuItem.toolTipText")); // NOI18N
        deleteDirMenuItem.setName("deleteDirMenuItem"); // NOI18N
        actionsMenu.add(deleteDirMenuItem);

        newDirMenuItem.setAction(actionMap.get("newFolder")); // NOI18N
        newDirMenuItem.setText(resourceMap.getString("newDirMenuItem.text")); // NOI18N
        newDirMenuItem.setToolTipText(resourceMap.getString("newDirMenuItem.toolTipText")); // NOI18N
        newDirMenuItem.setName("newDirMenuItem"); // NOI18N
        actionsMenu.add(newDirMenuItem);

        jSeparator5.setName("jSeparator5"); // NOI18N
        actionsMenu.add(jSeparator5);

        encryptMenuItem.setAction(actionMap.get("encryptFiles")); // NOI18N
        encryptMenuItem.setText(resourceMap.getString("encryptMenuItem.text")); // NOI18N
        encryptMenuItem.setToolTipText(resourceMap.getString("encryptMenuItem.toolTipText")); // NOI18N
        encryptMenuItem.setName("encryptMenuItem"); // NOI18N
        actionsMenu.add(encryptMenuItem);

        jSeparator11.setName("jSeparator11"); // NOI18N
        actionsMenu.add(jSeparator11);

        copyMenuItem.setAction(actionMap.get("copyFiles")); // NOI18N
        copyMenuItem.setText(resourceMap.getString("copyMenuItem.text")); // NOI18N
        copyMenuItem.setToolTipText(resourceMap.getString("copyMenuItem.toolTipText")); // NOI18N
        copyMenuItem.setName("copyMenuItem"); // NOI18N
        actionsMenu.add(copyMenuItem);

        copyDirMenuItem.setAction(actionMap.get("copyDir")); // NOI18N
        copyDirMenuItem.setText(resourceMap.getString("copyDirMenuItem.text")); // NOI18N
        copyDirMenuItem.setToolTipText(resourceMap.getString("copyDirMenuItem.toolTipText")); // NOI18N
        copyDirMenuItem.setName("copyDirMenuItem"); // NOI18N
        actionsMenu.add(copyDirMenuItem);

        pasteMenuItem.setAction(actionMap.get("pasteFiles")); // NOI18N
        pasteMenuItem.setText(resourceMap.getString("pasteMenuItem.text")); // NOI18N
        pasteMenuItem.setToolTipText(resourceMap.getString("pasteMenuItem.toolTipText")); // NOI18N
        pasteMenuItem.setName("pasteMenuItem"); // NOI18N
        actionsMenu.add(pasteMenuItem);

        jSeparator4.setName("jSeparator4"); // NOI18N
        actionsMenu.add(jSeparator4);

        viewMenuItem.setAction(actionMap.get("viewFiles")); // NOI18N
        viewMenuItem.setText(resourceMap.getString("viewMenuItem.text")); // NOI18N
        viewMenuItem.setToolTipText(resourceMap.getString("viewMenuItem.toolTipText")); // NOI18N
        viewMenuItem.setName("viewMenuItem"); // NOI18N
        actionsMenu.add(viewMenuItem);

        propsMenuItem.setAction(actionMap.get("propsFile")); // NOI18N
        propsMenuItem.setText(resourceMap.getString("propsMenuItem.text")); // NOI18N
        propsMenuItem.setToolTipText(resourceMap.getString("propsMenuItem.toolTipText")); // NOI18N
        propsMenuItem.setName("propsMenuItem"); // NOI18N
        actionsMenu.add(propsMenuItem);

        jSeparator8.setName("jSeparator8"); // NOI18N
        actionsMenu.add(jSeparator8);

        selectallMenuItem.setAction(actionMap.get("selectAll")); // NOI18N
        selectallMenuItem.setText(resourceMap.getString("selectallMenuItem.text")); // NOI18N
        selectallMenuItem.setToolTipText(resourceMap.getString("selectallMenuItem.toolTipText")); // NOI18N
        selectallMenuItem.setName("selectallMenuItem"); // NOI18N
        actionsMenu.add(selectallMenuItem);

        selectInvMenuItem.setAction(actionMap.get("selectInvert")); // NOI18N
        selectInvMenuItem.setText(resourceMap.getString("selectInvMenuItem.text")); // NOI18N
        selectInvMenuItem.setToolTipText(resourceMap.getString("selectInvMenuItem.toolTipText")); // NOI18N
        selectInvMenuItem.setName("selectInvMenuItem"); // NOI18N
        actionsMenu.add(selectInvMenuItem);

        menuBar.add(actionsMenu);

        helpMenu.setText(resourceMap.getString("helpMenu.text")); // NOI18N
        helpMenu.setName("helpMenu"); // NOI18N

        aboutMenuItem.setAction(actionMap.get("showAboutBox")); // NOI18N
        aboutMenuItem.setText(resourceMap.getString("aboutMenuItem.text")); // NOI18N
        aboutMenuItem.setName("aboutMenuItem"); // NOI18N
        helpMenu.add(aboutMenuItem);

        licenseMenuItem.setAction(actionMap.get("license")); // NOI18N
        licenseMenuItem.setText(resourceMap.getString("licenseMenuItem.text")); // NOI18N
        licenseMenuItem.setToolTipText(resourceMap.getString("licenseMenuItem.toolTipText")); // NOI18N
        licenseMenuItem.setName("licenseMenuItem"); // NOI18N
        helpMenu.add(licenseMenuItem);

        jSeparator15.setName("jSeparator15"); // NOI18N
        helpMenu.add(jSeparator15);

        faqMenuItem.setAction(actionMap.get("faq")); // NOI18N
        faqMenuItem.setText(resourceMap.getString("faqMenuItem.text")); // NOI18N
        faqMenuItem.setToolTipText(resourceMap.getString("faqMenuItem.toolTipText")); // NOI18N
        faqMenuItem.setName("faqMenuItem"); // NOI18N
        helpMenu.add(faqMenuItem);

        menuBar.add(helpMenu);

        statusPanel.setName("statusPanel"); // NOI18N
        statusPanel.setPreferredSize(new java.awt.Dimension(500, 31));
        statusPanel.setLayout(new javax.swing.BoxLayout(statusPanel, javax.swing.BoxLayout.LINE_AXIS));

        spaceLabel.setText(resourceMap.getString("spaceLabel.text")); // NOI18N
        spaceLabel.setName("spaceLabel"); // NOI18N
        statusPanel.add(spaceLabel);

        statusMessageLabel.setFont(resourceMap.getFont("statusMessageLabel.font")); // NOI18N
        // This icon is taken off again in setupLookAndFeel and kept as statusIcon for
        // setStatusDone.
        statusMessageLabel.setIcon(resourceMap.getIcon("statusMessageLabel.icon")); // NOI18N
        statusMessageLabel.setText(resourceMap.getString("statusMessageLabel.text")); // NOI18N
        statusMessageLabel.setFocusable(false);
        statusMessageLabel.setInheritsPopupMenu(false);
        statusMessageLabel.setMaximumSize(new java.awt.Dimension(350, 20));
        statusMessageLabel.setMinimumSize(new java.awt.Dimension(300, 20));
        statusMessageLabel.setName("statusMessageLabel"); // NOI18N
        statusMessageLabel.setOpaque(true);
        statusMessageLabel.setPreferredSize(new java.awt.Dimension(300, 20));
        statusMessageLabel.setRequestFocusEnabled(false);
        statusMessageLabel.setVerifyInputWhenFocusTarget(false);
        statusPanel.add(statusMessageLabel);

        jSeparator7.setOrientation(javax.swing.SwingConstants.VERTICAL);
        jSeparator7.setMaximumSize(new java.awt.Dimension(4, 16));
        jSeparator7.setMinimumSize(new java.awt.Dimension(4, 16));
        jSeparator7.setName("jSeparator7"); // NOI18N
        jSeparator7.setPreferredSize(new java.awt.Dimension(4, 16));
        statusPanel.add(jSeparator7);

        // Right-hand status text, filled by updateTotalInfo with the archive totals.
        statusMessage2Label.setFont(resourceMap.getFont("statusMessage2Label.font")); // NOI18N
        statusMessage2Label.setText(resourceMap.getString("statusMessage2Label.text")); // NOI18N
        statusMessage2Label.setMaximumSize(new java.awt.Dimension(500, 20));
        statusMessage2Label.setMinimumSize(new java.awt.Dimension(300, 20));
        statusMessage2Label.setName("statusMessage2Label"); // NOI18N
        statusMessage2Label.setPreferredSize(new java.awt.Dimension(400, 20));
        statusPanel.add(statusMessage2Label);

        toolBar.setRollover(true);
        toolBar.setMaximumSize(new java.awt.Dimension(2000, 80));
        toolBar.setMinimumSize(new java.awt.Dimension(0, 0));
        toolBar.setName("toolBar"); // NOI18N
        toolBar.setPreferredSize(new java.awt.Dimension(700, 75));

        newButton.setAction(actionMap.get("newArchive")); // NOI18N
        newButton.setFont(resourceMap.getFont("newButton.font")); // NOI18N
        newButton.setIcon(resourceMap.getIcon("newButton.icon")); // NOI18N
        newButton.setText(resourceMap.getString("newButton.text")); // NOI18N
        newButton.setToolTipText(resourceMap.getString("newButton.toolTipText")); // NOI18N
        newButton.setBorderPainted(false);
        newButton.setCursor(new java.awt.Cursor(java.awt.Cursor.DEFAULT_CURSOR));
        newButton.setFocusable(false);
        newButton.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        newButton.setIconTextGap(2);
        newButton.setMaximumSize(new java.awt.Dimension(70, 73));
        newButton.setMinimumSize(new java.awt.Dimension(64, 73));
        newButton.setName("newButton"); // NOI18N
        newButton.setPreferredSize(new java.awt.Dimension(75, 80));
        newButton.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
        toolBar.add(newButton);

        openButton.setAction(actionMap.get("openArchive")); // NOI18N
        openButton.setFont(resourceMap.getFont("openButton.font")); // NOI18N
        openButton.setIcon(resourceMap.getIcon("openButton.icon")); // NOI18N
        openButton.setText(resourceMap.getString("openButton.text")); // NOI18N
        openButton.setToolTipText(resourceMap.getString("openButton.toolTipText")); // NOI18N
        openButton.setBorderPainted(false);
        openButton.setFocusable(false);
        openButton.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        openButton.setIconTextGap(2);
        openButton.setMaximumSize(new java.awt.Dimension(70, 73));
        openButton.setMinimumSize(new java.awt.Dimension(64, 73));
        openButton.setName("openButton"); // NOI18N
        openButton.setPreferredSize(new java.awt.Dimension(75, 80));
        openButton.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
        toolBar.add(openButton);

        syncButton.setAction(actionMap.get("syncArchie")); // NOI18N
        syncButton.setFont(resourceMap.getFont("syncButton.font")); // NOI18N
        syncButton.setIcon(resourceMap.getIcon("syncButton.icon")); // NOI18N
        syncButton.setText(resourceMap.getString("syncButton.text")); // NOI18N
        syncButton.setToolTipText(resourceMap.getString("syncButton.toolTipText")); // NOI18N
        syncButton.setBorderPainted(false);
        syncButton.setDisabledIcon(resourceMap.getIcon("syncButton.disabledIcon")); // NOI18N
        syncButton.setFocusable(false);
        syncButton.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        syncButton.setIconTextGap(2);
        syncButton.setMaximumSize(new java.awt.Dimension(70, 73));
        syncButton.setMinimumSize(new java.awt.Dimension(64, 73));
        syncButton.setName("syncButton"); // NOI18N
        syncButton.setPreferredSize(new java.awt.Dimension(75, 80));
        syncButton.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
        toolBar.add(syncButton);

        closeButton.setAction(actionMap.get("closeArchive")); // NOI18N
        closeButton.setFont(resourceMap.getFont("closeButton.font")); // NOI18N
        closeButton.setIcon(resourceMap.getIcon("closeButton.icon")); // NOI18N
        closeButton.setText(resourceMap.getString("closeButton.text")); // NOI18N
        closeButton.setToolTipText(resourceMap.getString("closeButton.toolTipText")); // NOI18N
        closeButton.setBorderPainted(false);
        closeButton.setDisabledIcon(resourceMap.getIcon("closeButton.disabledIcon")); // NOI18N
        closeButton.setFocusable(false);
        closeButton.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        closeButton.setIconTextGap(2);
        closeButton.setMaximumSize(new java.awt.Dimension(70, 73));
        closeButton.setMinimumSize(new java.awt.Dimension(64, 73));
        closeButton.setName("closeButton"); // NOI18N
        closeButton.setPreferredSize(new java.awt.Dimension(75, 80));
        closeButton.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
        toolBar.add(closeButton);

        extractButton.setAction(actionMap.get("extractFiles")); // NOI18N
        extractButton.setFont(resourceMap.getFont("extractButton.font")); // NOI18N
        extractButton.setIcon(resourceMap.getIcon("extractButton.icon")); // NOI18N
        extractButton.setText(resourceMap.getString("extractButton.text")); // NOI18N
        extractButton.setToolTipText(resourceMap.getString("extractButton.toolTipText")); // NOI18N
        extractButton.setBorderPainted(false);
        extractButton.setDisabledIcon(resourceMap.getIcon("extractButton.disabledIcon")); // NOI18N
        extractButton.setFocusable(false);
        extractButton.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        extractButton.setIconTextGap(2);
        extractButton.setMaximumSize(new java.awt.Dimension(70, 73));
        extractButton.setMinimumSize(new java.awt.Dimension(64, 73));
        extractButton.setName("extractButton"); // NOI18N
        extractButton.setPreferredSize(new java.awt.Dimension(75, 80));
        extractButton.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
        toolBar.add(extractButton);

        addButton.setAction(actionMap.get("addFiles")); // NOI18N
        addButton.setFont(resourceMap.getFont("addButton.font")); // NOI18N
        addButton.setIcon(resourceMap.getIcon("addButton.icon")); // NOI18N
        addButton.setText(resourceMap.getString("addButton.text")); // NOI18N
        addButton.setToolTipText(resourceMap.getString("addButton.toolTipText")); // NOI18N
        addButton.setBorderPainted(false);
        addButton.setDisabledIcon(resourceMap.getIcon("addButton.disabledIcon")); // NOI18N
        addButton.setFocusable(false);
        addButton.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        addButton.setIconTextGap(2);
        addButton.setMaximumSize(new java.awt.Dimension(70, 73));
        addButton.setMinimumSize(new java.awt.Dimension(64, 73));
        addButton.setName("addButton"); // NOI18N
        addButton.setPreferredSize(new java.awt.Dimension(75, 80));
        addButton.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
        toolBar.add(addButton);

        removeButton.setAction(actionMap.get("removeFiles")); // NOI18N
        removeButton.setFont(resourceMap.getFont("removeButton.font")); // NOI18N
        removeButton.setIcon(resourceMap.getIcon("removeButton.icon")); // NOI18N
        removeButton.setText(resourceMap.getString("removeButton.text")); // NOI18N
        removeButton.setToolTipText(resourceMap.getString("removeButton.toolTipText")); // NOI18N
        removeButton.setBorderPainted(false);
        removeButton.setDisabledIcon(resourceMap.getIcon("removeButton.disabledIcon")); // NOI18N
        removeButton.setFocusable(false);
        removeButton.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        removeButton.setIconTextGap(2);
        removeButton.setMaximumSize(new java.awt.Dimension(70, 73));
        removeButton.setMinimumSize(new java.awt.Dimension(64, 73));
        removeButton.setName("removeButton"); // NOI18N
        removeButton.setPreferredSize(new java.awt.Dimension(75, 80));
        removeButton.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
        toolBar.add(removeButton);

        cryptButton.setAction(actionMap.get("encryptFiles")); // NOI18N
        cryptButton.setFont(resourceMap.getFont("cryptButton.font")); // NOI18N
        cryptButton.setIcon(resourceMap.getIcon("cryptButton.icon")); // NOI18N
        cryptButton.setText(resourceMap.getString("cryptButton.text")); // NOI18N
        cryptButton.setToolTipText(resourceMap.getString("cryptButton.toolTipText")); // NOI18N
        cryptButton.setBorderPainted(false);
        cryptButton.setDisabledIcon(resourceMap.getIcon("cryptButton.disabledIcon")); // NOI18N
        cryptButton.setFocusable(false);
        cryptButton.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        cryptButton.setIconTextGap(2);
        cryptButton.setMaximumSize(new java.awt.Dimension(70, 73));
        cryptButton.setMinimumSize(new java.awt.Dimension(64, 73));
        cryptButton.setName("cryptButton"); // NOI18N
        cryptButton.setPreferredSize(new java.awt.Dimension(75, 80));
        cryptButton.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
        toolBar.add(cryptButton);

        viewstyleButton.setAction(actionMap.get("triggerViewStyle")); // NOI18N
        viewstyleButton.setFont(resourceMap.getFont("viewstyleButton.font")); // NOI18N
        viewstyleButton.setIcon(resourceMap.getIcon("viewstyleButton.icon")); // NOI18N
        viewstyleButton.setText(resourceMap.getString("viewstyleButton.text")); // NOI18N
        viewstyleButton.setToolTipText(resourceMap.getString("viewstyleButton.toolTipText")); // NOI18N
        viewstyleButton.setBorderPainted(false);
        viewstyleButton.setFocusable(false);
        viewstyleButton.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        viewstyleButton.setIconTextGap(2);
        viewstyleButton.setMaximumSize(new java.awt.Dimension(75, 73));
        viewstyleButton.setMinimumSize(new java.awt.Dimension(70, 73));
        viewstyleButton.setName("viewstyleButton"); // NOI18N
        viewstyleButton.setPreferredSize(new java.awt.Dimension(75, 80));
        viewstyleButton.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
        toolBar.add(viewstyleButton);

        viewTButton.setAction(actionMap.get("viewFiles")); // NOI18N
        viewTButton.setFont(resourceMap.getFont("viewTBtn.font")); // NOI18N
        viewTButton.setIcon(resourceMap.getIcon("viewTBtn.icon")); // NOI18N
        viewTButton.setText(resourceMap.getString("viewTBtn.text")); // NOI18N
        viewTButton.setToolTipText(resourceMap.getString("viewTBtn.toolTipText")); // NOI18N
        viewTButton.setBorderPainted(false);
        viewTButton.setDisabledIcon(resourceMap.getIcon("viewTBtn.disabledIcon")); // NOI18N
        viewTButton.setFocusable(false);
        viewTButton.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        viewTButton.setMaximumSize(new java.awt.Dimension(70, 73));
        viewTButton.setMinimumSize(new java.awt.Dimension(64, 73));
        viewTButton.setName("viewTBtn"); // NOI18N
        viewTButton.setPreferredSize(new java.awt.Dimension(75, 80));
        viewTButton.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
        toolBar.add(viewTButton);

        // Separator and buy button belong to the trial state; setupLookAndFeel removes the button
        // for registered copies, and removeTrialComponents removes both.
        buynowSept.setBackground(resourceMap.getColor("buynowSept.background")); // NOI18N
        buynowSept.setForeground(resourceMap.getColor("buynowSept.foreground")); // NOI18N
        buynowSept.setMaximumSize(new java.awt.Dimension(60, 32767));
        buynowSept.setName("buynowSept"); // NOI18N
        buynowSept.setPreferredSize(new java.awt.Dimension(60, 0));
        buynowSept.setRequestFocusEnabled(false);
        buynowSept.setVerifyInputWhenFocusTarget(false);
        toolBar.add(buynowSept);

        buynowBtn.setAction(actionMap.get("buynow")); // NOI18N
        buynowBtn.setFont(resourceMap.getFont("buynowBtn.font")); // NOI18N
        buynowBtn.setIcon(resourceMap.getIcon("buynowBtn.icon")); // NOI18N
        buynowBtn.setText(resourceMap.getString("buynowBtn.text")); // NOI18N
        buynowBtn.setToolTipText(resourceMap.getString("buynowBtn.toolTipText")); // NOI18N
        buynowBtn.setBorderPainted(false);
        buynowBtn.setFocusable(false);
        buynowBtn.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        buynowBtn.setIconTextGap(2);
        buynowBtn.setMaximumSize(new java.awt.Dimension(103, 73));
        buynowBtn.setMinimumSize(new java.awt.Dimension(103, 73));
        buynowBtn.setName("buynowBtn"); // NOI18N
        buynowBtn.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
        toolBar.add(buynowBtn);

        // File popup whose items reuse the Actions menu actions; the look-and-feel code updates it
        // by hand, because a hidden popup is not part of any window's component tree.
        actionPopupMenu.setName("actionPopupMenu"); // NOI18N

        pextractMenuItem.setAction(actionMap.get("extractFiles")); // NOI18N
        pextractMenuItem.setText(resourceMap.getString("pextractMenuItem.text")); // NOI18N
        pextractMenuItem.setName("pextractMenuItem"); // NOI18N
        actionPopupMenu.add(pextractMenuItem);

        pdeleteMenuItem.setAction(actionMap.get("removeFiles")); // NOI18N
        pdeleteMenuItem.setText(resourceMap.getString("pdeleteMenuItem.text")); // NOI18N
        pdeleteMenuItem.setName("pdeleteMenuItem"); // NOI18N
        actionPopupMenu.add(pdeleteMenuItem);

        pencryptMenuItem.setAction(actionMap.get("encryptFiles")); // NOI18N
        pencryptMenuItem.setText(resourceMap.getString("pencryptMenuItem.text")); // NOI18N
        pencryptMenuItem.setName("pencryptMenuItem"); // NOI18N
        actionPopupMenu.add(pencryptMenuItem);

        jSeparator6.setName("jSeparator6"); // NOI18N
        actionPopupMenu.add(jSeparator6);

        pcopyMenuItem.setAction(actionMap.get("copyFiles")); // NOI18N
        pcopyMenuItem.setText(resourceMap.getString("pcopyMenuItem.text")); // NOI18N
        pcopyMenuItem.setName("pcopyMenuItem"); // NOI18N
        actionPopupMenu.add(pcopyMenuItem);

        ppasteMenuItem.setAction(actionMap.get("pasteFiles")); // NOI18N
        ppasteMenuItem.setText(resourceMap.getString("ppasteMenuItem.text")); // NOI18N
        ppasteMenuItem.setName("ppasteMenuItem"); // NOI18N
        actionPopupMenu.add(ppasteMenuItem);

        jSeparator12.setName("jSeparator12"); // NOI18N
        actionPopupMenu.add(jSeparator12);

        pviewMenuItem.setAction(actionMap.get("viewFiles")); // NOI18N
        pviewMenuItem.setText(resourceMap.getString("pviewMenuItm.text")); // NOI18N
        pviewMenuItem.setName("pviewMenuItm"); // NOI18N
        actionPopupMenu.add(pviewMenuItem);

        ppropsMenuItem.setAction(actionMap.get("propsFile")); // NOI18N
        ppropsMenuItem.setText(resourceMap.getString("ppropsMenuItem.text")); // NOI18N
        ppropsMenuItem.setName("ppropsMenuItem"); // NOI18N
        actionPopupMenu.add(ppropsMenuItem);

        // Folder popup, with extract and properties bound to extractDirs and propDir instead of
        // the file actions.
        actionDirPopupMenu.setName("actionDirPopupMenu"); // NOI18N

        newfolderMenuItem.setAction(actionMap.get("newFolder")); // NOI18N
        newfolderMenuItem.setText(resourceMap.getString("newfolderMenuItem.text")); // NOI18N
        newfolderMenuItem.setName("newfolderMenuItem"); // NOI18N
        actionDirPopupMenu.add(newfolderMenuItem);

        dextractMenuItem.setAction(actionMap.get("extractDirs")); // NOI18N
        dextractMenuItem.setText(resourceMap.getString("dextractMenuItem.text")); // NOI18N
        dextractMenuItem.setName("dextractMenuItem"); // NOI18N
        actionDirPopupMenu.add(dextractMenuItem);

        ddeleteMenuItem.setAction(actionMap.get("removeDirs")); // NOI18N
        ddeleteMenuItem.setText(resourceMap.getString("ddeleteMenuItem.text")); // NOI18N
        ddeleteMenuItem.setName("ddeleteMenuItem"); // NOI18N
        actionDirPopupMenu.add(ddeleteMenuItem);

        jSeparator13.setName("jSeparator13"); // NOI18N
        actionDirPopupMenu.add(jSeparator13);

        dcopyMenuItem.setAction(actionMap.get("copyDir")); // NOI18N
        dcopyMenuItem.setText(resourceMap.getString("dcopyMenuItem.text")); // NOI18N
        dcopyMenuItem.setName("dcopyMenuItem"); // NOI18N
        actionDirPopupMenu.add(dcopyMenuItem);

        dpasteMenuItem.setAction(actionMap.get("pasteFiles")); // NOI18N
        dpasteMenuItem.setText(resourceMap.getString("dpasteMenuItem.text")); // NOI18N
        dpasteMenuItem.setToolTipText(resourceMap.getString("dpasteMenuItem.toolTipText")); // NOI18N
        dpasteMenuItem.setName("dpasteMenuItem"); // NOI18N
        actionDirPopupMenu.add(dpasteMenuItem);

        jSeparator14.setName("jSeparator14"); // NOI18N
        actionDirPopupMenu.add(jSeparator14);

        dpropsMenuItem.setAction(actionMap.get("propDir")); // NOI18N
        dpropsMenuItem.setText(resourceMap.getString("dpropsMenuItem.text")); // NOI18N
        dpropsMenuItem.setName("dpropsMenuItem"); // NOI18N
        actionDirPopupMenu.add(dpropsMenuItem);

        tabbedPane.setName("tabbedPane"); // NOI18N

        // Gives the main panel, menu bar, status bar and toolbar to FrameView, which places them
        // in the frame.
        setComponent(mainPanel);
        setMenuBar(menuBar);
        setStatusBar(statusPanel);
        setToolBar(toolBar);
    }// </editor-fold>//GEN-END:initComponents

    /**
     * Load settings and make sure both menu and tool button are set 
     */
    private void setupLookAndFeel() {
        // The same action map that initComponents used, needed to bind the radio items created
        // here.
        javax.swing.ActionMap actionMap = org.jdesktop.application.Application.getInstance(
                com.tordebex.Main.class).getContext().getActionMap(ZipWindow.class, this);
        // Runs first: the license flags, the saved look and feel class and the history used below
        // all come from the preferences.
        loadSettings();
        if (licenseRegistered) {
            toolBar.remove(buynowBtn);
        }
        else {
            // For unregistered copies the buy button shows whole days left, e.g. 30 just after a
            // new trial starts, because a little under 31 days remain and getDaysLeft truncates.
            int daysLeft = getDaysLeft();
            buynowBtn.setText(daysLeft + " days left");
        }
        
        // Installed look and feels are listed before any switch and become the radio items below.
        UIManager.LookAndFeelInfo[] lfs = UIManager.getInstalledLookAndFeels();
        if (lookAndFeelName != null) {
            // restore from the saved settings
            try {
                // Switches only when the saved class differs from the active one; after a switch
                // each window and the two popups, which sit outside any window while hidden, are
                // updated to the new UI.
                if (!UIManager.getLookAndFeel().getClass().getName().equals(lookAndFeelName)) {
                    UIManager.setLookAndFeel(lookAndFeelName);
            
                    Window[] wins = JFrame.getWindows();
                    for (Window win: wins) {
                        SwingUtilities.updateComponentTreeUI(win);
                    }
                    
                    SwingUtilities.updateComponentTreeUI(actionPopupMenu);
                    SwingUtilities.updateComponentTreeUI(actionDirPopupMenu);
                }
            }
            catch (Exception e) {
                // If the saved class cannot be loaded or set, the name falls back to the active
                // look and feel, so the menu marks the one really in use and that name is saved on
                // exit.
                lookAndFeelName = UIManager.getLookAndFeel().getClass().getName();
            }
        }
        else {
            // No saved value: the active look and feel becomes the recorded one.
            lookAndFeelName = UIManager.getLookAndFeel().getClass().getName();
        }
        
        // One radio item per installed look and feel; its text is the display name and its action
        // command the class name, which setLookAndFeel reads back.
        lookAndFeelGroup = new ButtonGroup();
        for (UIManager.LookAndFeelInfo lf: lfs) {
            JRadioButtonMenuItem mi = new JRadioButtonMenuItem();
            mi.setSelected(lf.getClassName().equals(lookAndFeelName));
            // Hiding the action text keeps the shared action's name from replacing the text set
            // below.
            mi.setHideActionText(true);
            mi.setAction(actionMap.get("setLookAndFeel")); // NOI18N
            mi.setText(lf.getName());
            mi.setActionCommand(lf.getClassName());        
            lookAndFeelGroup.add(mi);
            lookandfeelMenu.add(mi);
        }
        // add SeaGlass if it is on the classpath
        try {
            // The SeaGlass look and feel is listed only if its class loads; Class.forName throws
            // when it is absent, and catching Throwable also covers linkage errors, leaving the
            // menu without it.
            String seaGlassClass = "com.seaglasslookandfeel.SeaGlassLookAndFeel";
            Class.forName(seaGlassClass);
            JRadioButtonMenuItem mi = new JRadioButtonMenuItem();
            mi.setSelected(seaGlassClass.equals(lookAndFeelName));
            mi.setHideActionText(true);
            mi.setAction(actionMap.get("setLookAndFeel")); // NOI18N
            mi.setText("SeaGlass");
            mi.setActionCommand("com.seaglasslookandfeel.SeaGlassLookAndFeel");
            lookAndFeelGroup.add(mi);
            lookandfeelMenu.add(mi);
        }
        catch (Throwable e) {
            // seaglass is not installed
        }
        
        // Plain File View starts selected to match the initial viewStyle; the action commands
        // equal the strings viewStyle holds.
        fileViewItem = new JRadioButtonMenuItem();
        fileViewItem.setSelected(true);
        fileViewItem.setHideActionText(true);
        fileViewItem.setAction(actionMap.get("changeViewStyle"));
        fileViewItem.setText("Plain File View");
        fileViewItem.setActionCommand("File View");
        viewStyleGroup.add(fileViewItem);
        styleMenu.add(fileViewItem);
        folderViewItem = new JRadioButtonMenuItem();
        folderViewItem.setSelected(false);
        folderViewItem.setHideActionText(true);
        folderViewItem.setAction(actionMap.get("changeViewStyle"));
        folderViewItem.setText("Folder View");
        folderViewItem.setActionCommand("Folder View");
        viewStyleGroup.add(folderViewItem);
        styleMenu.add(folderViewItem);

        // Keeps the resource icon for setStatusDone and starts with a bare status label.
        statusIcon = statusMessageLabel.getIcon();
        statusMessageLabel.setIcon(null);
        
        // No archive is open yet; with enabled false, setArchiveMenusEnabled stops before touching
        // currentArchive.
        setArchiveMenusEnabled(false);
        setSaveEnabled(false);
    }
    
    public int fontSizeDiff() {
        return fontSizeDiff;
    }
    
    /**
     * Removes any earlier copy first, so reopening a file moves it to the front instead of listing
     * it twice; the list is not capped here, but saveSettings keeps only the first 10.
     */
    private void addRecentFile(String path) {
        recentFiles.remove(path);
        recentFiles.add(0, path);
    }
    
    /**
     * Load lookfeel name and recent files from preferences
     */
    private void loadSettings() {
        // Any exception while reading, including failure to open the store, ends in disabling the
        // history menu; values read before the failure stay set.
        try {
            preferences = SettingsStore.open();
            lookAndFeelName = preferences.getString(LOOKFEEL_KEY, null);
            fontSizeDiff = preferences.getInt(LOOKFEEL_FONTDIFF_KEY, 0);
            workDirUpdate = preferences.getString(WORKDIR_UPDATE_KEY, null);
            workDirExtract = preferences.getString(WORKDIR_EXTRACT_KEY, null);
            workDirOpen = preferences.getString(WORKDIR_OPEN_KEY, null);
            // The check box shows the inverse: checked means changes wait for a save.
            syncOnSave = preferences.getBoolean(OPTION_DOSYNC_KEY, false);
            doAsyncedMenuItem.setSelected(!syncOnSave);
            licenseAccepted = preferences.getBoolean(LICENSE_ACCEPTED_KEY, false);
            licenseRegistered = preferences.getBoolean(LICENSE_REGISTERED_KEY, false);
            registerTo = preferences.getString(LICENSE_REGISTER_TO_KEY, "");
            registerKey = preferences.getString(LICENSE_REGISTER_KEY_KEY, "");
            // -2 means no trial period has been recorded yet
            expireTime = preferences.getLong(TIME_EXPIRED_KEY, -2);
            
            // When no expiry is stored, the trial end is set to now plus 31 days and saved at
            // once, so a restart does not begin a new trial.
            Calendar c = Calendar.getInstance();
            if (expireTime == -2) { 
                // start a 31 day trial
                c.add(Calendar.DAY_OF_MONTH, 31);
                expireTime = c.getTimeInMillis();
                preferences.setLong(TIME_EXPIRED_KEY, expireTime);
                preferences.save();
            }
            // With no stored history the method returns before the listener and menu items are
            // built.
            int recent = preferences.getInt(HISTORY_TOTAL_KEY, 0);
            if (recent == 0) {
                return;
            }
            
            // One listener serves every history item, and it acts only for items in
            // recentMenuItems.
            ActionListener historyListener = new ActionListener () {
                @Override
                public void actionPerformed(ActionEvent e) {
                    if (recentMenuItems.contains(e.getSource())) {
                        try {
                            // The item was created with the path as its text and no action command
                            // of its own, so getActionCommand returns that text, which is the file
                            // path.
                            openArchiveFile(new File(e.getActionCommand()), null);
                        }
                        catch (IOException ex) {
                            error(ex, "Open archive failed.");
                        }
                    }
                }
            };
            
            // Reads history0 up to history(recent-1) in order, so the menu lists the newest first;
            // keys missing from the store yield the _NONE_ default and are skipped.
            for (int i = 0; i < recent; ++i) {
                String path = preferences.getString(HISTORY_KEY + i, "_NONE_");
                if (!"_NONE_".equals(path)) {
                    JMenuItem mItem = new JMenuItem(path);
                    mItem.addActionListener(historyListener);
                    historyMenu.add(mItem);
                    recentFiles.add(path);
                    recentMenuItems.add(mItem);
                }
            }
        }
        catch (Exception e) {
            historyMenu.setEnabled(false);
        }
    }

    /**
     * Saves look and feel, working directories and recent files to the
     * settings store. Called when the application exits.
     */
    private void saveSettings() {
        // Writes the options and chooser folders, then the history; the finally block saves the
        // store even if one of the writes throws, so values set before the failure still reach
        // disk.
        try {
            preferences.setString(LOOKFEEL_KEY, lookAndFeelName);
            preferences.setInt(LOOKFEEL_FONTDIFF_KEY, fontSizeDiff);
            preferences.setBoolean(OPTION_DOSYNC_KEY, syncOnSave);
            
            // Folders come from the lazily created extractor, updator and open chooser, so a
            // folder is written only if that dialog was used in this session; otherwise the stored
            // value stays.
            if (extractor != null) {
                File tempDir = extractor.currentDir();
                if (tempDir != null) {
                    preferences.setString(WORKDIR_EXTRACT_KEY, tempDir.toString());
                }
            }
            if (updator != null) {
                File tempDir = updator.currentDir();
                if (tempDir != null) {
                    preferences.setString(WORKDIR_UPDATE_KEY, tempDir.toString());
                }
            }
            if (openFileChooser != null) {
                File tempDir = openFileChooser.getCurrentDirectory();
                if (tempDir != null) {
                    preferences.setString(WORKDIR_OPEN_KEY, tempDir.toString());
                }
            }
            // At most 10 paths are kept: with 14 recent files, history0 to history9 are written
            // and the total is set to 10, so older keys left in the store are never read.
            int recent = Math.min(recentFiles.size(), 10);
            for (int i = 0; i < recent; ++i) {
                preferences.setString(HISTORY_KEY + i, recentFiles.get(i));
            }
            preferences.setInt(HISTORY_TOTAL_KEY, recent);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            try {
                preferences.save();
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Action
    public void showAboutBox() {
        if (aboutBox == null) {
            JFrame mainFrame = Main.getApplication().getMainFrame();
            aboutBox = new AboutBox(mainFrame);
        }
        aboutBox.setVisible(true);
    }
    
    @Action
    public void setLookAndFeel() {
        // Reads the chosen class name from the selected radio item and switches only if it differs
        // from the current one.
        String lookfeel = lookAndFeelGroup.getSelection().getActionCommand();
        
        try {
            if (!lookAndFeelName.equals(lookfeel)) {
                UIManager.setLookAndFeel(lookfeel);
                lookAndFeelName = lookfeel;
      
                // Updates every window; the choosers and popups are not windows while hidden, so
                // they are updated one by one below, as are the extractor and updator.
                Window[] wins = JFrame.getWindows();
                for (Window win: wins) {
                    SwingUtilities.updateComponentTreeUI(win);
                }
                
                if (newFileChooser != null) {
                    SwingUtilities.updateComponentTreeUI(newFileChooser);
                }
                if (openFileChooser != null) {
                    SwingUtilities.updateComponentTreeUI(openFileChooser);
                }
                if (extractor != null) {
                    SwingUtilities.updateComponentTreeUI(extractor);
                }
                if (updator != null) {
                    SwingUtilities.updateComponentTreeUI(updator);
                }
                if (actionPopupMenu != null) {
                    SwingUtilities.updateComponentTreeUI(actionPopupMenu);
                }
                if (actionDirPopupMenu != null) {
                    SwingUtilities.updateComponentTreeUI(actionDirPopupMenu);
                }
            }
        }
        catch (Exception e) {
            // On failure lookAndFeelName keeps the previous class, because it is assigned only
            // after setLookAndFeel succeeds.
            error(e, "SetLookAndFeel");
        }
    }

    @Action
    public void showToolBar() {
        // The check box state is read after the click has already toggled it.
        toolBar.setVisible(toolbarCheckBoxMenuItem.getState());
    }
    
    @Action
    public void showStatusPanel() {
        statusPanel.setVisible(statuspanelCheckBoxMenuItem.getState());
    }
    
    /**
     * Pushes viewStyle to every open panel, the table view for File View and the secondary view
     * for Folder View, then matches the view toggle button to the current panel and enables folder
     * actions only in folder view.
     */
    private void applyViewStyle() {
        boolean fileView = "File View".equals(viewStyle);

        // view style 1: plain file view, 2: folder view
        for (ContentPanel panel : openArchives.values()) {
            if (fileView) {
                panel.showView(ContentPanel.VIEW_TABLE);
            }
            else if ("Folder View".equals(viewStyle)) {
                panel.showView(ContentPanel.VIEW_SECONDARY);
            }
        }
        
        if (currentArchive != null) {
            // The toggle stays pressed only if the current panel still shows an entry viewer for
            // the active view side.
            viewTButton.setSelected(currentArchive.getViewMode(isFileViewSelected()) != FileTablePanel.VIEW_NONE);
        }
        // Folder actions need the folder view, so the file view turns them off.
        setTreeActionsEnabled(!fileView);
        setStatus("");
        mainPanel.validate();
    }
    
    /**
     * Switches all open archives between the plain file view and the folder
     * view, as selected by the user.
     */
    @Action
    public void changeViewStyle() {
        // Returns early when the chosen style equals viewStyle, so a repeated click on the
        // selected item does no work.
        String style = viewStyleGroup.getSelection().getActionCommand();
        
        if (style.equals(viewStyle)) {
            return;
        }
        else {
            viewStyle = style;
        }

        applyViewStyle();
    }
   
    /**
     * Reads the radio group directly rather than viewStyle; the two agree once changeViewStyle has
     * run.
     */
    private boolean isFileViewSelected() {
        return "File View".equals(viewStyleGroup.getSelection().getActionCommand());
    }
    
    /**
     * Reloads the current panel after the archive changed; the caller must make sure an archive is
     * open.
     */
    void refreshArchive() {
        currentArchive.refresh();
        updateTotalInfo();
        mainPanel.validate();
    }
    
    @Action
    public void triggerViewStyle() {
        // Selects the other style's item, which the button group turns into a switch, then runs
        // changeViewStyle to apply it; from file view this selects Folder View, and the next click
        // goes back.
        boolean isSelected = isFileViewSelected();
        folderViewItem.setSelected(isSelected);
        fileViewItem.setSelected(!isSelected);
        changeViewStyle();
    }
    
    /**
     * Opening runs on a new thread between glassPane.start and stop, so the caller returns at
     * once; a file already present in openArchives is refused with a message instead.
     */
    private void openArchiveFile(final File file, final FileFilter fileFilter) 
        throws IOException {
        
        if (isArchiveOpen(file)) {
            JOptionPane.showMessageDialog(
                    getMainWindow(),
                    "Archive [" + file.getPath() + "] has been opened already.",
                    "Open Archive",
                    JOptionPane.ERROR_MESSAGE,
                    null);
            return;
        }
        
        Thread thread = new Thread (new Runnable() {
            @Override
            public void run() {
                try {
                    glassPane.start();
                    // Name matching ignores case, e.g. BACKUP.TGZ is matched as .tgz.
                    String lowName = file.getName().toLowerCase(Locale.ENGLISH);
                    AbstractArchive archive = null;
                    
                    // A filter chosen in the open chooser picks the format, but only when the name
                    // fits that format; otherwise archive stays null and the name-based detection
                    // below decides.
                    if (fileFilter != null) {
                        if (fileFilter == zipFilter) {
                            archive = ZipArchive.openFile(file);
                        }
                        else if (fileFilter == tarFilter) {
                            if (lowName.endsWith(".tar") || lowName.endsWith(".tar.gz") ||
                                lowName.endsWith(".tgz") || lowName.endsWith(".tar.bz2") ||
                                lowName.endsWith(".tbz") || lowName.endsWith(".tar.lzma") ||
                                lowName.endsWith(".tlz") || lowName.endsWith(".tb2")) {
                                archive = TarArchive.open(file, ZipWindow.this);
                            }
                        }
                        else if (fileFilter == cpioFilter) {
                            if (lowName.endsWith(".cpio") || lowName.endsWith(".cpio.bz2") ||
                                lowName.endsWith(".cpio.gz") || lowName.endsWith(".cpgz")) {
                                archive = CpioArchive.open(file);
                            }
                            else if (lowName.endsWith(".ar") || lowName.endsWith(".ar.gz") ||
                                    lowName.endsWith(".ar.bz2")) {
                                archive = ArArchive.open(file);
                            }
                        }
                        else if (fileFilter == pack200Filter) {
                            if (lowName.endsWith(".pack.gz") || lowName.endsWith(".pack")) {
                                archive = Pack200Archive.open(file, ZipWindow.this);
                            }
                        }
                        else if (fileFilter == compressedFilter) {
                            if (lowName.endsWith(".gz")) {
                                archive = GzipFile.open(file);
                            }
                            else if (lowName.endsWith(".bz2")) {
                                archive = Bzip2File.open(file);
                            }
                            else if (lowName.endsWith(".lzma")) {
                                archive = LzmaFile.open(file);
                            }
                        }
                    }

                    // Name-based detection. Order matters because a longer suffix also ends in a
                    // shorter one: x.pack.gz and x.tar.gz are caught before the plain .gz test, so
                    // they open as Pack200 and tar rather than as single gzip files.
                    if (archive == null) {
                        if (lowName.endsWith(".zip") || lowName.endsWith(".jar")) {
                            archive = ZipArchive.openFile(file);
                        }
                        else if (lowName.endsWith(".pack.gz") || lowName.endsWith(".pack")) {
                            archive = Pack200Archive.open(file, ZipWindow.this);
                        }
                        else if (lowName.endsWith(".tar") || lowName.endsWith(".tar.gz") || 
                                lowName.endsWith(".tgz") || lowName.endsWith(".tar.bz2") || 
                                lowName.endsWith(".tbz") || lowName.endsWith(".tar.lzma") ||
                                lowName.endsWith(".tlz") || lowName.endsWith(".tb2")) {
                            archive = TarArchive.open(file, ZipWindow.this);
                        }
                        else if (lowName.endsWith(".cpio") || lowName.endsWith(".cpio.bz2") ||
                                lowName.endsWith(".cpio.gz") || lowName.endsWith(".cpgz")) {
                            archive = CpioArchive.open(file);
                        }
                        else if (lowName.endsWith(".ar") || lowName.endsWith(".ar.gz") ||
                                lowName.endsWith(".ar.bz2")) {
                            archive = ArArchive.open(file);
                        }
                        else if (lowName.endsWith(".gz")) {
                            archive = GzipFile.open(file);
                        }
                        else if (lowName.endsWith(".bz2")) {
                            archive = Bzip2File.open(file);
                        }
                        else if (lowName.endsWith(".lzma")) {
                            archive = LzmaFile.open(file);
                        }
                        else {
                            // Any other name, including one without an extension, is tried as ZIP.
                            archive = ZipArchive.openFile(file);
                        }
                    }
                    
                    // Assigned before setArchiveMenusEnabled(true) runs, because that method reads
                    // the current archive to decide on the read-only and encryption controls.
                    currentArchive = addArchiveTab(archive);
                    
                    applyViewStyle();
                    setArchiveMenusEnabled(true);
                    setTitle(lowName);
                    // The absolute path is recorded, and the history listener later reopens
                    // exactly that path.
                    addRecentFile(file.getAbsolutePath()); 
                    updateTotalInfo();
                }
                catch (IOException e) {
                    glassPane.stop();
                    error(e, "Openning archive:" + file.getPath());
                }
                finally {
                    glassPane.stop();
                }
            }
        });
        
        thread.start();
    }
    
    @Action
    public void openArchive() {
        
        // The chooser is built once with all five open filters and ZIP preselected; later calls
        // clear the previous selection so the last file is not offered again.
        if (openFileChooser == null) {
            openFileChooser = new JFileChooser ();
            if (workDirOpen != null) {
                File tempDir = new File(workDirOpen);
                if (tempDir.exists()) {
                    openFileChooser.setCurrentDirectory(tempDir);
                }
            }
            openFileChooser.addChoosableFileFilter(zipFilter);
            openFileChooser.addChoosableFileFilter(tarFilter);
            openFileChooser.addChoosableFileFilter(cpioFilter);
            openFileChooser.addChoosableFileFilter(compressedFilter);
            openFileChooser.addChoosableFileFilter(pack200Filter);
            openFileChooser.setFileFilter(zipFilter);
        }
        else {
            openFileChooser.setSelectedFile(new File(""));
        }
        
        if (openFileChooser.showOpenDialog(getMainWindow()) != JFileChooser.APPROVE_OPTION) {
            // user cancel
            return;
        }
        
        File file = openFileChooser.getSelectedFile();
        try {
            // The selected filter instance is passed on so openArchiveFile can compare it by
            // reference.
            openArchiveFile(file, openFileChooser.getFileFilter());
        }
        catch (Throwable e) {
            error(e, "Openning archive failed");
        }
    }
    
    /**
     * Closes the current archive. If it has unsaved changes, they are written
     * in a separate thread before the archive is closed.
     */
    @Action
    public void closeArchive() {
        // Without changes the archive is closed on the calling thread and its tab removed even if
        // closing throws; with changes, closing also writes them, so it runs on a thread named
        // close behind the glass pane.
        if (currentArchive == null) {
            return;
        }
        else if (!currentArchive.hasChanges()) {
            try {
                currentArchive.closeArchive();
            }
            catch (Exception e) {
                error(e, "Close archive");
            }
            finally {
                removeArchiveTab(currentArchive);
            }
        }
        else {
            new Thread (new Runnable () {
                @Override
                public void run () {
                    try {
                        glassPane.start();
                        currentArchive.closeArchive();
                    }
                    catch (FileReplaceException fre) {
                        // FileReplaceException reports that the original could not be replaced;
                        // its message carries the file the changes went to instead.
                        error(fre,
                                "<html>Failed to overwrite <" + 
                                currentArchive.getArchive().toString() + 
                                ">.<br>The file might be in use by other application.<br> " +
                                "Saved the change(s) to " + fre.getMessage() + "</html>",
                                "Save failed");
                    }
                    catch (IOException e) {
                        error(e, "closing archive");
                    }
                    finally {
                        glassPane.stop();
                        // The tab is removed in every outcome, so the archive leaves the window
                        // even if saving failed.
                        removeArchiveTab(currentArchive);
                    }
                }
            }, "close").start();
        }
    }
    
    @Action
    public void newArchive() {
        // The new-archive chooser has no accept-all filter, so a format is chosen each time; it
        // starts in the saved open folder if that folder still exists.
        if (newFileChooser == null) {
            newFileChooser = new JFileChooser ();
            if (workDirOpen != null) {
                File tempDir = new File(workDirOpen);
                if (tempDir.exists()) {
                    newFileChooser.setCurrentDirectory(tempDir);
                }
            }
            newFileChooser.setAcceptAllFileFilterUsed(false);
            newFileChooser.addChoosableFileFilter(zipFilter);
            newFileChooser.addChoosableFileFilter(tarOnlyFilter);
            newFileChooser.addChoosableFileFilter(tarGzFilter);
            newFileChooser.addChoosableFileFilter(tarBz2Filter);
            newFileChooser.addChoosableFileFilter(tarLzmaFilter);
            newFileChooser.addChoosableFileFilter(pack200Filter);
            newFileChooser.setFileFilter(zipFilter);
        }
        else {
            newFileChooser.setSelectedFile(new File(""));
        }
        
        if (newFileChooser.showDialog(getMainWindow(), "New Archive") != JFileChooser.APPROVE_OPTION) {
            // user cancel
            return;
        }

        File file = newFileChooser.getSelectedFile();
        AbstractArchive archive = null;
        try {
            boolean update = true;
            FileFilter fileFilter = newFileChooser.getFileFilter();
            // Each branch appends the default extension when the typed name lacks one the filter
            // accepts, e.g. data becomes data.zip, and backup with the BZIP2 tar filter becomes
            // backup.tbz, while backup.tar.bz2 is kept.
            if (fileFilter == zipFilter) {
                if (!file.getPath().endsWith(".zip") && !file.getPath().endsWith(".jar")) {
                    file = new File(file.getPath() + ".zip");
                }
                archive = ZipArchive.createFile(file);
            }
            else if (fileFilter == pack200Filter) {
                if (!file.getPath().endsWith(".pack") && !file.getPath().endsWith(".pack.gz")) {
                    file = new File(file.getPath() + ".pack.gz");
                }
                // Pack200 can be made from an existing Jar or started empty; choosing the first
                // option returns 0, and any other answer, including closing the dialog, creates an
                // empty pack.
                Object[] options = {"Yes, pack my existing Jar", "No, pack with new files"};
                // pack from existing Jar otherwise add new files
                if (0 == JOptionPane.showOptionDialog(getMainWindow(), 
                        "<html>Do you have an existing Jar file to pack? or create<br>a new pack file with new file(s)</html>",
                        "New Pack200",
                        JOptionPane.YES_NO_OPTION,
                        JOptionPane.QUESTION_MESSAGE,
                        null,
                        options,
                        options[0])) {
                    JFileChooser fc = new JFileChooser();
                    // Start folder for the Jar chooser: the open chooser's folder if that chooser
                    // exists, else the saved open folder.
                    File startDir = null;
                    if (openFileChooser != null) {
                        startDir = openFileChooser.getCurrentDirectory();
                    }
                    else if (workDirOpen != null) {
                        startDir = new File(workDirOpen);
                    }
                    if (startDir != null) {
                        fc.setCurrentDirectory(startDir);
                    }

                    // Cancelling the Jar choice abandons the new archive before anything is
                    // created.
                    if (JFileChooser.CANCEL_OPTION == fc.showOpenDialog(getMainWindow())) {
                        return;
                    }
                    archive = Pack200Archive.createFrom(file, fc.getSelectedFile(), this);
                    // the pack is made from the chosen Jar, so no files are added afterwards
                    update = false;
                }
                else {
                    archive = Pack200Archive.create(file, this);
                }
            }
            else {
                if (fileFilter == tarOnlyFilter) {
                    if (!file.getPath().endsWith(".tar")) {
                        file = new File(file.getPath() + ".tar");
                    }
                }
                else if (fileFilter == tarGzFilter) {
                    if (!file.getPath().endsWith(".tgz") && !file.getPath().endsWith(".tar.gz")) {
                        file = new File(file.getPath() + ".tgz");
                    }
                }
                else if (fileFilter == tarBz2Filter) {
                    if (!file.getPath().endsWith(".tbz") && !file.getPath().endsWith(".tb2") &&
                        !file.getPath().endsWith(".tar.bz2")) {
                        file = new File(file.getPath() + ".tbz");
                    }
                }
                else if (fileFilter == tarLzmaFilter) {
                    if (!file.getPath().endsWith(".tlz") && !file.getPath().endsWith(".tar.lzma")) {
                        file = new File(file.getPath() + ".tlz");
                    }
                }
                // All four tar filters end here; only the appended extension differs between them.
                archive = TarArchive.create(file);
            }
            // The new archive gets a tab and becomes current, as in openArchiveFile.
            currentArchive = addArchiveTab(archive);
            applyViewStyle();
            setArchiveMenusEnabled(true);
            setTitle(file.getName());
            addRecentFile(file.getAbsolutePath());
            
            // Except for a pack built from a Jar, the dialog for adding content follows at once,
            // with the added files written immediately.
            if (update) {
                addFilesToArchive(true);
            }
        }
        catch (Throwable e) {
            error(e, "New archive");
        }
    }
    
    @Action
    public void syncArchie() {
        // Nothing to do without an open archive or without unsaved changes.
        if ((currentArchive == null) || !currentArchive.hasChanges()) {
            return;
        }
            
        new Thread (new Runnable () {
            @Override
            public void run () {
                glassPane.start();
                try {
                    currentArchive.saveArchive();
                    setSaveEnabled(false);
                    // After saving, a clipboard that points at this archive is dropped and paste
                    // is disabled, then the panel is reloaded.
                    clipboard.clearIfArchive(currentArchive.getArchive());
                    refreshArchive();        
                }
                catch (FileReplaceException fre) {
                    error(fre,
                            "<html>Failed to overwrite <" + 
                            currentArchive.getArchive().toString() + 
                            ">.<br>The file might be in use by other application.<br> " +
                            "Saved the change(s) to " + fre.getMessage() + "</html>",
                            "Save failed");
                }
                catch (IOException e) {
                    error(e, "Sync archive");
                }
                finally {
                    glassPane.stop();
                }
            }
        }, "sync").start();
    }

    /**
     * Reuses one save chooser; on first use it starts in the open chooser's folder, or else the
     * saved open folder, if it exists. Returns null when the user cancels.
     */
    private File chooseSaveFile() {
        if (saveFileChooser == null) {
            saveFileChooser = new JFileChooser ();
            File startDir = null;
            if (openFileChooser != null) {
                startDir = openFileChooser.getCurrentDirectory();
            }
            else if (workDirOpen != null) {
                startDir = new File(workDirOpen);
            }
            if (startDir != null && startDir.exists()) {
                saveFileChooser.setCurrentDirectory(startDir);
            }
        }
        else {
            saveFileChooser.setSelectedFile(new File(""));
        }
            
        if (JFileChooser.APPROVE_OPTION == saveFileChooser.showSaveDialog(getMainWindow())) {
            return saveFileChooser.getSelectedFile();
        }
        else {
            return null;
        }
    }
    
    /**
     * Saves the current archive to a new file chosen by the user.
     */
    @Action
    public void saveasArchie() {
        // Without an archive object behind the current panel there is nothing to save.
        if ((currentArchive == null) || (currentArchive.getArchive() == null)) {
            return;
        }
        
        File target = null;
        if (null != (target = chooseSaveFile())) {
            final File t = target;
            // The old file is captured before saveAs, because afterwards the archive reports the
            // new file and renameArchiveKey needs the old key to remove.
            final File oldFile = currentArchive.getArchive().getFile();
            new Thread (new Runnable () {
                @Override
                public void run () {
                    glassPane.start();
                    try {
                        currentArchive.getArchive().saveAs(t);
                        setSaveEnabled(false);
                        clipboard.clearIfArchive(currentArchive.getArchive());
                        refreshArchive();
                        // Re-keys openArchives under the new file, so opening the new path again
                        // is refused while the old path can be opened anew.
                        renameArchiveKey(currentArchive, oldFile);
                        setTitle(t.getName());
                        addRecentFile(t.getAbsolutePath());
                    }
                    catch (FileReplaceException fre) {
                        error(fre,
                                "<html>Failed to overwrite <" + 
                                currentArchive.getArchive().toString() + 
                                ">.<br>The file might be in use by other application.<br> " +
                                "Saved the change(s) to " + fre.getMessage() + "</html>",
                                "Save failed");
                    }
                    catch (IOException e) {
                        error(e, "Sync archive");
                    }
                    finally {
                        glassPane.stop();
                    }
                }
            }, "sync").start();
        }
    }
    
    /**
     * Extract the files in current selection (or current directory) to a 
     * folder specified by user.
     *
     */
    @Action
    public void extractFiles() {
        // File view passes no base folder and false; folder view passes the folder selected there
        // and true.
        if (extractor == null) {
            extractor = new Extractor(this);
        }

        try {
            if (isFileViewSelected()) {
                extractor.extract(currentArchive.getArchive(), null, getSelectedEntries(), false);
            }
            else {
                extractor.extract(currentArchive.getArchive(), getSelectedDirectory(), getSelectedEntries(), true);
            }
        }
        catch (Exception e) {
            error(e, "Extract files");
        }
    }
    
    /**
     * Add files (or folder) specified to an archive. In the folder view,
     * files are added to the selected folder if there is one.
     */
    private void addFilesToArchive(boolean doSync) {
        // Folder view adds into the selected folder when there is one, and otherwise behaves like
        // file view and adds to the archive as a whole.
        if (updator == null) {
            updator = new Updator(this);
        }

        boolean doRefresh = false;
        try {
            if (isFileViewSelected()) {
                doRefresh = updator.update(currentArchive.getArchive(), doSync);
            }
            else {
                EntryNode dir = getSelectedDirectory();
                if (dir == null) {
                    doRefresh = updator.update(currentArchive.getArchive(), doSync);
                }
                else {
                    doRefresh = updator.update(currentArchive.getArchive(), dir, doSync);
                }
            }
        }
        catch (Exception e) {
            error(e, "Add files");
        }
        finally {
            if (doRefresh) {
                // When files were added, the save controls are enabled only if the change was not
                // already written; e.g. doSync false with an accepted add turns Save on.
                setSaveEnabled(!doSync);
            }
        }
    }
    
    @Action
    public void addFiles() {
        // Uses the user's sync option; newArchive instead passes true.
        addFilesToArchive(this.syncOnSave);
    }

    /**
     * Remove selected files/dirs from this archive after confirmation.
     */
    @Action
    public void removeFiles() {
        // Nothing is deleted without a selection and a Yes in the confirmation.
        EntryNode[] selected = getSelectedEntries();
        if ((selected == null) || (selected.length == 0)) {
            JOptionPane.showMessageDialog(getMainWindow(), 
                    " No file is selected",
                    "Info", JOptionPane.PLAIN_MESSAGE);
            return;
        }

        Object[] options = {"OK", "CANCEL"};
        if (JOptionPane.YES_OPTION == JOptionPane.showConfirmDialog(
                null,
                "Are you sure you want to delte the selected file(s) and/or folder(s)?", 
                "Confirm File Delete",
                JOptionPane.YES_NO_OPTION)) {
            try {
                currentArchive.getArchive().deleteEntries(selected);
                updateTotalInfo();
            }
            catch (IOException e) {
                error(e, "Delete files");
            }
            finally {
                // even if there's something wrong, we should still enable saving
                // since some files has been deleted.
                setSaveEnabled(true);
            }
        }
    }

    /**
     * Applies the absolute offset, not a delta, to every open panel, then revalidates the layout.
     */
    private void applyFontSize(int sizeDiff) {
        for (ContentPanel cp : openArchives.values()) {
            cp.applyFontSize(sizeDiff);
        }
        mainPanel.validate();
    }
    
    @Action
    public void increaseTextSize() {
        // Pre-increment passes the new value: starting from 0, two increases pass 1 and then 2;
        // resetTextSize goes back to 0.
        applyFontSize(++fontSizeDiff);
    }
    
    @Action
    public void decreaseTextSize() {
        applyFontSize(--fontSizeDiff);
    }
    
    @Action
    public void resetTextSize() {
        fontSizeDiff = 0;
        applyFontSize(0);
    }
    
    @Action
    public void encryptFiles() {
        // The selection is read on the calling thread; the password dialog and the encryption run
        // on the Encryptor thread so the window stays responsive.
        final EntryNode[] selected = getSelectedEntries();
        if ((selected == null) || (selected.length == 0)) {
            JOptionPane.showMessageDialog(getMainWindow(), 
                    " No file(s) has been selected",
                    "Info", JOptionPane.PLAIN_MESSAGE);
            return;
        }

        new Thread (new Runnable () {
            @Override
            public void run () {
                AesCipher.AesStrength defaultStrength = AesCipher.AesStrength.AES_128;
                // The value from getPassword is offered as the preset password. openEntryStream
                // stores entered passwords through setPassword, so a password used for reading is
                // suggested here.
                char[] defaultAesPass = currentArchive.getArchive().getPassword();

                // Nothing happens unless the dialog is confirmed; its password and strength then
                // apply to every selected entry.
                Encryptor encryptor = new Encryptor(getMainWindow());
                if (encryptor.showDialog(defaultAesPass)) {
                    char[] password = encryptor.getPassword();
                    AesCipher.AesStrength strength = encryptor.getStrength();
                    glassPane.start();
                    try {
                        // Each selected entry is handled on its own: entries already AES-encrypted
                        // are reported and skipped, the others are encrypted, and an IOException
                        // on one is printed before the loop moves on to the next.
                        for (EntryNode entry : selected) {
                            // 99 is the compression method of AES encrypted entries
                            if (entry.getCompressionMethod() == ZipFormat.COMPRESSION_AES) {
                                JOptionPane.showMessageDialog(getMainWindow(), 
                                        entry.getPath() + " has already ben encrypted!",
                                        "Info", JOptionPane.PLAIN_MESSAGE);
                            }
                            else {
                                try {
                                    while (true) {
                                        try {
                                            // A ZipCryptoException asks for a new password and
                                            // retries the same entry; that password stays in use
                                            // for the remaining entries, and cancelling gives up
                                            // on this entry only.
                                            currentArchive.getArchive().encryptEntry(entry, password, strength);
                                            break;
                                        }
                                        catch (ZipCryptoException zce) {
                                            zce.printStackTrace();
                                            // ask password again
                                            password = new Password(getMainWindow()).getPassword();
                                            if (password == null) {
                                                break;
                                            }
                                        }
                                    }
                                }
                                catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                    finally {
                        // Saving is enabled afterwards whether or not any entry changed.
                        glassPane.stop();
                        setSaveEnabled(true);
                    }
                }
            }
        }, "Encryptor").start();
    }

    boolean isSyncOnSave() {
        return syncOnSave;
    }
    
    @Action
    public void syncedUpdate() {
        // A checked item means deferred saving, so the option is its inverse; switching to
        // immediate sync writes pending changes right away.
        syncOnSave = !doAsyncedMenuItem.isSelected();

        if (syncOnSave) {
            syncArchie();
        }
    }
    
    /**
     * Get an input stream for an entry. If the entry has been encrypted, user 
     * will be prompted to enter the password.
     * 
     * @param entry
     * @return the input stream, or null if the password prompt is canceled
     *         or the AES type is not supported.
     * @throws IOException 
     */
    InputStream openEntryStream(EntryNode entry) throws IOException {
        // For an AES entry, loops until a stream opens: with no stored password it asks for one
        // and stores it on the archive, and a ZipCryptoException from a wrong password asks again.
        // Cancelling either prompt, or an unsupported AES type, returns null. Other entries open
        // directly.
        InputStream in = null;
        
        // 99 is the compression method of AES encrypted entries
        if (entry.getCompressionMethod() == ZipFormat.COMPRESSION_AES) {
            while (true) {
                try {
                    // A password stored on the archive by an earlier read is tried first without
                    // asking.
                    if (currentArchive.getArchive().getPassword() == null) {
                        char[] password = new Password(getMainWindow()).getPassword();
                        if (password != null) {
                            currentArchive.getArchive().setPassword(password);
                        }
                        else {
                            break;
                        }
                    }
                    in = currentArchive.getArchive().openStream(entry);
                    break;
                }
                catch (ZipCryptoException zce) {
                    // An unsupported AES variant cannot be cured by another password, so the loop
                    // ends with a message showing the key bits.
                    if (zce.getType() == ZipCryptoException.UNSUPPORTED_AES) {
                        JOptionPane.showMessageDialog(getMainWindow(), 
                                "AES type is not supported: " + entry.getPath() + ", AES.bits=" + ((ZipFileEntry)entry).getAesInfo().getBits(),
                                "Info", JOptionPane.PLAIN_MESSAGE);
                        in = null;
                        break;
                    }
                    zce.printStackTrace();
                    // ask password again
                    char[] password = new Password(getMainWindow()).getPassword();
                    if (password == null) {
                        break;
                    }
                    // The new password replaces the stored one for the next attempt and for later
                    // entries.
                    currentArchive.getArchive().setPassword(password);
                }
            }
        }
        else {
            in = currentArchive.getArchive().openStream(entry);
        }
        
        return in;
    }

    /**
     * Copies the entry into the archive's temp folder under its own path, then opens the copy
     * either as a nested archive or with the desktop's default application.
     */
    public void viewFile(EntryNode entry) {
        if (entry == null) {
            return;
        }

        InputStream input = null;
        try {
            input = openEntryStream(entry);
            if (input == null) {
                return;
            }

            // The output path is the temp folder plus the entry path, e.g. docs/a.txt becomes
            // temp/docs/a.txt; missing parent folders are created below.
            File out = new File(currentArchive.getArchive().getTempDir(), entry.getPath());
            File base = new File(currentArchive.getArchive().getTempDir(), ".");
            // Refuses entry paths that resolve outside the temp folder, such as ../x, before
            // anything is written.
            if (!isInsideDir(base, out)) {
                throw new IOException("Invalid entry path: " + entry.getPath());
            }
            File parent = out.getParentFile();
            if (!parent.exists()) {
                parent.mkdirs();
            }
            out.createNewFile();

            StreamUtil.copy(input, out);
            // archiveFilter's extension match decides: x.jar opens as another archive tab, while
            // x.txt goes to the desktop.
            if (archiveFilter.accept(out)) {
                // nested archives are opened as a new archive
                openArchiveFile(out, null);
            }
            else {
                if (desktop == null) {
                    desktop = Desktop.getDesktop();
                }

                // Desktop.open starts whatever application the system associates with the file
                // type.
                desktop.open(out);
            }
        }
        catch (IOException e) {
            error(e, "View Files");
        }
        finally {
            // The entry stream is closed in every case; the copy to disk has finished by then.
            if (input != null) {
                try {
                    input.close();
                }
                catch (IOException ignore) {
                    // ignore
                }
            }
        }
    }
    
    /**
     * Walks up from the canonical parent of file and succeeds when it meets the canonical dir. For
     * dir /tmp/t, file /tmp/t/docs/a.txt passes at the second step, while /tmp/t/../x resolves to
     * /tmp/x, whose parents /tmp and / never match. A file equal to dir fails because the walk
     * starts at its parent.
     */
    private static boolean isInsideDir(File dir, File file) throws IOException {
        File base = dir.getCanonicalFile();
        for (File f = file.getCanonicalFile().getParentFile(); f != null; f = f.getParentFile()) {
            if (f.equals(base)) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Resets the view toggle button.
     */
    public void unselectViewTBtn() {
        viewTButton.setSelected(false);
    }
    
    /**
     * Shows the first selected file that is not a folder, in the way chosen
     * by the user.
     */
    @Action
    public void viewFiles() {
        // toggle button released: go back to the normal view
        if (!viewTButton.isSelected()) {
            currentArchive.resetView(isFileViewSelected());
            return;
        }
        
        // The toggle is pressed at this point; each early exit below releases it again so the
        // button matches what is shown.
        final EntryNode[] selected = getSelectedEntries();
        if ((selected == null) || (selected.length == 0)) {
            JOptionPane.showMessageDialog(getMainWindow(), 
                    " No file(s) has been selected",
                    "Info", JOptionPane.PLAIN_MESSAGE);
            viewTButton.setSelected(false);
            return;
        }
        
        // Created once and reused for later views.
        if (viewSelector == null) {
            viewSelector = new ViewSelector(getMainWindow());
        }
        
        // -1 means cancel; otherwise it is the viewer mode, FileTablePanel.VIEW_TEXT or VIEW_IMAGE.
        int viewMethod = viewSelector.askViewMethod();

        // -1: the selection was canceled
        if (viewMethod == -1) {
            viewTButton.setSelected(false);
            return;
        }

        // Only the first selected entry that is not a folder is shown, on the side of the active
        // view; if every selected entry is a folder, nothing is shown.
        for (EntryNode entry : selected) {
            if (!entry.isDirectory()) {
                currentArchive.showEntry(isFileViewSelected() ? ContentPanel.SIDE_FIRST : ContentPanel.SIDE_SECOND, 
                        entry, viewMethod);
                break;
            }
        }
    }
    
    @Action
    public void propsFile() {
        EntryNode[] selected = getSelectedEntries();
        if ((selected == null) || (selected.length == 0)) {
            JOptionPane.showMessageDialog(getMainWindow(), 
                    " No file(s) has been selected",
                    "Info", JOptionPane.PLAIN_MESSAGE);
            return;
        }
        // Only the first selected entry's properties are shown.
        new EntryProps(this).show(currentArchive.getArchive(), selected[0]);
    }
    
    @Action
    public void selectAll() {
        // The first argument is the side of the active view. The second is 1 to select all rows;
        // selectInvert passes 2.
        currentArchive.selectRows(isFileViewSelected() ? ContentPanel.SIDE_FIRST : ContentPanel.SIDE_SECOND, 1);
    }
    
    @Action
    public void selectInvert() {
        currentArchive.selectRows(isFileViewSelected() ? ContentPanel.SIDE_FIRST : ContentPanel.SIDE_SECOND, 2);
    }
    
    @Action
    public void newFolder() {
        // Needs the folder selected in the folder view; the name dialog and the creation run on a
        // new thread.
        final EntryNode dir = getSelectedDirectory();
        if (dir == null) {
            return;
        }

        new Thread(new Runnable () {
            @Override
            public void run() {
                NewFolder dlg = new NewFolder(getMainWindow());
                String dName = dlg.getFolderName();

                if ((dName == null) || (dName.length() == 0)) {
                    return;
                }
                
                try {
                    // At the root the name is used as is; elsewhere it is appended directly to the
                    // folder path, with no separator added here.
                    if (dir == currentArchive.getArchive().getRoot()) {
                        currentArchive.getArchive().createDirectory(dName);
                    }
                    else {
                        currentArchive.getArchive().createDirectory(dir.getPath()+dName);
                    }
                }
                catch (IOException e) {
                    error(e, "New folder");
                }
                finally {
                    // even on error, the state may differ from the start.
                    setSaveEnabled(true);
                    // Reloads the folder view so the new folder appears.
                    currentArchive.resetSecondary();
                }
            }
        }).start();
    }

    @Action
    public void extractDirs() {
        if (extractor == null) {
            extractor = new Extractor(this);
        }

        try {
            // Always extracts relative to the selected folder, whatever the view style.
            extractor.extract(currentArchive.getArchive(), getSelectedDirectory(), getSelectedEntries(), true);
        }
        catch (Exception e) {
            error(e, "Extract files");
        }
    }
    
    @Action
    public void removeDirs() {
        // Deletes the selected folder and everything under it after confirmation; save is enabled
        // and the folder view rebuilt whether or not deleteTree fails.
        EntryNode selDir = getSelectedDirectory();
        if (selDir == null) {
            JOptionPane.showMessageDialog(getMainWindow(), 
                    " No directory is selected",
                    "Info", JOptionPane.PLAIN_MESSAGE);
            return;
        }

        if (JOptionPane.YES_OPTION == JOptionPane.showConfirmDialog(
                null,
                "Are you sure you want to delete the selected folder(s) and the files/folders inside it?", 
                "Confirm folder(s) delete",
                JOptionPane.YES_NO_OPTION)) {
            try {
                currentArchive.getArchive().deleteTree(selDir);
                updateTotalInfo();
            }
            catch (IOException e) {
                error(e, "Delete directories");
            }
            finally {
                setSaveEnabled(true);
                currentArchive.resetSecondary();
            }
        }
    }

    @Action
    public void propDir() {
        // Works on the folder selected in the folder view, not on the file selection.
        EntryNode selDir = getSelectedDirectory();
        if (selDir == null) {
            JOptionPane.showMessageDialog(getMainWindow(), 
                    " No directory) has been selected",
                    "Info", JOptionPane.PLAIN_MESSAGE);
            return;
        }
        else if (selDir == currentArchive.getArchive().getRoot()) {
            // don't show properties of root directory
            return;
        }
        new EntryProps(this).show(currentArchive.getArchive(), selDir);
    }
    
    /**
     *  Entry point for the main window - so that editors/dialogs can fetch attributes of main window
     */
    Frame getMainWindow() {
        return Main.getApplication().getMainFrame();
    }
    
    public ProgressPane getGlassPane() {
        return glassPane;
    }
    
    public JPanel getMainPanel() {
        return mainPanel;
    }
    
    public JPopupMenu getActionPopupMenu() {
        return actionPopupMenu;
    }
    
    public JPopupMenu getActionDirPopupMenu() {
        return actionDirPopupMenu;
    }
    
    /**
     * The save menu item and the sync button are switched together here.
     */
    private void setSaveEnabled (boolean enabled) {
        syncButton.setEnabled(enabled);
        saveMenuItem.setEnabled(enabled);
    }
    
    private void setTreeActionsEnabled(boolean enabled) {
        copyDirMenuItem.setEnabled(enabled);
        // Folder-changing actions need folder view, an open archive and a writable one; copying a
        // folder needs only folder view.
        boolean modifiable = enabled && (currentArchive != null) && !currentArchive.getArchive().isReadOnly();
        deleteDirMenuItem.setEnabled(modifiable);
        ddeleteMenuItem.setEnabled(modifiable);
        newDirMenuItem.setEnabled(modifiable);
        newfolderMenuItem.setEnabled(modifiable);
    }
    
    /**
     * Called with true only after currentArchive is set, because the read-only check below reads
     * it; with false the && stops before that read.
     */
    private void setArchiveMenusEnabled (boolean enabled) {
        extractButton.setEnabled(enabled);
        extractMenuItem.setEnabled(enabled);
        closeButton.setEnabled(enabled);
        closeMenuItem.setEnabled(enabled);
        viewTButton.setEnabled(enabled);
        viewMenuItem.setEnabled(enabled);
        propsMenuItem.setEnabled(enabled);
        copyMenuItem.setEnabled(enabled);
        copyDirMenuItem.setEnabled(enabled);
        selectallMenuItem.setEnabled(enabled);
        selectInvMenuItem.setEnabled(enabled);
        saveasMenuItem.setEnabled(enabled);
        
        // Adding and removing are allowed only for archives that are not read-only.
        boolean modifiable = enabled && !currentArchive.getArchive().isReadOnly();
        addButton.setEnabled(modifiable);
        addMenuItem.setEnabled(modifiable);
        removeButton.setEnabled(modifiable);
        removeMenuItem.setEnabled(modifiable);
        deleteDirMenuItem.setEnabled(modifiable);
        newDirMenuItem.setEnabled(modifiable);
        
        // Encryption also requires supportsEncryption, not only a modifiable archive.
        boolean canEncrypt = (currentArchive != null) && 
                                 currentArchive.getArchive().supportsEncryption() && 
                                 modifiable;

        cryptButton.setEnabled(canEncrypt);
        encryptMenuItem.setEnabled(canEncrypt);
        
        // Paste needs both a writable target and something on the clipboard.
        if (modifiable && (clipboard.archive != null)) {
            pasteMenuItem.setEnabled(modifiable);
            ppasteMenuItem.setEnabled(modifiable);
            dpasteMenuItem.setEnabled(modifiable);
        }
        else {
            pasteMenuItem.setEnabled(false);
            ppasteMenuItem.setEnabled(false);
            dpasteMenuItem.setEnabled(false);
        }
    }
    
    /**
     * The file view's table is side first and the folder view's is side second; the selection
     * helpers below use the same mapping.
     */
    boolean hasSelection() {
        if (isFileViewSelected()) {
            return currentArchive.hasSelection(ContentPanel.SIDE_FIRST);
        }
        else {
            return currentArchive.hasSelection(ContentPanel.SIDE_SECOND); 
        }
    }
    
    /**
     * offset counts from the selection in the table of the active view.
     */
    EntryNode moveSelection(int offset) {
        if (isFileViewSelected()) {
            return currentArchive.moveSelection(ContentPanel.SIDE_FIRST, offset);
        }
        else {
            return currentArchive.moveSelection(ContentPanel.SIDE_SECOND, offset); 
        }
    }
    
    EntryNode[] getSelectedEntries() {
        if (isFileViewSelected()) {
            return currentArchive.getSelectedEntries(ContentPanel.SIDE_FIRST);
        }
        else {
            return currentArchive.getSelectedEntries(ContentPanel.SIDE_SECOND); 
        }
    }
    
    /**
     * Returns the folder selected in the folder view, or null without an archive; the view style
     * is not checked here.
     */
    EntryNode getSelectedDirectory() {
        if (currentArchive != null) {
            return currentArchive.getSecondaryEntry();
        }
        return null;
    }
    
    /**
     * Show an error message with a title and print the stack trace.
     * 
     * @param e
     * @param msg
     * @param title
     */
    public void error (Throwable e, String msg, String title) {
        // Shows title and message as HTML in one error box and prints the trace; used where the
        // message itself explains the failure.
        JOptionPane.showMessageDialog(
                getMainWindow(),
                "<html>" + title + ":</br>" + msg + "</html>",
                "Error",
                JOptionPane.ERROR_MESSAGE,
                null);
        e.printStackTrace();
    }
    
    /**
     * Show an error message and print the stack trace. This is for common
     * util, all to call
     * 
     * @param e
     * @param msg
     */
    public void error (Throwable e, String msg) {
        // Shows the caller's context followed by the exception's own message.
        JOptionPane.showMessageDialog(
                getMainWindow(),
                "<html>" + msg + ":</br>" + e.getMessage() + "</html>",
                "Error",
                JOptionPane.ERROR_MESSAGE,
                null);
        e.printStackTrace();
    }
    
    @Override
    public void progress(int percentage, String msg) {
        // Forwards progress reported by archive code to the glass pane.
        glassPane.progress(percentage, msg);
    }
    
    @Action
    public void exit() {
        // attempt to close the archive in separate thread first
        new Thread(new Runnable () {
            @Override
            public void run() {
                // Closing may save changes, so it runs off the calling thread.
                closeAllArchives();
            }
        }, "closer").start();

        // Polls once a second until closeAllArchives has emptied the map, which its finally block
        // does even when closing fails, then asks the application to exit; canExit then finds no
        // open archives, and willExit saves the settings.
        new Thread(new Runnable () {
            @Override
            public void run() {
                while (!openArchives.isEmpty()) {
                    try {
                        Thread.sleep(1000);
                    }
                    catch (InterruptedException ie) {
                        // do nothing
                    }
                }

                ZipWindow.this.getApplication().exit();
            }
        }).start();
    }

    public int replaceExisting(String path, String title) {
        // Returns the index of the chosen option: 0 replace, 1 skip, 2 yes to all, 3 no to all, or
        // -1 if the dialog is closed.
        String[] options = {"Yes, replace", "No, skip", "Yes to all", "No to all"};

        return JOptionPane.showOptionDialog(getMainWindow(), 
                                            "<html>" + "File " + path +
                                            " already exists in this location<br>" +
                                            "Do you want to replace the existing one?</html>",
                                             title,  
                                             JOptionPane.YES_NO_CANCEL_OPTION,
                                             JOptionPane.QUESTION_MESSAGE,
                                             null,
                                             options,
                                             options[0]);
    }
    
    public File overwriteFailed(String path) {
        // Asks where to put changes that could not be written to path. Declining, or cancelling
        // the chooser, returns null; a file that does not exist yet is returned as is.
        String[] saveOptions = {"Save to another file", "Discard all change"};
        
        if (0 == JOptionPane.showOptionDialog(
                getMainWindow(),
                "<html>TordeBex failed to write to <" + path + ">.<br>The file might be in use by other application.<br> " +
                "Do you want to save to another file?<html>",
                 "Sync/Save",  
                 JOptionPane.YES_NO_OPTION,
                 JOptionPane.QUESTION_MESSAGE,
                 null,
                 saveOptions,
                 saveOptions[0])) {
            File tempFile = chooseSaveFile();
            if (tempFile == null) {
                return null;
            }
            
            if (tempFile.exists()) {
                String[] existsOptions = {"Try overwrite", "Choose another file", "Cancel, discard the change"};

                // For an existing file: 0 deletes it and returns it if the delete worked, 1 asks
                // again for the original path, 2 returns null, and closing the dialog returns the
                // file unchanged.
                switch (JOptionPane.showOptionDialog(getMainWindow(),
                                         "<" + tempFile.getName() + "> exists!",
                                         "Sync/Save",  
                                         JOptionPane.YES_NO_CANCEL_OPTION,
                                         JOptionPane.QUESTION_MESSAGE,
                                         null,
                                         existsOptions,
                                         existsOptions[0])) {
                case 0:
                    if (tempFile.delete()) {
                        return tempFile;
                    }
                    // Example: picking old.zip, choosing Try overwrite and failing to delete it
                    // makes the next round report old.zip as the file that could not be written.
                    path = tempFile.getPath();
                    break;
                case 1:
                    break;
                case 2:
                    return null;
                default:
                    return tempFile;
                }
                // Case 0 with a failed delete and case 1 arrive here and ask the whole question
                // again.
                return overwriteFailed(path);
            }
            else {
                return tempFile;
            }
        }
        return null;
    }
    
    /**
     * Synchronized on this window like the tab methods, so the check does not run while a tab
     * method changes the map.
     */
    private synchronized boolean isArchiveOpen(File file) {
        return openArchives.containsKey(file);
    }

    private void closeAllArchives() {
        // Closes every open archive behind the glass pane, reporting each failure and going on
        // with the next; the map is cleared in finally so the exit thread's wait ends.
        glassPane.start();
        try {
            // Works on a snapshot array of the panels.
            ContentPanel[] archives = openArchives.values().toArray(new ContentPanel[0]);
            for (ContentPanel archive : archives) {
                try {
                    archive.closeArchive();
                }
                catch (FileReplaceException fre) {
                    error(fre,
                            "Failed to overwrite <" + 
                            archive.toString() + 
                            ">. The file might be in use by other app. " +
                            "Saved to change(s) to " + fre.getMessage());
                }
                catch (IOException e) {
                    error(e, "closing archive");
                }
            }
        }
        finally {
            glassPane.stop();
            openArchives.clear();
        }
    }
    
    /**
     * The first archive goes straight into the main panel with no tabs. From the second on,
     * archives live in archiveTabs: while the count is one, the existing panel is moved into the
     * tabs first, then the new one is inserted at index 0 and selected. Opening a.zip then b.tar
     * gives tabs b.tar, a.zip; a third c.zip gives c.zip, b.tar, a.zip.
     */
    private synchronized ContentPanel addArchiveTab(AbstractArchive archive) {
        ContentPanel panel = new ContentPanel(archive, this);

        if (openArchives.isEmpty()) {
            // the first archive opened
            openArchives.put(archive.getFile(), panel);
            mainPanel.add(panel, BorderLayout.CENTER);
            return panel;
        }

        if (archiveTabs == null) {
            archiveTabs = new JTabbedPane();
            archiveTabs.setMinimumSize(new Dimension(600, 400));
            archiveTabs.setPreferredSize(new Dimension(800, 600));

            // Selecting a tab makes its panel current, which resets menus, title and totals.
            archiveTabs.addChangeListener(
                new ChangeListener() {
                    @Override
                    public void stateChanged(ChangeEvent evt) {
                        ContentPanel currentPanel = (ContentPanel)archiveTabs.getSelectedComponent();
                        if (currentPanel != null) {
                            setCurrentArchive(currentPanel);
                        }
                    }
                });
        }
        
        // Adding the tabs at CENTER takes the lone panel's place in the layout, and addTab then
        // moves that panel into the tabs, since a component can have only one parent.
        if (openArchives.size() == 1) {
            // the single archive shown so far moves into the tabs
            mainPanel.add(archiveTabs, BorderLayout.CENTER);
            archiveTabs.setVisible(true);
            for (ContentPanel cp : openArchives.values()) {
                archiveTabs.addTab(cp.getArchive().getDisplayName(), null, cp, cp.getArchive().toString());
            }
        }

        archiveTabs.insertTab(panel.getArchive().getDisplayName(), null, panel, panel.getArchive().toString(), 0);
        // Selecting the new tab fires the change listener, which makes the new panel current
        // before it is put into the map.
        archiveTabs.setSelectedIndex(0);
        openArchives.put(archive.getFile(), panel);
        archiveTabs.validate();
        return panel;
    }

    /**
     * Removes the archive from the map, drops a clipboard taken from it and detaches its panel
     * from whichever container holds it. With none left nothing is current; with one left the tabs
     * are emptied and hidden and the remaining panel returns to the main panel; with more, the
     * selected tab becomes current.
     */
    private synchronized void removeArchiveTab(ContentPanel cp) {
        openArchives.remove(cp.getArchive().getFile());
        clipboard.clearIfArchive(cp.getArchive());
        
        if (archiveTabs != null) {
            archiveTabs.remove(cp);
        }
        // The only archive's panel sits in the main panel itself, not in the tabs.
        mainPanel.remove(cp);
        
        if (openArchives.isEmpty()) {
            setCurrentArchive(null);
        }
        else if (openArchives.size() == 1) {
            if (archiveTabs != null) {
                archiveTabs.removeAll();
                archiveTabs.setVisible(false);
            }

            // The only value left in the map.
            ContentPanel remainingPanel = openArchives.values().toArray(new ContentPanel[0])[0];
            remainingPanel.setVisible(true);
            remainingPanel.validate();
            mainPanel.add(remainingPanel, BorderLayout.CENTER);
            setCurrentArchive(remainingPanel);
        }
        else {
            ContentPanel currentPanel = (ContentPanel)archiveTabs.getSelectedComponent();
            if (currentPanel != null) {
                setCurrentArchive(currentPanel);
            }
            else {
                // just in case, select from tabs
                archiveTabs.setSelectedIndex(0);
                setCurrentArchive((ContentPanel)archiveTabs.getSelectedComponent());
            }
        }
    }
    
    /**
     * After save-as the same panel is re-keyed under its new file; the tab title is updated only
     * while tabs are in use.
     */
    private synchronized void renameArchiveKey(ContentPanel cp, File oldFile) {
        openArchives.remove(oldFile);
        openArchives.put(cp.getArchive().getFile(), cp);
        if (openArchives.size() > 1) {
            if (archiveTabs != null) {
                archiveTabs.setTitleAt(archiveTabs.indexOfComponent(cp), cp.getArchive().getDisplayName());
            }
        }
    }

    /**
     * Null clears everything; a different panel updates current archive, menus, save state, title
     * and view toggle; the same panel returns early, before totals and status are refreshed.
     */
    private void setCurrentArchive(ContentPanel arcPanel) {
        if (arcPanel == null) {
            currentArchive = null;
            setArchiveMenusEnabled(false);
            setSaveEnabled(false);
            setTitle(null);
        }
        else if (currentArchive != arcPanel) {
            // Assigned before setArchiveMenusEnabled, which reads it.
            currentArchive = arcPanel;
            setArchiveMenusEnabled(true);
            setTreeActionsEnabled(!isFileViewSelected());
            // Save follows the archive's own modified flag, so switching tabs shows each archive's
            // unsaved state.
            setSaveEnabled(arcPanel.getArchive().isModified());
            setTitle(arcPanel.getArchive().getDisplayName());
            viewTButton.setSelected(currentArchive.getViewMode(isFileViewSelected()) != FileTablePanel.VIEW_NONE);
        }
        else {
            return;
        }
        
        updateTotalInfo();
        setStatus("");
        mainPanel.validate();
    }
    
    /*
     * Holds the files or the folder copied for a later paste, together with
     * the archive they come from.
     */
    class ClipboardState {
        /**
         * Holds one selection at a time, with the archive it came from. isFolder is true for a folder
         * put here by copyDir, and pasteFiles then copies that whole folder tree. Nothing is
         * removed from the source archive.
         */
        AbstractArchive archive;
        EntryNode[] items;
        boolean isFolder;
        
        /**
         * Compares by identity and clears only when the clipboard came from arc; isFolder is left
         * as is and is overwritten by the next set.
         */
        void clearIfArchive(AbstractArchive arc) {
            if (archive == arc) {
                archive = null;
                items = null;
                pasteMenuItem.setEnabled(false);
                ppasteMenuItem.setEnabled(false);
                dpasteMenuItem.setEnabled(false);
            }
        }
        
        /**
         * Replaces any previous content and enables the three paste items without checking the
         * current archive; setArchiveMenusEnabled applies the writable check when it next runs.
         */
        void set(AbstractArchive arc, EntryNode[] items, boolean isFolder) {
            archive = arc;
            this.items = items;
            this.isFolder = isFolder;
            pasteMenuItem.setEnabled(true);
            ppasteMenuItem.setEnabled(true);
            dpasteMenuItem.setEnabled(true);
        }
    }
    
    @Action
    public void copyFiles() {
        // Stores references to the selected nodes together with their archive; pasteFiles later
        // hands both to importEntries.
        EntryNode[] selected = getSelectedEntries();
        if ((selected == null) || (selected.length == 0)) {
            JOptionPane.showMessageDialog(getMainWindow(), 
                    " No file(s) has been selected for copy",
                    "Info", JOptionPane.PLAIN_MESSAGE);
        }
        else {
            clipboard.set(currentArchive.getArchive(), selected, false);
        }
    }
    
    @Action
    public void copyDir() {
        // Copies the folder shown in the folder view with isFolder true, so pasteFiles expands it
        // into its whole tree.
        EntryNode dir = getSelectedDirectory();
        if (dir == null) {
            JOptionPane.showMessageDialog(getMainWindow(), 
                    " No folder has been selected for copy",
                    "Info", JOptionPane.PLAIN_MESSAGE);
        }
        else {
            clipboard.set(currentArchive.getArchive(), new EntryNode[]{dir}, true);
        }
    }
    
    /**
     * Depth-first listing: the node, then its direct files, then each subfolder's own listing. For
     * a/ holding file f1 and subfolder sub/ with f2, the list becomes a/, f1, sub/, f2.
     */
    private void collectEntries(EntryNode entry, ArrayList<EntryNode> list) {
        list.add(entry);
        if (entry.isDirectory()) {
            for (EntryNode e : entry.getFiles()) {
                list.add(e);
            }

            for (EntryNode e : entry.getSubdirs()) {
                collectEntries(e, list);
            }
        }
    }
    
    @Action
    public void pasteFiles() {
        // copy folder or files from the clipboard to a location in the
        // current archive.
        
        AbstractArchive copyFromArc = clipboard.archive;
        // Reads the current archive before checking the clipboard, so an archive must be open.
        AbstractArchive copyToArc = currentArchive.getArchive();
        
        if (copyFromArc == null) {
            // nothing cut/copied
            return;
        }
        
        EntryNode[] selItems = clipboard.items;
        if (selItems == null && selItems.length == 0) {
            clipboard.clearIfArchive(copyFromArc);
            return;
        }

        // Collects flags for importEntries; SAVE_FULLPATH is the only one set here.
        EnumSet<UpdateOption> options = EnumSet.noneOf(UpdateOption.class);
        String ignoreRoot = null;
        EntryNode selDir = getSelectedDirectory();
        
        // Within one archive the paste is refused in file view, and for a copied folder also when
        // it is the root or when the target folder lies inside it: copying docs/ and pasting into
        // docs/img/ fails the startsWith test.
        if (copyFromArc == copyToArc) {
            if (clipboard.isFolder) {
                // ignoreRoot is the copied folder's path, used in the test below to spot a target
                // inside it.
                ignoreRoot = selItems[0].getPath();
            }
            
            //assuming there's always something selected for paste
            if (isFileViewSelected() ||
                (clipboard.isFolder && ((selItems[0] == copyFromArc.getRoot()) || selDir.getPath().startsWith(ignoreRoot)))) {
                JOptionPane.showMessageDialog(getMainWindow(), 
                        "Can't cop/paste file/folder to itself", "Copy/Paste files", 
                        JOptionPane.ERROR_MESSAGE, null);
                return;
            }
        }
        else if (isFileViewSelected()) {
            // in file view, entries are pasted with their full paths under the root
            options.add(UpdateOption.SAVE_FULLPATH);
            // Pasting into another archive from the file view keeps full paths and targets the
            // root.
            selDir = copyToArc.getRoot();
        }
        else {
            // In folder view the selected folder is the target, or the root when none is selected.
            selDir = getSelectedDirectory();
            if (selDir == null) {
                selDir = copyToArc.getRoot();
            }
        }
            
        final EntryNode newParentDir = selDir;
        
        String localRootPath = null;
        // A copied folder is replaced by the flat list from collectEntries; localRootPath is the
        // path of that folder's parent, or empty when the folder sits directly under the root, and
        // it goes to importEntries as the base path.
        if (clipboard.isFolder) {
            // a copied folder: collect all files below it recursively
            ArrayList<EntryNode> fileList = new ArrayList<EntryNode>(1024);
            for (EntryNode e : selItems) {
                collectEntries(e, fileList);
            }

            // reassign the selected item to the file list
            selItems = fileList.toArray(new EntryNode[0]);
            
            // selItems[0] is the copied folder itself, because collectEntries lists a node before
            // its contents.
            if (selItems[0].getParent() != copyFromArc.getRoot()) {
                localRootPath = selItems[0].getParent().getPath();
            }
            else {
                localRootPath = "";
            }
        }

        // The count shown includes every file and folder of an expanded tree, e.g. 4 for a/ with
        // f1 and sub/f2.
        if (JOptionPane.NO_OPTION == JOptionPane.showConfirmDialog(null, 
                "Paste " + selItems.length + " file(s) to here?",
                "Copy/Paste folder/files",
                JOptionPane.YES_NO_OPTION)) {
            return;
        }

        final EntryNode[] pasteItems = selItems;
        final String basePath = localRootPath;
        new Thread(new Runnable () {
            @Override
            public void run () {
                try {
                    glassPane.start();
                    // With sync on, the import is written at once, so save is turned off and the
                    // panel reloaded; otherwise only the totals change.
                    copyToArc.importEntries(copyFromArc, basePath, pasteItems, newParentDir, options, syncOnSave);
                    if (syncOnSave) {
                        setSaveEnabled(false);
                        refreshArchive();
                    }
                    else {
                        updateTotalInfo();
                    }
                }
                catch (IOException e) {
                    error(e, "Copy/Paste failed");
                }
                finally {
                    glassPane.stop();
                    // Status and save state are set in every outcome; save follows the target
                    // archive's modified flag.
                    setStatus(pasteItems.length + " files copied.");
                    setSaveEnabled(copyToArc.isModified());
                }
            }
        }).start();
    }
    
    // Stores text edited in a viewer back into the entry and marks the
    // archive as changed.
    void writeTextEntry(EntryNode entry, String content) {
        // String.getBytes uses the platform default charset, so the stored bytes depend on the
        // system encoding.
        try {
            currentArchive.getArchive().writeBytes(entry, content.getBytes());
            setSaveEnabled(true);
        }
        catch (IOException e) {
            error(e, "Update text file failed");
        }
    }
    
    @Action
    public void license() {
        // Takes the license values fresh from the preferences before verifying, instead of the
        // fields loaded at startup.
        licenseAccepted = preferences.getBoolean(LICENSE_ACCEPTED_KEY, false);
        licenseRegistered = preferences.getBoolean(LICENSE_REGISTERED_KEY, false);
        registerTo = preferences.getString(LICENSE_REGISTER_TO_KEY, "");
        registerKey = preferences.getString(LICENSE_REGISTER_KEY_KEY, "");
        
        // A failed verification records the license as not accepted, saves, and exits the
        // application; a passed one records acceptance the first time.
        if (!new License(this).verify(licenseRegistered, licenseAccepted, 
                registerTo, registerKey, expireTime)) {
            preferences.setBoolean(LICENSE_ACCEPTED_KEY, false);
            try {
                preferences.save();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            exit();
        }
        else if (!licenseAccepted) {
            preferences.setBoolean(LICENSE_ACCEPTED_KEY, true);
            try {
                preferences.save();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    
    int getDaysLeft() { 
        // Whole days left, truncated: 36 hours remaining is 129,600,000 ms, which divides down to
        // 1.5 and gives 1; an end that has passed or is reached exactly gives 0.
        long rest = expireTime - Calendar.getInstance().getTimeInMillis();
        if (rest <= 0) {
            return 0;
        }
        else {
            return (int)(rest / 1000 / 60 / 60 / 24); 
        } 
    }
    
    void removeTrialComponents() {
        // Drops the buy button and its separator, then revalidates and repaints so the toolbar
        // closes the gap at once.
        toolBar.remove(buynowBtn);
        toolBar.remove(buynowSept);
        toolBar.revalidate();
        toolBar.repaint();
    }
    
    @Action
    public void buynow() {
        // Opens the purchase page in the default browser; if that fails, the page address is shown
        // in a dialog instead.
        if (desktop == null) {
            desktop = Desktop.getDesktop();
        }

        try {
            desktop.browse(new URI("http://archiver.example/license.html"));
        }
        catch (Exception e) {
            JOptionPane.showMessageDialog(getMainWindow(), 
                    "<html>Can't open browser automately. Please go to<br>" +
                    "http://www.archiver.example/license.html for license purchase.", 
                    "Buy now failed", JOptionPane.ERROR_MESSAGE, null);
        }
    }
    
    @Action
    public void faq() {
        // Opens the online FAQ the same way, falling back to a dialog with the address.
        if (desktop == null) {
            desktop = Desktop.getDesktop();
        }

        try {
            desktop.browse(new URI("http://archiver.example/faq.html"));
        }
        catch (Exception e) {
            JOptionPane.showMessageDialog(getMainWindow(), 
                    "<html>Can't open browser. Please go to<br>" +
                    "http://www.archiver.example/faq.html for online FAQ.", 
                    "Open FAQ failed", JOptionPane.ERROR_MESSAGE, null);
        }
    }
    
    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JPopupMenu actionDirPopupMenu;
    /**
     * File popup handed out by getActionPopupMenu; its items reuse the Actions menu actions.
     */
    private javax.swing.JPopupMenu actionPopupMenu;
    private javax.swing.JMenu actionsMenu;
    private javax.swing.JButton addButton;
    private javax.swing.JMenuItem addMenuItem;
    private javax.swing.JButton buynowBtn;
    private javax.swing.JToolBar.Separator buynowSept;
    private javax.swing.JButton closeButton;
    private javax.swing.JMenuItem closeMenuItem;
    private javax.swing.JMenuItem copyDirMenuItem;
    private javax.swing.JMenuItem copyMenuItem;
    private javax.swing.JButton cryptButton;
    private javax.swing.JMenuItem dcopyMenuItem;
    private javax.swing.JMenuItem ddeleteMenuItem;
    private javax.swing.JMenuItem decreaseMenuItem;
    private javax.swing.JMenuItem deleteDirMenuItem;
    private javax.swing.JMenuItem dextractMenuItem;
    /**
     * Checked means deferred saving; its state is the inverse of syncOnSave.
     */
    private javax.swing.JCheckBoxMenuItem doAsyncedMenuItem;
    private javax.swing.JMenuItem dpasteMenuItem;
    private javax.swing.JMenuItem dpropsMenuItem;
    private javax.swing.JMenuItem encryptMenuItem;
    private javax.swing.JButton extractButton;
    private javax.swing.JMenuItem extractMenuItem;
    private javax.swing.JMenuItem faqMenuItem;
    private javax.swing.JMenu historyMenu;
    private javax.swing.JMenuItem increaseMenuItem;
    private javax.swing.JPopupMenu.Separator jSeparator1;
    private javax.swing.JPopupMenu.Separator jSeparator10;
    private javax.swing.JPopupMenu.Separator jSeparator11;
    private javax.swing.JPopupMenu.Separator jSeparator12;
    private javax.swing.JPopupMenu.Separator jSeparator13;
    private javax.swing.JPopupMenu.Separator jSeparator14;
    private javax.swing.JPopupMenu.Separator jSeparator15;
    private javax.swing.JPopupMenu.Separator jSeparator2;
    private javax.swing.JPopupMenu.Separator jSeparator3;
    private javax.swing.JPopupMenu.Separator jSeparator4;
    private javax.swing.JPopupMenu.Separator jSeparator5;
    private javax.swing.JPopupMenu.Separator jSeparator6;
    private javax.swing.JSeparator jSeparator7;
    private javax.swing.JPopupMenu.Separator jSeparator8;
    private javax.swing.JPopupMenu.Separator jSeparator9;
    private javax.swing.JMenuItem licenseMenuItem;
    private javax.swing.JMenu lookandfeelMenu;
    private javax.swing.JPanel mainPanel;
    private javax.swing.JMenuBar menuBar;
    private javax.swing.JButton newButton;
    private javax.swing.JMenuItem newDirMenuItem;
    private javax.swing.JMenuItem newMenuItem;
    private javax.swing.JMenuItem newfolderMenuItem;
    private javax.swing.JMenuItem normalMenuItem;
    private javax.swing.JButton openButton;
    private javax.swing.JMenuItem pasteMenuItem;
    private javax.swing.JMenuItem pcopyMenuItem;
    private javax.swing.JMenuItem pdeleteMenuItem;
    private javax.swing.JMenuItem pencryptMenuItem;
    private javax.swing.JMenuItem pextractMenuItem;
    private javax.swing.JMenuItem ppasteMenuItem;
    private javax.swing.JMenuItem ppropsMenuItem;
    private javax.swing.JMenuItem propsMenuItem;
    private javax.swing.JMenuItem pviewMenuItem;
    private javax.swing.JButton removeButton;
    private javax.swing.JMenuItem removeMenuItem;
    private javax.swing.JMenuItem saveMenuItem;
    private javax.swing.JMenuItem saveasMenuItem;
    private javax.swing.JMenuItem selectInvMenuItem;
    private javax.swing.JMenuItem selectallMenuItem;
    private javax.swing.JLabel spaceLabel;
    private javax.swing.JLabel statusMessage2Label;
    private javax.swing.JLabel statusMessageLabel;
    private javax.swing.JPanel statusPanel;
    private javax.swing.JCheckBoxMenuItem statuspanelCheckBoxMenuItem;
    private javax.swing.JMenu styleMenu;
    private javax.swing.JButton syncButton;
    private javax.swing.JTabbedPane tabbedPane;
    private javax.swing.JMenu textsizeMenu;
    private javax.swing.JToolBar toolBar;
    private javax.swing.JCheckBoxMenuItem toolbarCheckBoxMenuItem;
    private javax.swing.JMenu viewMenu;
    private javax.swing.JMenuItem viewMenuItem;
    private javax.swing.ButtonGroup viewStyleGroup;
    /**
     * Toggle whose pressed state means an entry viewer is shown; viewFiles reads it to decide
     * between showing an entry and resetting the view.
     */
    private javax.swing.JToggleButton viewTButton;
    private javax.swing.JButton viewstyleButton;
    // End of variables declaration//GEN-END:variables
}
