package com.tordebex;

import javax.swing.Icon;
import javax.swing.UIManager;

/**
 * The kind of an entry as told by its name: a name ending in '/' is a folder, any other name a
 * file. The icon is the current look and feel's folder or file icon.
 */
public class FileType {
    public final Icon icon;

    private FileType(Icon icon) {
        this.icon = icon;
    }

    /**
     * Returns null when the look and feel has no icon for the kind. The icon is read each time, so
     * a change of look and feel is followed.
     */
    public static FileType lookup(String fileName) {
        Icon icon = UIManager.getIcon(fileName.endsWith("/") ? "FileView.directoryIcon" : "FileView.fileIcon");
        if (icon == null) return null;
        return new FileType(icon);
    }
}
