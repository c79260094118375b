/*
 * Switches the shared content panel to the About view when an action fires. It retitles the
 * panel's border, clears the panel, adds the component stored in the model under the
 * AboutPanelContainer key, then validates and repaints.
 */
package com.braredex.invitt;

import com.braredex.invitt.model.InvittModelElementImpl;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;

public class ShowAboutPanelListener implements ActionListener {
    /** Needed for doing a lookup within the model. */
    private static final String modelPoint = "AboutPanelContainer";
    private InvittModelElementImpl model;
    private JPanel contentPanel;

    public ShowAboutPanelListener(InvittModelElementImpl model,
            JPanel contentPanel) {
        this.model = model;
        this.contentPanel = contentPanel;
    }

    public void actionPerformed(ActionEvent e) {
        TitledBorder bt = BorderFactory.createTitledBorder(BorderFactory
                .createEtchedBorder(EtchedBorder.LOWERED), Messages.getString("InvittClient.ABOUT_INVITT"));
        contentPanel.setBorder(bt);
        contentPanel.removeAll();
        // The model value must be a Component or this cast throws ClassCastException.
        contentPanel.add((Component) model.getValue(modelPoint));
        contentPanel.validate();
        contentPanel.repaint();
    }
}
