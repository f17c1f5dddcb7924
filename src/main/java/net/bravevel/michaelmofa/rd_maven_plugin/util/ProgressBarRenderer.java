/*
 * Renders Integer table cells as a painted progress bar.
 */
package net.bravevel.michaelmofa.rd_maven_plugin.util;

import java.awt.Component;

import javax.swing.JProgressBar;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

/**
 * Draws an Integer cell (0..100) as a progress bar with its percentage.
 */
class ProgressBarRenderer extends JProgressBar implements TableCellRenderer {
	public ProgressBarRenderer() {
		// A range of 0 to 100 lets the cell value be used directly as the percentage.
		super(0, 100);
		setStringPainted(true);
	}

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
		// A null cell throws on unboxing.
		setValue((Integer) value);
		return this;
	}
}
