/*
 * Shows a window in which the user picks an action for each server row and optionally one global
 * forced action, then confirms. The constructor builds a row of top check boxes, a table over the
 * given data using getTableColumnModel, and cancel and confirm buttons, then shows the window.
 * Confirm fills isEnforce and serverList and sets isReady, which callers read through the getters;
 * cancel or closing the window exits the JVM. Rows must have nine cells: an index, a server name,
 * six Boolean action flags and a progress value.
 */
package net.bravevel.michaelmofa.rd_maven_plugin.util;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

public class MyTableTest extends JFrame {
	/**
	 * Becomes true on the first confirm click and is never reset.
	 */
	private boolean isReady;
	/**
	 * Text of the first selected top check box at confirm time, or null if none is selected.
	 */
	private String isEnforce;
	/**
	 * Maps each server name to its chosen action column's header, sorted by name. It stays null
	 * until confirm.
	 */
	private Map<String, String> serverList;

	private Object[][] data;
	private String[] title;
	private RadioRenderer radioRenderer = new RadioRenderer();
	private MyRadioCellEditor radioCellEditor = new MyRadioCellEditor(new JCheckBox());
	/**
	 * Renders column 8, the progress column.
	 */
	private ProgressBarRenderer barRenderer = new ProgressBarRenderer();

	public MyTableTest(Object[][] data, String[] title) {
		this.data = data;
		this.title = title;
		// 主窗口
		setPreferredSize(new Dimension(700, 400));
		// Must follow setPreferredSize, because setCenter centres the window using the preferred
		// size.
		setCenter();
		setLayout(new BoxLayout(getContentPane(), BoxLayout.Y_AXIS));
		// 顶部button
		JPanel panel_1 = new JPanel();
		// Makes the top check boxes act like radio buttons that can all be cleared: selecting one
		// clears every other box. The loop starts at 1 because component 0 is the label.
		ActionListener al = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				Component[] components = panel_1.getComponents();
				String title = e.getActionCommand();
				JCheckBox cb = (JCheckBox) e.getSource();
				if (cb.isSelected()) {
					JCheckBox temp = null;
					for (int i = 1; i < components.length; i++) {
						temp = (JCheckBox) components[i];
						if (!temp.getText().equals(title)) {
							temp.setSelected(false);
						}
					}
				}
			}
		};
		panel_1.add(new JLabel("强制执行:"));
		JCheckBox checkBox = new JCheckBox("none");
		checkBox.addActionListener(al);
		panel_1.add(checkBox);
		checkBox = new JCheckBox("stop");
		checkBox.addActionListener(al);
		panel_1.add(checkBox);
		checkBox = new JCheckBox("start");
		checkBox.addActionListener(al);
		panel_1.add(checkBox);
		checkBox = new JCheckBox("delete");
		checkBox.addActionListener(al);
		panel_1.add(checkBox);
		checkBox = new JCheckBox("upload");
		checkBox.addActionListener(al);
		panel_1.add(checkBox);
		checkBox = new JCheckBox("deploy");
		checkBox.addActionListener(al);
		panel_1.add(checkBox);
		getContentPane().add(panel_1);
		// 中间表格
		TableModel tableModel = new DefaultTableModel(data, title) {
			@Override
			public String getColumnName(int column) {
				return title[column];
			}

			@Override
			public Class<?> getColumnClass(int columnIndex) {
				return data[0][columnIndex].getClass();
			}

			@Override
			public boolean isCellEditable(int row, int column) {

				return !(column == 0 || column == 1 || column == 8);
			}

		};
		final JTable table = new JTable(tableModel);
		// Keeps at most one action per row. Clicking an action cell that reads false sets it to
		// true. Clicking one that reads true sets every other action cell in columns 2 to 7 of
		// that row to false and leaves the clicked cell as it is.
		table.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				int row = ((JTable) e.getSource()).rowAtPoint(e.getPoint()); // get the row of the cell
				int col = ((JTable) e.getSource()).columnAtPoint(e.getPoint()); // get the column of the cell
				if (col == 0 || col == 1 || col == 8) {
					return;// 序号、服务器、进度列不允许选择
				} else {
					JTable table = (JTable) e.getComponent();
					Boolean value = (Boolean) table.getValueAt(row, col);
					if (value == Boolean.FALSE) {
						table.setValueAt(Boolean.TRUE, row, col);
					} else {
						for (int i = 2; i <= 7; i++) {
							if (col != i) {
								table.setValueAt(Boolean.FALSE, row, i);
							}
						}
					}
				}
			}
		});
		table.setRowHeight(20);
		table.setRowSelectionAllowed(false);
		table.getTableHeader().setUpdateTableInRealTime(false);
		// Replaces the automatically created columns with the fixed nine-column model, so title
		// needs at least nine entries.
		table.setColumnModel(getTableColumnModel());
		JScrollPane topPane = new JScrollPane(table);
		getContentPane().add(topPane);
		// 底部button
		JPanel panel_2 = new JPanel();
		final JButton cancel = new JButton("取消");
		cancel.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Ends the whole JVM, not just this window.
				System.exit(0);
			}
		});
		// Disables cancel, then records the forced action and the per-row choices. If a row has
		// several checked action columns, the later column overwrites the earlier one in the map.
		// Rows with nothing checked are left out. isReady is set last, after both results are
		// stored.
		JButton yes = new JButton("确定");
		yes.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				cancel.setEnabled(false);
				Component[] components = panel_1.getComponents();
				isEnforce = null;
				// Starts at 1 to skip the label in panel_1.
				for (int i = 1; i < components.length; i++) {
					if (((JCheckBox) components[i]).isSelected()) {
						isEnforce = ((JCheckBox) components[i]).getText();
						break;
					}
				}
				int rowCount = tableModel.getRowCount();
				String serverName = null;
				serverList = new TreeMap<String, String>();
				for (int i = 0; i < rowCount; i++) {
					serverName = (String) tableModel.getValueAt(i, 1);
					for (int j = 2; j <= 7; j++) {
						if ((Boolean) tableModel.getValueAt(i, j)) {
							// The view column order matches the model order, so this gives
							// title[j]. For example, a row with only column 4 checked maps to
							// title[4].
							serverList.put(serverName, table.getColumnName(j));
						}
					}
				}
				isReady = true;
			}
		});
		panel_2.add(cancel);
		panel_2.add(yes);
		getContentPane().add(panel_2);
		((DefaultTableCellRenderer) table.getTableHeader().getDefaultRenderer()).setHorizontalAlignment(SwingConstants.CENTER);
		pack();
		setVisible(true);
		// 可以关闭窗口
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent evt) {
				System.exit(0);
			}
		});
	}

	/**
	 * For example, a 700x400 preferred size on a 1920x1080 screen puts the top-left corner at
	 * (960-350, 540-200) = (610, 340).
	 */
	private void setCenter() {
		// 获得窗体的宽度
		int windowWidth = this.getPreferredSize().width;
		// 获得窗体的高度
		int windowHeight = this.getPreferredSize().height;
		// 获得工具包
		Toolkit kit = Toolkit.getDefaultToolkit();
		// 获得屏幕的尺寸
		Dimension screenSize = kit.getScreenSize();
		// 获得屏幕的宽度
		int screenWidth = screenSize.width;
		// 获得屏幕的高度
		int screenHeight = screenSize.height;
		// 设置窗体居中显示
		this.setLocation(screenWidth / 2 - windowWidth / 2, screenHeight / 2 - windowHeight / 2);
	}

	/**
	 * Builds nine columns bound to model indexes 0 to 8, with headers from title, and none can be
	 * resized. Column 0 shows centred text. Column 1 shows centred text in fixed colours at a 150
	 * px preferred width. Columns 2 to 7 keep JTable's default Boolean renderer, and column 8 uses
	 * barRenderer at 200 px.
	 */
	public TableColumnModel getTableColumnModel() {
		DefaultTableColumnModel columnModel = new DefaultTableColumnModel();
		TableColumn tc = null;
		tc = new TableColumn(0);
		DefaultTableCellRenderer defaultTableCellRenderer = new DefaultTableCellRenderer();
		defaultTableCellRenderer.setHorizontalAlignment(SwingConstants.CENTER);
		tc.setCellRenderer(defaultTableCellRenderer);
		tc.sizeWidthToFit();
		tc.setHeaderValue(title[0]);
		tc.setResizable(false);
		columnModel.addColumn(tc);

		tc = new TableColumn(1);
		defaultTableCellRenderer = new DefaultTableCellRenderer();
		defaultTableCellRenderer.setBackground(Color.decode("#98FB98"));
		defaultTableCellRenderer.setForeground(Color.decode("#0000FF"));
		defaultTableCellRenderer.setHorizontalAlignment(SwingConstants.CENTER);
		tc.setCellRenderer(defaultTableCellRenderer);
		tc.setPreferredWidth(150);
		tc.setHeaderValue(title[1]);
		tc.setResizable(false);
		columnModel.addColumn(tc);

		tc = new TableColumn(2);
		tc.sizeWidthToFit();
		tc.setHeaderValue(title[2]);
		tc.setResizable(false);
		columnModel.addColumn(tc);

		tc = new TableColumn(3);
		tc.sizeWidthToFit();
		tc.setHeaderValue(title[3]);
		tc.setResizable(false);
		columnModel.addColumn(tc);

		tc = new TableColumn(4);
		tc.sizeWidthToFit();
		tc.setHeaderValue(title[4]);
		tc.setResizable(false);
		columnModel.addColumn(tc);

		tc = new TableColumn(5);
		tc.sizeWidthToFit();
		tc.setHeaderValue(title[5]);
		tc.setResizable(false);
		columnModel.addColumn(tc);

		tc = new TableColumn(6);
		tc.sizeWidthToFit();
		tc.setHeaderValue(title[6]);
		tc.setResizable(false);
		columnModel.addColumn(tc);

		tc = new TableColumn(7);
		tc.sizeWidthToFit();
		tc.setHeaderValue(title[7]);
		tc.setResizable(false);
		columnModel.addColumn(tc);

		tc = new TableColumn(8);
		tc.setPreferredWidth(200);
		tc.setHeaderValue(title[8]);
		tc.setResizable(false);
		tc.setCellRenderer(barRenderer);
		columnModel.addColumn(tc);
		return columnModel;
	}

	/**
	 * Demo with thirteen rows. The window keeps the JVM running after main returns.
	 */
	public static void main(String[] args) {

		Object[][] data = { //
				{ 1, "192.168.1.121", Boolean.FALSE, Boolean.FALSE, Boolean.TRUE, Boolean.FALSE, Boolean.FALSE, Boolean.FALSE, 20 }, //
				{ 2, "192.168.1.122", Boolean.TRUE, Boolean.FALSE, Boolean.FALSE, Boolean.FALSE, Boolean.FALSE, Boolean.FALSE, 20 }, //
				{ 3, "192.168.1.123", Boolean.FALSE, Boolean.TRUE, Boolean.FALSE, Boolean.FALSE, Boolean.FALSE, Boolean.FALSE, 20 }, //
				{ 4, "192.168.1.124", Boolean.FALSE, Boolean.FALSE, Boolean.FALSE, Boolean.FALSE, Boolean.FALSE, Boolean.FALSE, 20 }, //
				{ 5, "192.168.1.125", Boolean.TRUE, Boolean.FALSE, Boolean.FALSE, Boolean.FALSE, Boolean.FALSE, Boolean.FALSE, 20 }, //
				{ 6, "192.168.1.126", Boolean.FALSE, Boolean.FALSE, Boolean.TRUE, Boolean.FALSE, Boolean.FALSE, Boolean.FALSE, 20 }, //
				{ 7, "192.168.1.127", Boolean.TRUE, Boolean.FALSE, Boolean.FALSE, Boolean.FALSE, Boolean.FALSE, Boolean.FALSE, 20 }, //
				{ 8, "192.168.1.128", Boolean.FALSE, Boolean.FALSE, Boolean.FALSE, Boolean.TRUE, Boolean.FALSE, Boolean.FALSE, 20 }, //
				{ 9, "192.168.1.129", Boolean.TRUE, Boolean.FALSE, Boolean.FALSE, Boolean.FALSE, Boolean.FALSE, Boolean.FALSE, 20 }, //
				{ 10, "192.168.1.130", Boolean.TRUE, Boolean.FALSE, Boolean.FALSE, Boolean.FALSE, Boolean.FALSE, Boolean.FALSE, 20 }, //
				{ 11, "192.168.1.131", Boolean.TRUE, Boolean.FALSE, Boolean.FALSE, Boolean.FALSE, Boolean.FALSE, Boolean.FALSE, 20 }, //
				{ 12, "192.168.1.132", Boolean.FALSE, Boolean.FALSE, Boolean.FALSE, Boolean.FALSE, Boolean.TRUE, Boolean.FALSE, 20 }, //
				{ 13, "192.168.1.133", Boolean.TRUE, Boolean.FALSE, Boolean.FALSE, Boolean.FALSE, Boolean.FALSE, Boolean.FALSE, 80 }, //
		};

		String[] title = { "序号", "服务器", "none", "stop", "start", "delete", "upload", "deploy", "文件上传进度" };

		@SuppressWarnings("unused")
		MyTableTest table1 = new MyTableTest(data, title);
	}

	public String getIsEnforce() {
		return isEnforce;
	}

	/**
	 * Null before the first confirm. After it, the map holds only rows that had at least one
	 * checked action.
	 */
	public Map<String, String> getServerList() {
		return serverList;
	}

	public boolean isReady() {
		return isReady;
	}
}
