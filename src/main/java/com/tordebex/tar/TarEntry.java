package com.tordebex.tar;

import com.tordebex.archive2.EntryKind;
import com.tordebex.archive2.EntryNode;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarConstants;

/**
 * A tar entry with the header fields that are written back when the archive is saved.
 */
public class TarEntry extends EntryNode {
    private int mode;
    private int uid;
    private int gid;
    private byte linkFlag;
    private String linkName = "";
    private String magic;
    private String userName = "";
    private String groupName = "";
    private int devMajor;
    private int devMinor;

    /**
     * A new entry, with the mode tar gives a regular user's files (0644) and folders (0755), owner
     * 0 and no owner names.
     */
    public TarEntry(String path, EntryKind kind) {
        super(path, kind);
        if (isDirectory()) {
            mode = 0755;
            linkFlag = TarConstants.LF_DIR;
        }
        else {
            mode = 0644;
            linkFlag = TarConstants.LF_NORMAL;
        }
        magic = toMagic(TarConstants.MAGIC_POSIX + TarConstants.VERSION_POSIX);
    }

    /**
     * An entry read from an archive. A folder's path is given a trailing '/' when its header name
     * has none.
     *
     * @param magic the header's magic and version fields
     */
    TarEntry(TarArchiveEntry header, String magic) {
        path = header.getName();
        if (header.isDirectory() && !path.endsWith("/")) {
            path += "/";
        }
        size = header.getSize();
        // Tar stores data as it is, so the packed size is the size.
        compressedSize = size;
        modifiedTime = header.getModTime().getTime();
        mode = header.getMode();
        uid = (int) header.getLongUserId();
        gid = (int) header.getLongGroupId();
        linkFlag = header.getLinkFlag();
        linkName = header.getLinkName();
        this.magic = toMagic(magic);
        userName = header.getUserName();
        groupName = header.getGroupName();
        devMajor = header.getDevMajor();
        devMinor = header.getDevMinor();
    }

    protected TarEntry(TarEntry source, EntryKind kind) {
        super(source, kind);
        mode = source.mode;
        uid = source.uid;
        gid = source.gid;
        linkFlag = source.linkFlag;
        linkName = source.linkName;
        magic = source.magic;
        userName = source.userName;
        groupName = source.groupName;
        devMajor = source.devMajor;
        devMinor = source.devMinor;
    }

    /**
     * Drops the NULs, so POSIX "ustar\0" "00" shows as "ustar00" and GNU "ustar " " \0" as
     * "ustar  ".
     */
    private static String toMagic(String fields) {
        return fields.replace("\0", "");
    }

    public int getMode() {
        return mode;
    }

    public int getUid() {
        return uid;
    }

    public int getGid() {
        return gid;
    }

    /**
     * The type flag, for example '0' for a file, '5' for a folder, '2' for a symbolic link and '1'
     * for a hard link.
     */
    public byte getLinkFlag() {
        return linkFlag;
    }

    /**
     * The target of a link, or "".
     */
    public String getLinkName() {
        return linkName;
    }

    /**
     * The header's magic and version fields without NULs.
     */
    public String getMagic() {
        return magic;
    }

    public String getUserName() {
        return userName;
    }

    public String getGroupName() {
        return groupName;
    }

    public int getDevMajor() {
        return devMajor;
    }

    public int getDevMinor() {
        return devMinor;
    }
}
