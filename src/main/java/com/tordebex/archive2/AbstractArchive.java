/*
 * Keeps an in-memory catalog of archive entries and edits or extracts it, while subclasses supply
 * the storage format through abstract hooks such as findEntry, createEntryAt, openStream,
 * wrapOutputStream and writeTo. Entries sit in a path-keyed map and are also linked into a
 * directory tree whose directory nodes have their own index. addEntry and removeEntry keep both
 * views, the size totals, the modified flag and an optional listener in step. Changes hold the
 * write lock of one reentrant read-write lock, and nested calls on the same thread re-enter it.
 * Adding and importing either stream content at once through openOutputStream or collect entries
 * and write the whole archive in one batch, and name conflicts are settled through the listener's
 * replace prompt.
 */
package com.tordebex.archive2;

import com.tordebex.UpdateOption;
import com.tordebex.format.AesCipher;
import com.tordebex.format.StreamUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Deleting, creating, copying, timestamp changes, adding and importing call checkWritable first,
 * so a read-only archive rejects them with an IOException before any state changes.
 */
abstract public class AbstractArchive {


    /**
     * Target of save, and the folder beside it is where createTempFile puts spool files; volatile
     * so it can be read without the lock.
     */
    protected volatile File file;
    protected File tempDir;
    protected volatile boolean readOnly = false;
    /**
     * checkOpen throws once this is false, which makes most locked operations fail on a closed
     * archive.
     */
    protected volatile boolean open = true;
    /**
     * When true, openOutputStream always spools new content to a temp file instead of trying a
     * memory buffer first.
     */
    protected volatile boolean useTempFile = false;
    
    /**
     * Running sums of getSize and getCompressedSize over the entries; addEntry adds the new values
     * and subtracts those of a replaced entry, and removeEntry subtracts.
     */
    protected long totalSize;
    protected long totalCompressedSize;
    /**
     * Set by every structural change made in this class and never cleared here.
     */
    protected boolean modified = false;
    /**
     * Reentrant, so a thread that holds the write lock may take it again or take the read lock;
     * createDirectory relies on this when it calls exists and checkParents, and getEntryMap when
     * it calls getAllEntries.
     */
    protected final ReadWriteLock lock = new ReentrantReadWriteLock();

    /**
     * Zero-length array used as the type argument of toArray, and returned by getAllEntries when
     * the archive is closed.
     */
    public static final EntryNode[] EMPTY_ENTRIES = new EntryNode[0];
    /**
     * Every entry keyed by its full path, with directories ending in '/'; insertion order sets the
     * order of getEntryNames and getAllEntries.
     */
    protected LinkedHashMap<String,EntryNode> entries;
    /**
     * Filled by createTempFile and drained by deleteTempFile; the synchronized wrapper allows
     * access from several threads without taking the lock.
     */
    protected Set<File> tempFiles = Collections.synchronizedSet(new HashSet<File>());
    /**
     * Directory nodes keyed by path, including placeholder nodes for implied folders and the root;
     * stays null until getEntryMap builds it.
     */
    protected HashMap<String,EntryNode> entryMap;
    protected EntryNode root;

    /**
     * Optional UI sink; when it is null, an existing target stops extraction with an IOException
     * and reportError prints to standard error.
     */
    protected ContentPanel listener;
    
    /**
     * Codes returned by replaceExisting when a target already exists.
     * Each is the index of the chosen answer. ANSWER_REPLACE needs no case: it replaces once.
     */
    public static final int ANSWER_SKIP = 1;
    public static final int ANSWER_REPLACE_ALL = 2;
    public static final int ANSWER_SKIP_ALL = 3;
    public static final int ANSWER_REPLACE = 0;
    
    abstract protected EntryNode createEntry(String filename, EntryKind kind);
    abstract protected EntryNode cloneEntry(EntryNode origEntry, EntryKind kind);
    /**
     * A null result makes addFiles and importEntries skip that file without adding it.
     */
    abstract protected EntryNode createEntryAt(String name, EntryKind kind, 
            long modTime, EnumSet<UpdateOption> options) throws IOException;
    abstract protected void writeTo(File file) throws IOException;
    /**
     * Receives the memory buffer or temp-file stream chosen by openOutputStream and returns the
     * stream the caller writes to.
     */
    abstract protected OutputStream wrapOutputStream(EntryNode e, OutputStream os) throws IOException;

    public void setListener(ContentPanel newListener) {
        listener = newListener;
    }

    /**
     * Raw map access with no locking and no tree upkeep; addEntry, removeEntry and the deferred
     * batches hold the write lock and fix the tree themselves.
     */
    EntryNode getEntry(String filename) {
        return entries.get(filename);
    }
    
    protected EntryNode putEntry(String filename, EntryNode e) {
        return entries.put(filename, e);
    }
    
    protected EntryNode removeEntryByName(String filename) {
        return entries.remove(filename);
    }

    protected boolean hasEntry(String filename) {
        return entries.containsKey(filename);
    }

    public int getEntryCount() {
        return entries.size();
    }
    
    /**
     * Holds the write lock rather than the read lock, so it also waits for readers; the result is
     * a fresh array that later changes do not alter.
     */
    public String[] getEntryNames() throws IOException {
        lock.writeLock().lock();
        try {
            checkOpen();
            return entries.keySet().toArray(new String[0]);
        }
        finally {
            lock.writeLock().unlock();
        }
    }
    
    /**
     * Unlike getEntryNames, a closed archive yields EMPTY_ENTRIES here instead of an exception.
     */
    public EntryNode[] getAllEntries() {
        lock.writeLock().lock();
        try {
            checkOpen();
            return entries.values().toArray(EMPTY_ENTRIES);
        }
        catch (IOException ex) {
            return EMPTY_ENTRIES;
        }
        finally {
            lock.writeLock().unlock();
        }
    }

    public boolean isOpen() {
        return open;
    }
    
    public boolean isReadOnly() {
        return readOnly;
    }
    
    public long getTotalSize() {
        return totalSize;
    }

    public long getTotalCompressedSize() {
        return totalCompressedSize;
    }
    
    public File getFile() {
        return file;
    }
    
    public String getDisplayName() {
        return file.getName();
    }

    public EntryNode getRoot() {
        return root;
    }
    
    public abstract void close() throws IOException;

    public boolean isModified() {
        return modified;
    }
    
    /**
     * In this class every password and encryption call throws UnsupportedOperationException, in
     * line with supportsEncryption returning false.
     */
    public void setPassword(char[] password) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public char[] getPassword() {
        throw new UnsupportedOperationException("Not supported yet."); 
    }

    public void encryptEntry(EntryNode e, char[] password, AesCipher.AesStrength strength) throws IOException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public void decryptEntry(EntryNode e, char[] password) throws IOException {
        throw new UnsupportedOperationException("Not supported yet.");
    }
    
    public boolean supportsEncryption() {
        return false;
    }
    
    public boolean supportsCompressionMethods() {
        return false;
    }

    public abstract InputStream openStream(EntryNode e) throws IOException;

    /**
     * Takes the entry out of the path map, the size totals and its parent's child list, and for a
     * directory also out of entryMap. The entry must have a parent, so the root cannot pass
     * through here.
     */
    protected void removeEntry(EntryNode ze) {
        lock.writeLock().lock();
        try {
            removeEntryByName(ze.getPath());
            totalSize -= ze.getSize();
            totalCompressedSize -= ze.getCompressedSize();
            EntryNode parent = ze.getParent();
            if (ze.isDirectory()) {
                parent.getSubdirs().remove(ze);
                entryMap.remove(ze.getPath());
            }
            else {
                parent.getFiles().remove(ze);
            }
            modified = true;
            if (listener != null) {
                listener.removeEntry(ze);
            }
        }
        finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * Adds or replaces the entry at ne's path. An entry already at that path has its sizes
     * subtracted and is unlinked from its parent before ne is stored; ensureEntry then links ne
     * into the tree and creates placeholder parents as needed. The listener gets the replaced
     * entry, or null for a new path.
     */
    protected void addEntry(EntryNode ne) {
        lock.writeLock().lock();
        try {
            EntryNode be = getEntry(ne.getPath());
            if (be != null) {
                totalSize -= be.getSize();
                totalCompressedSize -= be.getCompressedSize();
                EntryNode parent = be.getParent();
                if (be.isDirectory()) {
                    parent.getSubdirs().remove(be);
                    entryMap.remove(be.getPath());
                }
                else {
                    parent.getFiles().remove(be);
                }
            }
            putEntry(ne.getPath(), ne);
            totalSize += ne.getSize();
            totalCompressedSize += ne.getCompressedSize();
            ensureEntry(ne.getPath());
            modified = true;
            if (listener != null) {
                listener.replaceEntry(ne, be);
            }
        }
        finally {
            lock.writeLock().unlock();
        }
    }
    
//---------------------------------------------------
// Archive operations
//---------------------------------------------------
    
    public void save() throws IOException {
        // writeTo runs under the write lock so no entry changes while the archive is being
        // written.
        lock.writeLock().lock();
        try {
            checkOpen();
            writeTo(file);
        }
        finally {
            lock.writeLock().unlock();
        }
    }
    
    /**
     * The file field is not reassigned, so a later save still writes to the original path.
     */
    public void saveAs(File newFilename) throws IOException {
        lock.writeLock().lock();
        try {
            checkOpen();
            writeTo(newFilename);
        }
        finally {
            lock.writeLock().unlock();
        }
    }
    
    /**
     * Delegates to the subclass lookup under the read lock; a closed archive throws instead of
     * answering false.
     */
    public boolean exists(String filename) throws IOException {
        lock.readLock().lock();
        try {
            checkOpen();
            return findEntry(filename) != null;
        }
        finally {
            lock.readLock().unlock();
        }
    }
       
    protected abstract EntryNode findEntry(String filename) throws IOException;

    /**
     * Removes a single file or an empty directory; shouldExist chooses between throwing and
     * silently ignoring a missing path.
     */
    public void deleteEntry(String path, boolean shouldExist) throws IOException {
        checkWritable();
        EntryNode zfe = findEntry(path);
        if (zfe == null) {
            // An empty path that findEntry does not resolve is taken as the root and always
            // refused, even when shouldExist is false.
            if (path != null && path.length() == 0) {
                throw new IOException("root directory </> can't not be delete");
            }
            if (shouldExist) {
                throw new FileNotFoundException(path);
            }
                
        }
        else {
            // Only empty directories pass; a directory with files or subdirectories must be
            // removed with deleteTree.
            if (zfe.isDirectory() && ((zfe.getSubdirs() != null && !zfe.getSubdirs().isEmpty()) || 
                (zfe.getFiles() != null && !zfe.getFiles().isEmpty()))) {
                throw new IOException("Directory " + path + " is not empty");
            }
            removeEntry(zfe);
        }
    }
    
    /**
     * Entries are removed in array order, so on the first non-empty directory the exception leaves
     * the entries before it already deleted.
     */
    public void deleteEntries(EntryNode[] files) throws IOException {
        checkWritable();
        for (EntryNode del : files) {
            if (del.isDirectory() && ((del.getSubdirs() != null && !del.getSubdirs().isEmpty()) || 
                (del.getFiles() != null && !del.getFiles().isEmpty()))) {
                throw new IOException("Directory " + del.getPath() + " is not empty");
            }
            removeEntry(del);
        }
    }
    
    /**
     * Deletes a directory and everything below it, depth first: files, then each subdirectory
     * recursively, then the directory itself once it is empty. A file entry makes this return
     * without deleting anything.
     */
    public void deleteTree(EntryNode entry) throws IOException {
        checkWritable();
        if (entry == root) {
            throw new IOException("root directory </> can't not be delete");
        }
        if (!entry.isDirectory()) return;
        if (entry.getFiles() != null) {
            // Copies the child list to an array first because removeEntry edits the list being
            // walked.
            EntryNode[] list = entry.getFiles().toArray(EMPTY_ENTRIES);
            for (EntryNode delTmp : list) {
                removeEntry(delTmp);
            }
        }
        if (entry.getSubdirs() != null) {
            EntryNode[] list = entry.getSubdirs().toArray(EMPTY_ENTRIES);
            for (EntryNode delTmp : list) {
                deleteTree(delTmp);
            }
        }
        removeEntry(entry);
    }
    
    /**
     * Walks up through parentPath and requires each ancestor to be a real entry or an indexed
     * directory. For "a/b/c.txt" it checks "a/b/" and then "a/", and throws FileNotFoundException
     * naming the first missing one.
     */
    protected void checkParents(String path) throws IOException {
        lock.readLock().lock();
        try {
            for (String parentPath = path; (parentPath = AbstractArchive.parentPath(parentPath)) != null; ) {
                if (!hasEntry(parentPath) && !entryMap.containsKey(parentPath)) {
                    throw new FileNotFoundException(parentPath);
                }
            }
        }
        finally {
            lock.readLock().unlock();
        }
    }
    
    /**
     * Creates one directory whose parents must already exist; the name gets a trailing '/' so it
     * matches the directory keys used by entryMap and parentPath.
     */
    public EntryNode createDirectory(String filename) throws IOException {
        checkWritable();
        // The empty name stands for the root, so it is reported as already existing.
        if (filename.length() == 0) {
            throw new IOException(filename + " exists already");
        }
        if (!filename.endsWith("/")) {
            filename += "/";
        }
        
        lock.writeLock().lock();
        try {
            checkOpen();
            // exists and checkParents take the read lock while this thread holds the write lock,
            // which the reentrant lock permits.
            if (exists(filename)) {
                throw new IOException(filename + " exists already");
            }
            checkParents(filename);
            EntryNode e = createEntry(filename, EntryKind.NEW);
            addEntry(e);
            return e;
        }
        finally {
            lock.writeLock().unlock();
        }
    }
    
    /**
     * Creates missing ancestors from the top down through recursion. For "a/b/" with neither
     * present, it first recurses to "a/", whose parentPath is null, creates "a/", then creates
     * "a/b/". A null name, the parent of a top-level entry, returns at once.
     */
    private void createParentDirs(String name) throws IOException {
        if (name == null || exists(name)) return;
        String parent = parentPath(name);
        if (parent != null && !exists(parent)) {
            createParentDirs(parent);
        }
        createDirectory(name);
    }
    
    /**
     * A time of -1 leaves that timestamp unchanged; entries still of kind ARCHIVE are switched to
     * COPY first.
     */
    public void setEntryTimes(String path, long mtime, long atime, long btime) throws IOException {
        checkWritable();
        lock.writeLock().lock();
        try {
            checkOpen();
            EntryNode be = findEntry(path);
            if (be == null) {
                throw new FileNotFoundException(path);
            }
            if (be.getKind() == EntryKind.ARCHIVE) {
                be.setKind(EntryKind.COPY);
            }
            if (mtime != -1) be.setModifiedTime(mtime);
            if (atime != -1) be.setAccessTime(atime);
            if (btime != -1) be.setCreationTime(btime);
            // Re-adds the same object, so addEntry subtracts and adds back the same sizes, relinks
            // the entry in the tree, sets modified and notifies the listener.
            addEntry(be);
        }
        finally {
            lock.writeLock().unlock();
        }
    }

    
    /**
     * Copies, or moves when move is true, one file entry to a new path whose parents must exist
     * and which must not exist yet.
     */
    public void copyEntry(String srcName, String destName, boolean move, EnumSet<UpdateOption> options) throws IOException {
        checkWritable();
        if (srcName.equals(destName)) return;
        lock.writeLock().lock();
        try {
            checkOpen();
            EntryNode srcEntry = findEntry(srcName);
            if (srcEntry == null) {
                throw new FileNotFoundException(srcName);
            }
            // A directory source only creates an empty directory at destName; its contents are not
            // copied and move has no effect.
            if (srcEntry.isDirectory()) {
                createDirectory(destName);
                return;
            }
            EntryNode destEntry = findEntry(destName);
            if (destEntry != null) {
                throw new IOException(destName + " already exists");
            }
            checkParents(destName);
            EntryNode newEntry = cloneEntry(srcEntry, EntryKind.COPY);
            newEntry.setPath(destName);
            // Entries not yet written keep their kind. For a copy, the content is shared as
            // buffer or duplicated into a new temp file.
            if (srcEntry.getKind() == EntryKind.NEW || srcEntry.getKind() == EntryKind.NEW_FILE) {
                newEntry.setKind(srcEntry.getKind());
                if (!move) {
                    if (srcEntry.getBuffer() != null) {
                        newEntry.setBuffer(srcEntry.getBuffer());
                    }
                    else if (srcEntry.getFile() != null) {
                        // The copy gets its own temp file with the same bytes, so each entry
                        // points to a separate file.
                        newEntry.setFile(createTempFile(file));
                        StreamUtil.copy(srcEntry.getFile(), newEntry.getFile());
                    }
                }
            }
            boolean hasCopyDate = true;
            if (!hasCopyDate) {
                newEntry.setModifiedTime(System.currentTimeMillis());
            }
            // The new entry is added before the source is removed, so a failure in addEntry leaves
            // the source in place.
            addEntry(newEntry);
            if (move) {
                removeEntry(srcEntry);
            }
        }
        finally {
            lock.writeLock().unlock();
        }
    }
   
    /**
     * Extracts each listed entry to its full archive path under fdest, prompting through the
     * listener when a target exists.
     */
    public void extractSelected(EntryNode[] fileList, File fdest, EnumSet<UpdateOption> options) throws IOException {
        int count = fileList.length;
        int i = 0;
        Set<EntryNode> dirs = new HashSet<EntryNode>();
        int answer;
        boolean alwaysReplace = false;
        boolean neverReplace = false;
        for (EntryNode z : fileList) {
            i++;
            String name = z.getPath();
            // resolveInside throws when the entry path would land outside fdest, for example
            // "../x".
            File fo = resolveInside(fdest, name);
            boolean replace = fo.exists();
            if (replace) {
                if (neverReplace) continue;
                if (!alwaysReplace) {
                    if (listener == null) {
                        throw new IOException("File already exists");
                    }
                    answer = listener.getWindow().replaceExisting(fo.getName(), "Extracting");
                    // Any answer other than the three handled codes leaves the switch, and the
                    // existing file is overwritten.
                    switch (answer) {
                        case ANSWER_SKIP:
                            continue;
                        case ANSWER_REPLACE_ALL:
                            alwaysReplace = true;
                            break;
                        case ANSWER_SKIP_ALL:
                            neverReplace = true;
                            continue;
                    }
                }
            }
            if (z.isDirectory()) {
                if (replace) {
                    if (!fo.isDirectory()) {
                        throw new IOException(StreamUtil.message("error.create.dir", fo.getPath()));
                    }
                }
                else if (!fo.mkdirs()) {
                    throw new IOException(StreamUtil.message("error.create.dir", fo.getPath()));
                }
                dirs.add(z);
            }
            else {
                // Creates the missing parent folders of the target file; it fails if they cannot
                // be made or if the parent path is not a directory.
                if (fo.getParent() != null) {
                    // create destination dir
                    File parent = new File(fo.getParent());
                    if (!parent.exists() && !parent.mkdirs() || !parent.isDirectory()) {
                        throw new IOException(StreamUtil.message("error.create.dir", parent.getPath()));
                    }
                }
                InputStream is = openStream(z);
                try {
                    StreamUtil.copy(is, fo); 
                }
                finally {
                    is.close();
                }
                long mtime = z.getModifiedTime();
                if (mtime != -1) fo.setLastModified(mtime);
                if (listener != null) {
                    // With fewer than 100 items every file reports progress; otherwise every
                    // fifth. For example i = 10 and count = 40 gives 25 percent.
                    if (count < 100) {
                        listener.progress(i * 100 / count, "Extracting: " + name);
                    }
                    else if (i % 5 == 0) {
                        listener.progress((i * 100) / count, "Extracting: " + name); 
                    }
                }
            }
        } 
        // finally, set directory times
        for (EntryNode d : dirs) {
            // Directory times are set after all files are written, since writing files into a
            // folder changes that folder's modification time.
            long mtime = d.getModifiedTime();
            if (mtime != -1) {
                // Rebuilds the same location that resolveInside produced when the directory was
                // created.
                File fo = new File(fdest, d.getPath().replace('/', File.separatorChar));
                fo.setLastModified(mtime);
            }
        }
    }

    /**
     * Extracts whole subtrees relative to each selected entry's parent, so selecting "docs/sub/"
     * creates fdest/sub with its contents.
     */
    public void extractEntries(EntryNode[] fileList, File fdest, EnumSet<UpdateOption> options) throws IOException {
        Map<EntryNode, File> dirs = new HashMap<EntryNode, File>();
        extractTree(fileList, fdest, dirs, new OverwriteChoice());
        // finally, set directory times, on the folders where extractTree put them
        for (Map.Entry<EntryNode, File> d : dirs.entrySet()) {
            long mtime = d.getKey().getModifiedTime();
            if (mtime != -1) {
                d.getValue().setLastModified(mtime);
            }
        }
    }

    /**
     * One instance is shared by every recursive extractTree call, so a Replace all or Skip all
     * answer holds for the rest of the tree.
     */
    class OverwriteChoice {
        boolean skipAll = false;
        boolean replaceAll = false;
    }

    /**
     * Compares canonical paths, which resolve ".." and symbolic links. With base "/out", "../x"
     * becomes "/x" and is refused. Appending the separator keeps "/outer/x" from matching the base
     * "/out".
     */
    private static File resolveInside(File base, String relative) throws IOException {
        File target = new File(base, relative.replace('/', File.separatorChar));
        String basePath = base.getCanonicalPath();
        String targetPath = target.getCanonicalPath();
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        if (!targetPath.equals(basePath) && !targetPath.startsWith(prefix)) {
            throw new IOException("Entry is outside of the target directory: " + relative);
        }
        return target;
    }
    
    /**
     * Recursive worker for extractEntries. A directory becomes the destination for its own
     * children, and dirs records each created folder for the later time pass.
     */
    private void extractTree(EntryNode[] fileList, File fdest, Map<EntryNode, File> dirs, 
            OverwriteChoice replaceChoice) throws IOException {
        for (EntryNode z : fileList) {
            // The root has no folder of its own; its children are extracted straight into fdest.
            if (z == root) {
                if (z.getFiles() != null) {
                    extractTree(z.getFiles().toArray(EMPTY_ENTRIES), fdest, dirs, replaceChoice);
                }
                if (z.getSubdirs() != null) {
                    extractTree(z.getSubdirs().toArray(EMPTY_ENTRIES), fdest, dirs, replaceChoice);
                }
                continue;
            }
            String relativePath = z.getPath();
            // Below a non-root parent, the parent's path is cut off. With parent "docs/" and child
            // "docs/a.txt" this leaves "a.txt", resolved inside the parent's folder. A child of
            // the root keeps its full path.
            if (z.getParent() != root) {
                relativePath = relativePath.substring(z.getParent().getPath().length());
            }
            File fo = resolveInside(fdest, relativePath);
            boolean replace = fo.exists();
            // Existing directories are reused without a prompt; only a name held by a
            // non-directory is an error.
            if (z.isDirectory()) {
                if (replace) {
                    if (!fo.isDirectory()) {
                        throw new IOException(StreamUtil.message("error.create.dir", fo.getPath()));
                    }
                }
                else if (!fo.mkdirs()) {
                    throw new IOException(StreamUtil.message("error.create.dir", fo.getPath()));
                }
                dirs.put(z, fo);
                if (z.getFiles() != null) {
                    extractTree(z.getFiles().toArray(EMPTY_ENTRIES), fo, dirs, replaceChoice);
                }
                if (z.getSubdirs() != null) {
                    extractTree(z.getSubdirs().toArray(EMPTY_ENTRIES), fo, dirs, replaceChoice);
                }
            }
            else {
                if (replace) {
                    if (replaceChoice.skipAll) {
                        continue;
                    }
                    if (!replaceChoice.replaceAll) {
                        if (listener == null) {
                            throw new IOException("File already exists");
                        }
                        int answer = listener.getWindow().replaceExisting(fo.getName(), "Extracting");
                        switch (answer) {
                            case ANSWER_SKIP:
                                continue;
                            case ANSWER_REPLACE_ALL:
                                replaceChoice.replaceAll = true;
                                break;
                            case ANSWER_SKIP_ALL:
                                replaceChoice.skipAll = true;
                                continue;
                        }
                    }
                }
                if (fo.getParent() != null) {
                    // create destination dir
                    File parent = new File(fo.getParent());
                    if (!parent.exists() && !parent.mkdirs() || !parent.isDirectory()) {
                        throw new IOException(StreamUtil.message("error.create.dir", parent.getPath()));
                    }
                }
                InputStream is = openStream(z);
                try {
                    StreamUtil.copy(is, fo); 
                }
                finally {
                    is.close();
                }
                long mtime = z.getModifiedTime();
                if (mtime != -1) fo.setLastModified(mtime);
            }
        }
    }
    
    /**
     * Adds disk files under parentEntry. Unless SAVE_FULLPATH is set, names become relative to
     * basePath. With deferWrite false, each file is streamed into a new entry at once; otherwise
     * the files are only recorded and the archive is written once at the end.
     */
    public void addFiles(File[] files, File basePath, EntryNode parentEntry,
            EnumSet<UpdateOption> options, boolean deferWrite) throws IOException {
        checkWritable();
        int count = files.length;
        int i = 0;
        boolean saveFullPath = options.contains(UpdateOption.SAVE_FULLPATH);
        List<EntryNode> unsaved = new ArrayList<EntryNode>(files.length);
        int answer;
        boolean alwaysReplace = false;
        boolean neverReplace = false;
        String basePathName = basePath.getAbsolutePath().replace(File.separatorChar, '/');
        
        for (File f : files) {
            i++;
            String name = f.getAbsolutePath().replace(File.separatorChar, '/');
            boolean isDir = f.isDirectory();
            if (isDir) {
                name = name.endsWith("/") ? name : name + "/";
            }
            // Makes the name relative. With base "/home/u", "/home/u/docs/a.txt" becomes
            // "docs/a.txt"; the +1 drops the separator after the base, unless the base is a root
            // such as "/" that ends in it. Otherwise a drive prefix "C:/" or "C:" is cut, or else
            // a leading "/".
            if (!saveFullPath) {
                if (name.startsWith(basePathName)) {
                    name = name.substring(basePathName.length() + (basePathName.endsWith("/") ? 0 : 1));
                }
                else if (name.length() > 1 && name.charAt(1) == ':') {
                    if (name.length() > 2 && name.charAt(2) == '/') {
                        name = name.substring(3);
                    }
                    else {
                        name = name.substring(2);
                    }
                }
                else if (name.startsWith("/")) {
                    name = name.substring(1);
                }
                if (parentEntry != null && parentEntry != root) {
                    name = parentEntry.getPath() + name;
                }
            }
            
            // Skips names that reduce to nothing. For example, the base folder itself, "/home/u/"
            // with base "/home/u", becomes "".
            if (name.length() == 0 || name.equals(".")) {
                continue;
            }
            
            // Errors are reported per file through reportError and the loop goes on, so one failed
            // file does not stop the rest.
            try {
                // Creates any missing ancestor folders first, since createDirectory and
                // checkParents need parents to exist.
                createParentDirs(parentPath(name));
                long mtime = f.lastModified();
                EntryNode existingEntry = findEntry(name);
                boolean replace = existingEntry != null;
                if (replace) {
                    if (neverReplace) continue;
                    if (!alwaysReplace) {
                        // Without a listener this throws inside the try, so the conflict is
                        // reported for this file and the loop moves on.
                        if (listener == null) {
                            throw new IOException("File already exists");
                        }
                        answer = listener.getWindow().replaceExisting(existingEntry.getPath(), "Adding");
                        switch (answer) {
                            case ANSWER_SKIP:
                                continue;
                            case ANSWER_REPLACE_ALL:
                                alwaysReplace = true;
                                break;
                            case ANSWER_SKIP_ALL:
                                neverReplace = true;
                                continue;
                        }
                    }
                }
                // Existing directories are kept and only get the folder's disk modification time.
                if (isDir) {
                    if (existingEntry == null) {
                        existingEntry = createDirectory(name);
                    }
                    existingEntry.setModifiedTime(mtime);
                }
                else if (!deferWrite) {
                    // Streams the file now through openOutputStream, which stores the bytes in
                    // memory or in a temp file.
                    existingEntry = createEntryAt(name, EntryKind.NEW, mtime, options);
                    if (existingEntry == null) {
                        continue;
                    }
                    existingEntry.setSize(f.length());
                    OutputStream os = openOutputStream(existingEntry);
                    try {
                        StreamUtil.copy(f, os);
                    }
                    finally {
                        os.close();
                    }
                }
                else {
                    // The deferred entry keeps a reference to the disk file itself; its bytes are
                    // read only when writeTo runs below.
                    EntryNode ze = createEntryAt(name, EntryKind.NEW_FILE, mtime, options);
                    if (ze == null) {
                        continue;
                    }
                    ze.setSize(f.length());
                    ze.setFile(f);
                    unsaved.add(ze);
                }
            }
            catch (IOException e) {
                reportError(e, "Updating file(s)");
            }
            if (listener != null) {
                if (deferWrite) {
                    listener.progress(-1, "Preparing: " + name);
                }
                else {
                    listener.progress((i * 100) / count, "Adding: " + name);
                }
            }
        }
        
        // deferred writing need batch file to disk
        if (deferWrite) {
            // Links every deferred entry in one write-locked pass, replacing any entry at the same
            // path as addEntry does, then writes the whole archive to file.
            lock.writeLock().lock();
            try {
                for (EntryNode ze : unsaved) {
                    EntryNode be = getEntry(ze.getPath());
                    if (be != null) {
                        removeEntryByName(be.getPath());
                        EntryNode parent = be.getParent();
                        if (be.isDirectory()) {
                            parent.getSubdirs().remove(be);
                            entryMap.remove(be.getPath());
                        }
                        else {
                            parent.getFiles().remove(be);
                        }
                    }
                    putEntry(ze.getPath(), ze);
                    ensureEntry(ze.getPath());
                    modified = true;
                }
            }
            finally {
                lock.writeLock().unlock();
            }
            writeTo(file);
        }   
    }
    
    /**
     * Copies entries from another archive into this one under parentEntry. Naming, conflict handling and
     * deferred batching follow addFiles.
     */
    public void importEntries(AbstractArchive src, String base, EntryNode[] list, 
            EntryNode parentEntry, EnumSet<UpdateOption> options, boolean deferWrite) throws IOException {
        checkWritable();
        int count = list.length;
        int i = 0;
        boolean saveFullPath = options.contains(UpdateOption.SAVE_FULLPATH);
        int answer;
        boolean alwaysReplace = false;
        boolean neverReplace = false;

        List<EntryNode> unsaved = new ArrayList<EntryNode>(list.length);
        for (EntryNode e : list) {
            i++;
            String name = e.getPath();
            try {
                long mtime = e.getModifiedTime();
                boolean isDir = e.isDirectory();
                if (!saveFullPath) {
                    // A null base keeps only the display name; an empty base keeps the full path;
                    // otherwise a matching base prefix is removed.
                    if (base == null) {
                        name = e.getDisplayName();
                    }
                    else if (base.length() != 0 && name.startsWith(base)) {
                        name = name.substring(base.length());
                    }
                    if (parentEntry != null && parentEntry != root) {
                        name = parentEntry.getPath() + name;
                    }
                }
                if (name.length() == 0 || name.equals(".")) {
                    continue;
                }
                createParentDirs(parentPath(name));
                EntryNode existingEntry = findEntry(name);
                boolean replace = existingEntry != null;
                if (replace) {
                    if (neverReplace) continue;
                    if (!alwaysReplace) {
                        if (listener == null) {
                            throw new IOException("File already exists");
                        }
                        answer = listener.getWindow().replaceExisting(existingEntry.getPath(), "Adding");
                        switch (answer) {
                            case ANSWER_SKIP:
                                continue;
                            case ANSWER_REPLACE_ALL:
                                alwaysReplace = true;
                                break;
                            case ANSWER_SKIP_ALL:
                                neverReplace = true;
                                continue;
                        }
                    }
                }
                if (isDir) {
                    if (existingEntry == null) {
                        existingEntry = createDirectory(name);
                    }
                    if (existingEntry != null) {
                        existingEntry.setModifiedTime(e.getModifiedTime());
                    }
                }
                else if (!deferWrite) {
                    existingEntry = createEntryAt(name, EntryKind.NEW, mtime, options);
                    if (existingEntry == null) continue;
                    existingEntry.setSize(e.getSize());
                    // Copies the source content now; both streams are closed in finally even when
                    // the copy fails.
                    InputStream is = src.openStream(e);
                    OutputStream os = openOutputStream(existingEntry);
                    try {
                        StreamUtil.copy(is, os);
                    }
                    finally {
                        is.close();
                        os.close();
                    }
                }
                else {
                    EntryNode ze = createEntryAt(name, EntryKind.NEW_FILE, mtime, options);
                    if (ze == null) continue;
                    ze.setSize(e.getSize());
                    // The source stream stays open inside the entry until writeTo below consumes
                    // it.
                    ze.setStream(src.openStream(e));
                    unsaved.add(ze);
                }
            }
            catch (IOException ex) {
                reportError(ex, "saving files");
            }
            if (listener != null) {
                if (deferWrite) {
                    listener.progress(-1, "Preparing: " + name);
                }
                else {
                    listener.progress((i * 100) / count, "Adding: " + name);
                }
            }
        }
        
        // deferred writing need batch file to disk
        if (deferWrite) {
            lock.writeLock().lock();
            try {
                for (EntryNode ze : unsaved) {
                    EntryNode be = getEntry(ze.getPath());
                    if (be != null) {
                        removeEntryByName(be.getPath());
                        EntryNode parent = be.getParent();
                        if (be.isDirectory()) {
                            parent.getSubdirs().remove(be);
                            entryMap.remove(be.getPath());
                        }
                        else {
                            parent.getFiles().remove(be);
                        }
                    }
                    putEntry(ze.getPath(), ze);
                    ensureEntry(ze.getPath());
                    modified = true;
                }
            }
            finally {
                lock.writeLock().unlock();
            }
            writeTo(file);
        }
    }
        
    /**
     * Writes new content for a copy of origEntry stamped with the current time; where the bytes
     * end up depends on openOutputStream and the subclass's wrapOutputStream.
     */
    public void writeBytes(EntryNode origEntry, byte[] newContent) throws IOException {
        EntryNode ze = cloneEntry(origEntry, EntryKind.NEW);
        ze.setModifiedTime(System.currentTimeMillis());
        OutputStream os = openOutputStream(ze);
        os.write(newContent);
        os.close();
    }

    /**
     * Chooses the spool for a new entry's content: a temp file when useTempFile is set, otherwise
     * a memory buffer.
     */
    protected OutputStream openOutputStream(EntryNode ze) throws IOException {
        OutputStream zos;
        if (useTempFile) {
            // The temp file is attached to the entry before the stream is returned, so the entry
            // can find its data after the stream closes.
            File tmp = createTempFile(file);
            ze.setFile(tmp);
            zos = new FileOutputStream(tmp);
        }
        else {
            try {
                // Buffers in memory, sized to the known entry size or to 8192 bytes when the size
                // is 0 or less. If that allocation fails, or the size does not fit an array, a
                // temp file is used instead.
                zos = new ExposedByteArrayStream(ze.getSize() > 0 ? Math.toIntExact(ze.getSize()) : 8192);
            }
            catch (OutOfMemoryError | ArithmeticException e) {
                File tmp = createTempFile(file);
                ze.setFile(tmp);
                zos = new FileOutputStream(tmp);
            }
        }
        return wrapOutputStream(ze, zos);
    }

    /**
     * The read lock covers only the lookup; the stream is returned after the lock is released.
     */
    private InputStream openInputStream(String path) throws IOException {
        lock.readLock().lock();
        try {
            checkOpen();
            EntryNode zfe = findEntry(path);
            if (zfe == null) throw new FileNotFoundException(path);
            if (zfe.isDirectory()) {
                throw new IOException(path + " is a directory");
            }
            return openStream(zfe);
        }
        finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Looks only in entryMap, which holds the root and directory nodes, so only directory paths
     * ending in '/' are found. The first call builds the map.
     */
    public boolean containsEntry(String name) throws IOException {
        return getEntryMap().containsKey(name);
    }
    
    public File getTempDir() {
        return tempDir;
    }

    abstract protected EntryNode createRootEntry(String filename);
    
    /**
     * Closes the archive when the object is garbage collected.
     */
    @Override
    protected void finalize() throws IOException {
        close();
    }
    
    protected void checkOpen() throws IOException {
        if (!open) {
            throw new IOException("Zip file is closed");
        }
    }
    
    /**
     * Depth first: a folder's contents are deleted before the folder, since a non-empty folder
     * cannot be deleted.
     */
    protected void deleteRecursive(File f) {
        if (f.isDirectory()) {
            for (File sub : f.listFiles()) {
                deleteRecursive(sub);
            }
        }
        f.delete();
    }

    protected void deleteTempFile(File tmp) throws IOException {
        tmp.delete();
        tempFiles.remove(tmp);
    }
    
    /**
     * Creates an empty file with prefix "archivetmp" in the folder of the given file, or in the
     * current folder when it has no parent, and registers it in tempFiles.
     */
    public File createTempFile(File file) throws IOException {
        File parent = file.getAbsoluteFile().getParentFile();
        String dirPath = parent == null ? "." : parent.toString();
        File f = File.createTempFile("archivetmp", null, new File(dirPath));
        tempFiles.add(f);
        return f;
    }

    /**
     * Always returns a new temp file; it holds the entry's content only when path names an
     * existing entry, otherwise it stays empty.
     */
    protected File copyToTempFile(String path) throws IOException {
        File f = createTempFile(file);
        if (path != null && findEntry(path) != null) {
            InputStream is = openInputStream(path);
            OutputStream os = new FileOutputStream(f);
            try {
                StreamUtil.copy(is, os);
            }
            finally {
                is.close();
                os.close();
            }
        }
        return f;
    }

    protected void checkWritable() throws IOException {
        if (readOnly) {
            throw new IOException("archive file is readonlly");
        }
    }

    /**
     * The folder name is a random int in base 16, which can carry a leading minus sign.
     */
    protected void createTempDir() {
        String name = Integer.toString(new SecureRandom().nextInt(), 16);
        tempDir = new File(System.getProperty("java.io.tmpdir"), name);
        tempDir.mkdir();        
    }

    /**
     * Returns the parent directory path with its trailing '/', or null at top level. "a/b/c.txt"
     * gives "a/b/", "a/b/" gives "a/", and "a/" or "abc" give null.
     */
    protected static String parentPath(String path) {
        int p = path.length() - 1;
        // A trailing '/' is stepped over so a directory's own slash is not taken as its parent
        // boundary.
        if (p > 0 && path.charAt(p) == '/') p--;
        while (p > 0 && path.charAt(p) != '/') p--;
        if (p == 0) return null;
        return path.substring(0, p + 1);
    }

    /**
     * True when child lies below parent. An empty parent matches everything. "a/" and "a" both
     * match "a/b", but "a" does not match "a/", and "ab" does not match "abc".
     */
    protected static boolean isParentPath(String parent, String child) {
        int plen = parent.length();
        if (plen == 0) return true;
        if (plen >= child.length()) {
            return false;
        }
        int p = 0;
        for (p = 0; p < plen; p++) {
            if (parent.charAt(p) != child.charAt(p)) {
                return false;
            }
        }
        // Either the parent ends in '/', or the child continues with '/' followed by more
        // characters.
        if (parent.charAt(p - 1) == '/' || (child.charAt(p) == '/' && p != child.length() - 1)) {
            return true;
        }
        return false;
    }

    /**
     * Links a path into the directory tree and returns its node, first creating ancestors through
     * recursion. entryMap holds only directory nodes, keyed by paths ending in '/'. A name without
     * a trailing '/' must already be in entries, or entry stays null here.
     */
    protected EntryNode ensureEntry(String name) {
        EntryNode dir = entryMap.get(name);
        if (dir != null) {
            // A placeholder made earlier for an implied folder is swapped for the real entry once
            // one is stored. The real entry takes the same index in the parent, and the
            // placeholder's children are pointed at it.
            if (dir.getKind() == EntryKind.PSEUDO) {
                EntryNode realEntry = getEntry(name);
                if (realEntry == null) return dir;
                EntryNode parent = dir.getParent();
                int index = parent.getSubdirs().indexOf(dir);
                parent.getSubdirs().remove(dir);
                parent.getSubdirs().add(index, realEntry);
                realEntry.setParent(parent);
                for (EntryNode child : dir.getSubdirs()) {
                    child.setParent(realEntry);
                }
                for (EntryNode child : dir.getFiles()) {
                    child.setParent(realEntry);
                }
                entryMap.put(name, realEntry);
            }
            return dir;
        }
        
        // Parents are ensured first, so a path like "a/b/c.txt" creates placeholders for "a/" and
        // "a/b/" when they are not real entries.
        String dirname = parentPath(name);
        EntryNode parent;
        if (dirname != null && dirname.length() != 0) {
            parent = ensureEntry(dirname);
        }
        else {
            parent = root;
        }
        EntryNode entry = getEntry(name);
        // Only directory names are indexed in entryMap; a missing directory gets a placeholder
        // entry.
        if (name.endsWith("/")) {
            if (entry == null) {
                entry = createEntry(name, EntryKind.PSEUDO);
            }
            entryMap.put(name, entry);
        }
        entry.setParent(parent);
        parent.addChild(entry);
        return entry;
    }
    
    /**
     * Builds the directory tree once on first use and reuses it afterwards; later changes keep it
     * current through addEntry, removeEntry and ensureEntry.
     */
    protected HashMap<String,EntryNode> getEntryMap() throws IOException {
        lock.writeLock().lock();
        try {
            if (entryMap != null) return entryMap;
            // The root's path is this object's toString plus '/'.
            root = createRootEntry(toString() + "/");
            entryMap = new HashMap<String,EntryNode>();
            entryMap.put(root.getPath(), root);
            // getAllEntries takes the write lock again on this thread, which the reentrant lock
            // allows.
            EntryNode[] list = getAllEntries();
    
            for (EntryNode ze : list) {
                ensureEntry(ze.getPath());
            }
            return entryMap;
        }
        finally {
            lock.writeLock().unlock();
        }
    }
    
    /**
     * Built on the first getRootView call and reused afterwards, so it holds the entries present
     * at that moment.
     */
    private EntryTableModel rootView;
    protected abstract int getEntryFlags();
    
    /**
     * Lists only the files directly in f; subdirectories are not part of this view.
     */
    public EntryTableModel getChildView(EntryNode f) {
        return new EntryTableModel(f.getFiles(), getEntryFlags()); 
    }

    public EntryTableModel getRootView() {
        if (rootView == null) {
            rootView = new EntryTableModel(getAllEntries(), getEntryFlags());
        }
        return rootView;
    }

    /**
     * Shows the error in the listener's window, or prints its stack trace when there is no
     * listener.
     */
    protected void reportError(Throwable e, String action) {
        if (listener != null) {
            listener.getWindow().error(e, action);
        }
        else {
            e.printStackTrace();
        }
    }
}
