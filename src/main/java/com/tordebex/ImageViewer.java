/*
 * Decodes an entry's bytes with ImageIO and shows the picture unscaled in a scrolling label, under
 * a header with its path and pixel size. view reads through the window's openEntryStream, and a
 * null stream, a read error or undecodable data all end in close(). close releases the window's
 * View toggle and asks the enclosing FileTablePanel to close the view, falling back to clear()
 * when the viewer sits in no such panel. clear only empties the labels and leaves the viewer in
 * place.
 */
package com.tordebex;

import com.tordebex.archive2.EntryNode;
import com.tordebex.archive2.FileTablePanel;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

/**
 * Shows the picture held by an entry beside the file table, at its own size.
 */
public class ImageViewer extends JPanel {

    private ZipWindow window;
    private JLabel nameLabel;
    private JLabel imageLabel;

    public ImageViewer(ZipWindow window) {
        super(new BorderLayout());
        this.window = window;
        initComponents();
    }

    private void initComponents() {
        // A single space rather than empty text keeps the label's height, so the header does not
        // collapse when nothing is shown.
        nameLabel = new JLabel(" ");
        nameLabel.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 5));

        JButton closeButton = new JButton("Close");
        closeButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                close();
            }
        });
        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 5, 2));
        buttonPanel.add(closeButton);

        JPanel topPanel = new JPanel(new BorderLayout());
        topPanel.add(nameLabel, BorderLayout.CENTER);
        topPanel.add(buttonPanel, BorderLayout.EAST);

        imageLabel = new JLabel();
        imageLabel.setHorizontalAlignment(SwingConstants.CENTER);

        add(topPanel, BorderLayout.NORTH);
        // The icon is never scaled, so the scroll pane lets a picture larger than the panel be
        // scrolled instead of cut off.
        add(new JScrollPane(imageLabel), BorderLayout.CENTER);
    }

    /**
     * Shows the entry's picture. A folder shows nothing. When the password prompt is cancelled, or
     * the entry cannot be read or is no picture that ImageIO can decode, the viewer closes.
     */
    public void view(EntryNode entry) {
        if (entry.isDirectory()) {
            clear();
            return;
        }
        BufferedImage image;
        try {
            InputStream in = window.openEntryStream(entry);
            // A null stream closes the viewer without any message, unlike a read error below.
            if (in == null) {
                close();
                return;
            }
            try {
                // ImageIO.read returns null rather than throwing when no installed reader
                // recognises the data; that case is handled after the stream is closed.
                image = ImageIO.read(in);
            }
            finally {
                in.close();
            }
        }
        catch (IOException e) {
            window.error(e, "View image");
            close();
            return;
        }
        if (image == null) {
            JOptionPane.showMessageDialog(window.getMainWindow(),
                    entry.getPath() + " is not a picture that can be shown",
                    "View image", JOptionPane.PLAIN_MESSAGE);
            close();
            return;
        }
        // For example, a 640 by 480 picture at a/b.png gives the header "a/b.png  (640 x 480)".
        nameLabel.setText(entry.getPath() + "  (" + image.getWidth() + " x " + image.getHeight() + ")");
        imageLabel.setIcon(new ImageIcon(image));
    }

    /**
     * Drops the picture shown.
     */
    public void clear() {
        nameLabel.setText(" ");
        imageLabel.setIcon(null);
    }

    /**
     * Releases the View toggle and closes the view through the table panel holding this viewer.
     */
    private void close() {
        window.unselectViewTBtn();
        // The lookup walks up the parent chain and yields null when the viewer is not inside a
        // FileTablePanel.
        FileTablePanel panel = (FileTablePanel) SwingUtilities.getAncestorOfClass(FileTablePanel.class, this);
        if (panel != null) {
            panel.closeView();
        }
        else {
            clear();
        }
    }
}
