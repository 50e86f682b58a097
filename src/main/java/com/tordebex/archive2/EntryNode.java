package com.tordebex.archive2;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * One entry of an archive and a node of its folder tree. A path ending in '/' is a folder.
 */
public class EntryNode {
    protected String path;
    protected long size = -1;
    protected long compressedSize = -1;
    protected long modifiedTime = -1;
    /**
     * Where the entry's data starts in the archive file.
     */
    protected long dataOffset;
    protected int compressionMethod = -1;
    protected EntryKind kind = EntryKind.ARCHIVE;
    private long accessTime = -1;
    private long creationTime = -1;

    private EntryNode parent;
    private final List<EntryNode> subdirs = new ArrayList<EntryNode>();
    private final List<EntryNode> files = new ArrayList<EntryNode>();

    /**
     * Content of an entry not yet written to the archive: in memory, in a file, or in a stream.
     */
    private ExposedByteArrayStream buffer;
    private File file;
    private InputStream stream;

    /**
     * Sizes and time unknown (-1).
     */
    public EntryNode() {
    }

    /**
     * A new entry starts empty, with sizes of 0.
     */
    public EntryNode(String path, EntryKind kind) {
        this.path = path;
        this.kind = kind;
        size = 0;
        compressedSize = 0;
    }

    /**
     * Copies the fields and the unwritten content of source, but not its place in the tree.
     */
    protected EntryNode(EntryNode source, EntryKind kind) {
        path = source.path;
        size = source.size;
        compressedSize = source.compressedSize;
        modifiedTime = source.modifiedTime;
        dataOffset = source.dataOffset;
        compressionMethod = source.compressionMethod;
        accessTime = source.accessTime;
        creationTime = source.creationTime;
        buffer = source.buffer;
        file = source.file;
        this.kind = kind;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    /**
     * The last segment of the path, without a folder's trailing '/'.
     */
    public String getDisplayName() {
        int end = path.endsWith("/") ? path.length() - 1 : path.length();
        return path.substring(path.lastIndexOf('/', end - 1) + 1, end);
    }

    public boolean isDirectory() {
        return path != null && path.endsWith("/");
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public long getCompressedSize() {
        return compressedSize;
    }

    public void setCompressedSize(long compressedSize) {
        this.compressedSize = compressedSize;
    }

    public long getModifiedTime() {
        return modifiedTime;
    }

    public void setModifiedTime(long modifiedTime) {
        this.modifiedTime = modifiedTime;
    }

    public void setAccessTime(long accessTime) {
        this.accessTime = accessTime;
    }

    public void setCreationTime(long creationTime) {
        this.creationTime = creationTime;
    }

    public long getDataOffset() {
        return dataOffset;
    }

    public void setDataOffset(long dataOffset) {
        this.dataOffset = dataOffset;
    }

    public int getCompressionMethod() {
        return compressionMethod;
    }

    public void setCompressionMethod(int compressionMethod) {
        this.compressionMethod = compressionMethod;
    }

    public EntryKind getKind() {
        return kind;
    }

    public void setKind(EntryKind kind) {
        this.kind = kind;
    }

    public EntryNode getParent() {
        return parent;
    }

    /**
     * A node moved here from another parent is also listed under the new one, which is how a real
     * folder adopts the children of the placeholder it replaces.
     */
    public void setParent(EntryNode parent) {
        if (this.parent != null && this.parent != parent) {
            parent.addChild(this);
        }
        this.parent = parent;
    }

    public List<EntryNode> getSubdirs() {
        return subdirs;
    }

    public List<EntryNode> getFiles() {
        return files;
    }

    public void addChild(EntryNode child) {
        (child.isDirectory() ? subdirs : files).add(child);
    }

    public ExposedByteArrayStream getBuffer() {
        return buffer;
    }

    public void setBuffer(ExposedByteArrayStream buffer) {
        this.buffer = buffer;
    }

    public File getFile() {
        return file;
    }

    public void setFile(File file) {
        this.file = file;
    }

    public InputStream getStream() {
        return stream;
    }

    public void setStream(InputStream stream) {
        this.stream = stream;
    }

    @Override
    public String toString() {
        return getDisplayName();
    }
}
