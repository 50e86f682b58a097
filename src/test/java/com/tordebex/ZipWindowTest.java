/*
 * Starts the whole program once, with a temporary home folder whose properties file marks the
 * licence accepted and lists a copy of the fixture zip as the only history entry, then drives its
 * window from the test thread. The tests run in their fixed order and share that state: the second
 * opens the archive that the next three select, view and extract from, the fourth restores the
 * view it changes, and the last closes the archive. Work on Swing components goes through onEdt,
 * while dialogs are answered by clicking buttons found by their text in any showing window.
 */
package com.tordebex;

import static com.tordebex.Fixtures.fixture;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tordebex.archive2.ContentPanel;
import com.tordebex.archive2.EntryNode;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Formatter;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.jdesktop.application.Application;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The program as started by Main, in one window for all tests (the framework starts one
 * application per run). The licence terms were accepted before; the trial runs as for a user.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ZipWindowTest {
    File home;
    File zip;
    ZipWindow window;

    @BeforeAll
    void start() throws Exception {
        home = Files.createTempDirectory("home").toFile();
        zip = new File(home, "t.zip");
        Files.copy(fixture("t.zip").toPath(), zip.toPath());
        Files.writeString(new File(home, ".tordebex.properties").toPath(),
                "license_accepted=true\nhistory_total=1\nhistory0=" + zip.getPath() + "\n");
        // The prepared properties file lies in this folder, so user.home must point at it before
        // the program starts.
        System.setProperty("user.home", home.getPath());
        Application.launch(Main.class, new String[0]);
        // Polls up to 300 times, 100 ms apart (about 30 seconds), until the main view is a
        // ZipWindow whose frame is showing; if that never happens, window stays null and every
        // test fails on its first use of it.
        for (int i = 0; i < 300 && window == null; i++) {
            Thread.sleep(100);
            window = onEdt(() -> Main.getApplication().getMainView() instanceof ZipWindow
                    && Main.getApplication().getMainFrame().isShowing() ? (ZipWindow) Main.getApplication().getMainView() : null);
        }
    }

    /**
     * Runs the call on the event thread and blocks until it is done; get returns its result or
     * throws ExecutionException around what it threw. It must not be called from the event thread,
     * where invokeAndWait throws an Error.
     */
    static <T> T onEdt(Callable<T> call) throws Exception {
        FutureTask<T> task = new FutureTask<T>(call);
        SwingUtilities.invokeAndWait(task);
        return task.get();
    }

    /**
     * Depth-first and in tree order; a match that is also a Container is searched too. A JMenu's
     * items are not among its getComponents, so its menu components are walked instead.
     */
    static <T extends Component> List<T> find(Container root, Class<T> type) {
        List<T> found = new ArrayList<T>();
        Component[] children = root instanceof JMenu ? ((JMenu) root).getMenuComponents() : root.getComponents();
        for (Component c : children) {
            if (type.isInstance(c)) found.add(type.cast(c));
            if (c instanceof Container) found.addAll(find((Container) c, type));
        }
        return found;
    }

    /**
     * Clicks the button with the text in whichever window shows it, waiting for it to appear and
     * for the window to close.
     */
    static void answer(String text) throws Exception {
        // Up to 100 rounds, 100 ms apart, so a dialog has about 10 seconds to appear.
        for (int i = 0; i < 100; i++) {
            for (Window w : Window.getWindows()) {
                if (!w.isShowing()) continue;
                for (AbstractButton b : find(w, AbstractButton.class)) {
                    if (text.equals(b.getText())) {
                        // The click runs on the event thread; invokeLater keeps this thread free
                        // when the click opens or closes a modal dialog.
                        SwingUtilities.invokeLater(b::doClick);
                        // The next answer must not go to this window again.
                        for (int j = 0; j < 100 && w.isShowing(); j++) Thread.sleep(50);
                        return;
                    }
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no button " + text);
    }

    /**
     * The table shown: File View's, or Folder View's nested one.
     */
    JTable table() {
        // Returns the first table that is showing, or null when none is.
        for (JTable t : find(window.getComponent(), JTable.class)) {
            if (t.isShowing()) return t;
        }
        return null;
    }

    String status() throws Exception {
        return onEdt(() -> {
            StringBuilder text = new StringBuilder();
            // Each label's text is followed by '|', so one contains check covers all the labels.
            for (JLabel l : find(window.getStatusBar(), JLabel.class)) text.append(l.getText()).append('|');
            return text.toString();
        });
    }

    void waitForStatus(String part) throws Exception {
        // Waits up to 200 rounds of 100 ms (20 seconds), then asserts with the status text as the
        // message.
        for (int i = 0; i < 200 && !status().contains(part); i++) Thread.sleep(100);
        assertTrue(status().contains(part), status());
    }

    @Test
    @Order(1)
    void startShowsMenusToolbarAndTrialDays() throws Exception {
        JMenuBar bar = window.getMenuBar();
        List<String> menus = new ArrayList<String>();
        for (int i = 0; i < bar.getMenuCount(); i++) menus.add(bar.getMenu(i).getText());
        assertEquals(List.of("File", "View", "Actions", "Help"), menus);
        List<String> buttons = new ArrayList<String>();
        for (AbstractButton b : find(window.getToolBar(), AbstractButton.class)) buttons.add(b.getText());
        assertTrue(buttons.containsAll(List.of("New", "Open", "Save", "Extract", "Add")), buttons.toString());
        // Either count is accepted for the trial that begins with this fresh home folder.
        assertTrue(buttons.contains("30 days left") || buttons.contains("31 days left"), buttons.toString());
        // The start writes a timeexpired entry into the properties file prepared above.
        assertTrue(Files.readString(new File(home, ".tordebex.properties").toPath()).contains("timeexpired="));
    }

    @Test
    @Order(2)
    void historyOpensTheArchiveInFileView() throws Exception {
        onEdt(() -> {
            // The File menu is menu 0; its history item's text is the archive's full path.
            for (AbstractButton item : find(window.getMenuBar().getMenu(0), AbstractButton.class)) {
                if (zip.getPath().equals(item.getText())) item.doClick();
            }
            return null;
        });
        // The fixture zip lists six files and folders in File View.
        waitForStatus("Total 6 files/dirs");
        assertEquals(6, (int) onEdt(() -> table().getRowCount()));
    }

    @Test
    @Order(3)
    void selectAllInvertAndTheSelectionInTheStatusBar() throws Exception {
        onEdt(() -> { window.selectAll(); return null; });
        assertEquals(6, onEdt(() -> window.getSelectedEntries()).length);
        waitForStatus("6 files selected");
        onEdt(() -> { window.selectInvert(); return null; });
        // With every row selected, inverting leaves none selected, and getSelectedEntries then
        // returns null rather than an empty array.
        assertNull(onEdt(() -> window.getSelectedEntries()));
    }

    @Test
    @Order(4)
    void folderViewShowsFoldersAndTextSizeChangesTables() throws Exception {
        // Switches to Folder View, whose root's first subfolder is dir.
        onEdt(() -> { window.triggerViewStyle(); return null; });
        EntryNode root = onEdt(() -> window.getSelectedDirectory());
        assertEquals("dir", root.getSubdirs().get(0).getDisplayName());
        float before = onEdt(() -> table().getFont().getSize2D());
        onEdt(() -> { window.increaseTextSize(); return null; });
        // Each increase adds one point to the table font.
        assertEquals(before + 1, onEdt(() -> table().getFont().getSize2D()));
        // Resetting the size and switching back to File View lets the next test select rows 3 and
        // 4 of the flat table.
        onEdt(() -> { window.resetTextSize(); window.triggerViewStyle(); return null; });
    }

    @Test
    @Order(5)
    void extractAsksBeforeReplacingAndEachAnswerActs() throws Exception {
        File out = Files.createTempDirectory("out").toFile();
        File a = new File(out, "dir/a.txt");
        File b = new File(out, "dir/sub/b.txt");
        a.getParentFile().mkdirs();
        b.getParentFile().mkdirs();
        // Existing files make the extraction ask about replacing each of them.
        Files.writeString(a.toPath(), "old a");
        Files.writeString(b.toPath(), "old b");
        // The rows of dir/sub/b.txt and dir/a.txt, in archive order.
        onEdt(() -> { table().setRowSelectionInterval(3, 4); return null; });
        // invokeLater, because extractFiles shows a modal chooser that would block onEdt.
        SwingUtilities.invokeLater(window::extractFiles);
        // Polls 50 times, 100 ms apart, for the chooser whose approve button reads Extract, then
        // picks the output folder and approves it.
        for (int i = 0; i < 50; i++) {
            Thread.sleep(100);
            boolean shown = onEdt(() -> {
                for (Window w : Window.getWindows()) {
                    for (JFileChooser chooser : find(w, JFileChooser.class)) {
                        if (w.isShowing() && chooser.getApproveButtonText().equals("Extract")) {
                            chooser.setSelectedFile(out);
                            chooser.approveSelection();
                            return true;
                        }
                    }
                }
                return false;
            });
            if (shown) break;
        }
        // The questions come in archive order, so b.txt is skipped and a.txt is replaced.
        answer("No, skip");
        answer("Yes, replace");
        waitForStatus("extracted");
        assertEquals("old b", Files.readString(b.toPath()));
        // a.txt now holds the archive's content, and b.txt kept its old text.
        assertEquals("alpha\n", Files.readString(a.toPath()));
    }

    @Test
    @Order(6)
    void licenseRefusesKeysAndDeclineReturnsFalse() throws Exception {
        assertFalse(License.checkKey("Somebody", "1234-5678"));
        // verify runs on its own thread, since it shows a dialog and waits for the answer, which
        // answer gives by clicking Decline.
        FutureTask<Boolean> verify = new FutureTask<Boolean>(
                () -> new License(window).verify(false, true, "", "", 0));
        new Thread(verify).start();
        answer("Decline");
        assertFalse(verify.get());
    }

    @Test
    @Order(7)
    void propertiesShowZipHeaderFields() throws IOException {
        // The archive is opened directly, not through the window.
        com.tordebex.format.ZipArchive arc = (com.tordebex.format.ZipArchive) com.tordebex.format.ZipArchive.openFile(zip);
        com.tordebex.format.ZipFileEntry e = (com.tordebex.format.ZipFileEntry) Fixtures.entry(arc, "dir/a.txt");
        byte[] cen = e.readCentralHeader(arc);
        // The second argument picks a field: 0 gives the signature and 10 the name.
        assertEquals("0x02014b50", EntryProps.describeCentralField(cen, 0));
        assertEquals("dir/a.txt", EntryProps.describeCentralField(cen, 10));
        byte[] loc = e.readLocalHeader(arc);
        assertEquals("0x04034b50", EntryProps.describeLocalField(loc, 0));
        // Field 7 reads six, the length of the text alpha and its newline that a.txt held after
        // extraction.
        assertEquals("0x00000006", EntryProps.describeLocalField(loc, 7));
        arc.close();
        // A record that declares 6 data bytes where the block has 4 left.
        StringBuilder text = new StringBuilder();
        byte[] extra = {0x55, 0x54, 6, 0, 1, 2, 3, 4};
        // The whole array is described from offset 0, and the text lands in the builder through
        // the Formatter.
        EntryProps.appendExtraFields(new Formatter(text), extra, 0, extra.length);
        assertTrue(text.toString().contains("beyond extra length"), text.toString());
    }

    @Test
    @Order(8)
    void addWithoutSubfoldersTakesAChosenFoldersOwnFilesOnly() throws Exception {
        File top = new File(home, "top");
        new File(top, "sub").mkdirs();
        Files.writeString(new File(top, "one.txt").toPath(), "1");
        Files.writeString(new File(top, "sub/two.txt").toPath(), "2");
        Set<File> files = new LinkedHashSet<File>();
        // With false, the chosen folder's subfolders are not entered, so the set holds the folder
        // itself and one.txt but neither sub nor sub/two.txt.
        onEdt(() -> { new Updator(window).collectFiles(new File[] {top}, files, false); return null; });
        // Set.equals ignores the order in which collectFiles added the files.
        assertEquals(Set.of(top, new File(top, "one.txt")), files);
    }

    @Test
    @Order(9)
    void closingTheOnlyArchiveTakesItsPanelAway() throws Exception {
        // After the only archive closes, no ContentPanel is left anywhere in the window's
        // component tree.
        onEdt(() -> { window.closeArchive(); return null; });
        assertEquals(List.of(), onEdt(() -> find(window.getComponent(), ContentPanel.class)));
    }
}
