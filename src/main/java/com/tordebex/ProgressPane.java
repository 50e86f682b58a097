package com.tordebex;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.GridBagLayout;
import java.awt.event.KeyAdapter;
import java.awt.event.MouseAdapter;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

/**
 * Glass pane shown over the main window while a worker runs: it shows the worker's progress and
 * keeps mouse and key input from the window. Its methods may be called from any thread.
 */
public class ProgressPane extends JComponent {
    private final JLabel messageLabel = new JLabel(" ");
    private final JProgressBar progressBar = new JProgressBar(0, 100);

    public ProgressPane(ZipWindow window) {
        setLayout(new GridBagLayout());
        JPanel box = new JPanel();
        box.setLayout(new BoxLayout(box, BoxLayout.PAGE_AXIS));
        box.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEtchedBorder(),
                BorderFactory.createEmptyBorder(10, 10, 10, 10)));
        box.add(messageLabel);
        box.add(progressBar);
        add(box);
        // Listeners make the pane take the input events, so none reach the window below.
        addMouseListener(new MouseAdapter() {});
        addMouseMotionListener(new MouseAdapter() {});
        addKeyListener(new KeyAdapter() {});
        setFocusTraversalKeysEnabled(false);
    }

    @Override
    protected void paintComponent(Graphics g) {
        g.setColor(new Color(128, 128, 128, 64));
        g.fillRect(0, 0, getWidth(), getHeight());
    }

    public void start() {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                messageLabel.setText(" ");
                progressBar.setIndeterminate(true);
                setVisible(true);
                requestFocusInWindow();
            }
        });
    }

    /**
     * A percent of -1 shows a bar without a share.
     */
    public void progress(final int percent, final String message) {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                messageLabel.setText(message);
                progressBar.setIndeterminate(percent < 0);
                if (percent >= 0) {
                    progressBar.setValue(percent);
                }
            }
        });
    }

    public void stop() {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                setVisible(false);
            }
        });
    }
}
