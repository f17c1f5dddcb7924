/*
 * Cell editor that shows an Integer cell as a check box: 1 means checked, and anything else means
 * unchecked. Editing returns 1 or 0. The custom delegate replaces DefaultCellEditor's own and
 * listens to the box, so a click stops editing.
 */
package net.bravevel.michaelmofa.rd_maven_plugin.util;

import javax.swing.DefaultCellEditor;
import javax.swing.JCheckBox;

class MyRadioCellEditor extends DefaultCellEditor {
	public MyRadioCellEditor(final JCheckBox checkBox) {
		super(checkBox);
		editorComponent = checkBox;
		delegate = new DefaultCellEditor.EditorDelegate() {
			@Override
			public void setValue(Object value) {
				boolean selected = false;
				if (value instanceof Integer) {
					selected = (Integer) value == 1;
				}
				checkBox.setSelected(selected);
			}

			@Override
			public Object getCellEditorValue() {
				return checkBox.isSelected() ? 1 : 0;
			}
		};
		checkBox.addActionListener(delegate);
		checkBox.setRequestFocusEnabled(false);
	}
}
