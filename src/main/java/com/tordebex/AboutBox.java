/*
 * Builds a modal About dialog whose texts all come from the application's resource map: a
 * one-column grid of labels above a right-aligned Close button that hides the dialog, sized to fit
 * and centred on the parent.
 */
package com.tordebex;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.jdesktop.application.Application;
import org.jdesktop.application.ResourceMap;

/**
 * Help -> About: the application's name, version and vendor from Main.properties.
 */
public class AboutBox extends JDialog {

    public AboutBox(Frame parent) {
        // Passing true makes the dialog modal, so a caller's setVisible(true) blocks until Close
        // hides it.
        super(parent, true);
        ResourceMap resourceMap = Application.getInstance(Main.class).getContext().getResourceMap();
        setTitle("About " + resourceMap.getString("Application.title"));
        // Zero rows with one column puts each label on its own row, 6 pixels apart.
        JPanel info = new JPanel(new GridLayout(0, 1, 0, 6));
        info.setBorder(BorderFactory.createEmptyBorder(16, 24, 8, 24));
        info.add(new JLabel("<html><b>" + resourceMap.getString("Application.title") + "</b></html>"));
        info.add(new JLabel(resourceMap.getString("Application.description")));
        info.add(new JLabel("Version: " + resourceMap.getString("Application.version")));
        info.add(new JLabel("Vendor: " + resourceMap.getString("Application.vendor")));
        JButton closeButton = new JButton("Close");
        closeButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Hiding rather than disposing keeps the dialog, so it can be shown again.
                setVisible(false);
            }
        });
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(closeButton);
        getContentPane().add(info, BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.PAGE_END);
        getRootPane().setDefaultButton(closeButton);
        // Packing first gives the final size, which setLocationRelativeTo needs to centre the
        // dialog.
        pack();
        setLocationRelativeTo(parent);
    }
}
