package com.braredex.invitt;

import java.awt.Component;

import javax.swing.ComboBoxEditor;
import javax.swing.JTextField;

/**
 * The e-mail field of an invitee row: a text field that is its combo box's editor.
 */
@SuppressWarnings("serial")
public class InvittComboboxEditor extends JTextField implements ComboBoxEditor {

	public Component getEditorComponent() {
		return this;
	}

	public void setItem(Object item) {
		// A null item shows as an empty field.
		setText(item == null ? "" : item.toString());
	}

	public Object getItem() {
		// Returns the typed text, never the item object that was set.
		return getText();
	}
}
