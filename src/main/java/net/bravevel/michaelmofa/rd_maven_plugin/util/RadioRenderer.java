/*
 * Draws an Integer cell as a centred check box that is checked when the value is 1. One JCheckBox
 * is reused for every cell. Values must be non-null Integers, as the cast and unboxing require.
 */
package net.bravevel.michaelmofa.rd_maven_plugin.util;

import java.awt.Component;

import javax.swing.JCheckBox;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

class RadioRenderer extends DefaultTableCellRenderer {
    private JCheckBox box = new JCheckBox();

    public RadioRenderer() {
    }

    @Override
    public Component getTableCellRendererComponent(JTable table,
                                                   Object value, boolean isSelected, boolean hasFocus, int row, int column) {

        box.setSelected((Integer) value == 1);
        box.setHorizontalAlignment(SwingConstants.CENTER);
        // A null background makes the box take its parent's background, and isSelected is ignored,
        // so selected cells are not highlighted.
        box.setBackground(null);
        return box;
    }
}
