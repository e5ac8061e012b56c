package melvotra.gui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import javax.swing.Icon;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.table.AbstractTableModel;

import melvotra.util.IWarning;
import melvotra.util.WarningReport;

/**
 * Dialog listing the warnings of a {@link WarningReport} in a table (one
 * column per info type of the report), below a message. The user can select
 * rows; callers may add buttons to the action panel.
 */
public class WarningDlg<T extends IWarning> extends guiDialog {
	private static final long serialVersionUID = 1L;

	/** How serious the warnings are; chooses the icon beside the message. */
	public enum Severity {
		INFO("OptionPane.informationIcon"),
		WARNING("OptionPane.warningIcon"),
		ERROR("OptionPane.errorIcon");

		final String iconKey;

		Severity(String iconKey) {
			this.iconKey = iconKey;
		}
	}

	private final WarningReport<T> d_report;
	private final int[] d_infoTypes;
	private final guiLabel d_message;
	private final JTable d_table;
	private final JPanel d_actionPanel;
	private final WarningModel d_model = new WarningModel();
	private List<T> d_rows = new ArrayList<>();

	public WarningDlg(Window owner, String title, String message, WarningReport<T> report) {
		this(owner, title, message, report, OK, Severity.WARNING);
	}

	public WarningDlg(Window owner, String title, String message, WarningReport<T> report, int buttons,
		Severity severity)
	{
		super(owner, title, buttons);
		d_report = report;
		d_infoTypes = report.getInfoTypes();
		setResizable(true);

		final Icon icon = UIManager.getIcon(severity.iconKey);
		d_message = new guiLabel(icon);
		d_message.setIconTextGap(12);
		setMessage(message);

		d_table = new JTable(d_model);
		d_table.setAutoCreateRowSorter(true);
		final JScrollPane sp = new JScrollPane(d_table);
		sp.setPreferredSize(new Dimension(640, 240));
		d_actionPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 0));

		final guiPanel pane = getDialogPane();
		pane.setLayout(new BorderLayout(0, 8));
		pane.add(d_message, BorderLayout.NORTH);
		pane.add(sp, BorderLayout.CENTER);
		pane.add(d_actionPanel, BorderLayout.SOUTH);
		refresh();
	}

	/** A dialog of the report with an OK button. */
	public static WarningDlg<?> create(Component parent, String title, String message, WarningReport<?> report) {
		final Window owner = (parent instanceof Window ? (Window)parent
			: parent != null ? SwingUtilities.getWindowAncestor(parent) : null);
		return new WarningDlg<>(owner, title, message, report);
	}

	/** The message above the table (several lines allowed). */
	public void setMessage(String message) {
		d_message.setText(message == null || message.isEmpty() ? null
			: "<html>" + guiUtil.escapeHTML(message).replace("\n", "<br>") + "</html>");
	}

	public JTable getTable() {
		return d_table;
	}

	/** Panel for the caller's buttons, below the table. */
	public JPanel getActionPanel() {
		return d_actionPanel;
	}

	/** The warnings of the selected rows. */
	public List<T> getSelectedWarnings() {
		final List<T> sel = new ArrayList<>();
		for(int row: d_table.getSelectedRows())
			sel.add(d_rows.get(d_table.convertRowIndexToModel(row)));
		return sel;
	}

	/** Remove the warnings that pass <tt>filter</tt> from the report and the table. */
	public void removeIf(Predicate<? super T> filter) {
		d_report.removeIf(filter);
		refresh();
	}

	/** Show the report's warnings as they are now. */
	public void refresh() {
		d_rows = d_report.getWarnings();
		d_model.fireTableDataChanged();
	}

	/** The button that closed the dialog. */
	public int getStatus() {
		return d_status;
	}

	private class WarningModel extends AbstractTableModel {
		private static final long serialVersionUID = 1L;

		@Override
		public int getRowCount() {
			return d_rows.size();
		}

		@Override
		public int getColumnCount() {
			return d_infoTypes.length;
		}

		@Override
		public String getColumnName(int col) {
			return d_report.getInfoDescriptions()[col];
		}

		@Override
		public Object getValueAt(int row, int col) {
			final Object v = d_rows.get(row).getWarningInfo(d_infoTypes[col]);
			return (v == null ? "" : v.toString());
		}
	}
}
