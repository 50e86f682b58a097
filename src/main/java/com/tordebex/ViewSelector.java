/*
 * A small modal dialog with three buttons whose actions come from the application framework's
 * action map, bound to the text, image and cancel methods. askViewMethod resets the stored choice
 * and shows the dialog, blocking until one of those methods or the window's close hides it. It
 * then returns whatever value the chosen method left in the selection field.
 */
package com.tordebex;

import com.tordebex.archive2.FileTablePanel;

import javax.swing.JDialog;

import org.jdesktop.application.Action;

/**
 * Modal dialog that asks how to view something. askViewMethod() returns 1 for text, 2 for image, and -1
 * for cancel or a closed window.
 */
public class ViewSelector extends JDialog {

    /**
     * Written by the action methods and read by askViewMethod once the modal show returns. -1 is
     * the value meaning no choice.
     */
    private int selection = -1;

    public ViewSelector(java.awt.Frame parent) {
        // Modal, so askViewMethod() blocks in setVisible until a button or the window frame hides the
        // dialog.
        super(parent, true);
        initComponents();
        setLocationRelativeTo(parent);
    }

    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        textButton = new javax.swing.JButton();
        cancelButton = new javax.swing.JButton();
        imageButton = new javax.swing.JButton();

        // Closing from the frame disposes the dialog, which also ends the blocking show with
        // selection still -1.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        org.jdesktop.application.ResourceMap resourceMap = org.jdesktop.application.Application.getInstance(com.tordebex.Main.class).getContext().getResourceMap(ViewSelector.class);
        setTitle(resourceMap.getString("Form.title")); // NOI18N
        setName("Form"); // NOI18N

        // Actions are looked up by the names of the @Action methods below, so these keys must
        // match those method names. setText after setAction replaces the action's text with the
        // resource text.
        javax.swing.ActionMap actionMap = org.jdesktop.application.Application.getInstance(com.tordebex.Main.class).getContext().getActionMap(ViewSelector.class, this);
        textButton.setAction(actionMap.get("text")); // NOI18N
        textButton.setText(resourceMap.getString("jButton1.text")); // NOI18N
        textButton.setMaximumSize(new java.awt.Dimension(136, 25));
        textButton.setMinimumSize(new java.awt.Dimension(136, 25));
        textButton.setName("jButton1"); // NOI18N
        textButton.setPreferredSize(new java.awt.Dimension(136, 25));

        cancelButton.setAction(actionMap.get("cancel")); // NOI18N
        cancelButton.setText(resourceMap.getString("jButton2.text")); // NOI18N
        cancelButton.setMaximumSize(new java.awt.Dimension(136, 25));
        cancelButton.setMinimumSize(new java.awt.Dimension(136, 25));
        cancelButton.setName("jButton2"); // NOI18N
        cancelButton.setPreferredSize(new java.awt.Dimension(136, 25));

        imageButton.setAction(actionMap.get("image")); // NOI18N
        imageButton.setText(resourceMap.getString("jButton3.text")); // NOI18N
        imageButton.setMaximumSize(new java.awt.Dimension(136, 25));
        imageButton.setMinimumSize(new java.awt.Dimension(136, 25));
        imageButton.setName("jButton3"); // NOI18N
        imageButton.setPreferredSize(new java.awt.Dimension(136, 25));

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        // Stacks the buttons vertically as text, image, cancel, with fixed 18-pixel gaps between
        // them.
        layout.setHorizontalGroup(
                layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                .addGap(39, 39, 39)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                .addComponent(textButton, javax.swing.GroupLayout.DEFAULT_SIZE, 147, Short.MAX_VALUE)
                .addGap(43, 43, 43))
                .addGroup(layout.createSequentialGroup()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING, false)
                .addComponent(imageButton, javax.swing.GroupLayout.Alignment.LEADING, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addComponent(cancelButton, javax.swing.GroupLayout.Alignment.LEADING, javax.swing.GroupLayout.DEFAULT_SIZE, 147, Short.MAX_VALUE))
                .addContainerGap())))
        );
        layout.setVerticalGroup(
                layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addContainerGap(26, Short.MAX_VALUE)
                .addComponent(textButton, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addGap(18, 18, 18)
                .addComponent(imageButton, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addGap(18, 18, 18)
                .addComponent(cancelButton, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addGap(28, 28, 28))
                );

        pack();
    }// </editor-fold>//GEN-END:initComponents

    public int askViewMethod() {
        // Reset each call so that a choice from an earlier use of the same dialog is not returned
        // again.
        selection = -1;
        setVisible(true);
        return selection;
    }

    @Action
    public void cancel() {
        // Leaves selection at -1, so askViewMethod() reports no choice.
        setVisible(false);
    }

    @Action
    public void text() {
        // Stored before hiding, because hiding is what lets askViewMethod continue and read the
        // field.
        selection = FileTablePanel.VIEW_TEXT;
        setVisible(false);
    }

    @Action
    public void image() {
        // Same order as text(): value first, then hide, so askViewMethod sees the image choice.
        selection = FileTablePanel.VIEW_IMAGE;
        setVisible(false);
    }

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JButton cancelButton;
    private javax.swing.JButton imageButton;
    private javax.swing.JButton textButton;
    // End of variables declaration//GEN-END:variables
}
