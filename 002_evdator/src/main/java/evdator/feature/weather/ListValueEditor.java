package evdator.feature.weather;

import java.awt.Container;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.swing.JEditorPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.HyperlinkEvent;

import net.miginfocom.swing.MigLayout;

import org.jscience.physics.units.Unit;

import melvotra.gui.Modifiable;
import melvotra.gui.guiDialog;
import melvotra.gui.guiLabel;
import melvotra.gui.guiPanel;
import melvotra.gui.guiTextField;
import melvotra.gui.table.guiTable;
import melvotra.gui.table.guiTableEditor;
import melvotra.gui.table.guiTableUtil;
import melvotra.units.UnitDouble;
import melvotra.util.Global;

import evdator.Intl;
import evdator.gui.guiUtil;

/**
 * Property value editor for values that can be specified either by their
 * exact value, OR as a list of values, used to run multiple configurations
 * at once. The list of values is stored as a List<UnitDouble>.
 */
public class ListValueEditor {

	/**
	 * Clickable HTML label that opens the list editor; field only displays the values and is
	 * read-only.
	 */
	public final JEditorPane linkButton;
	public final JTextField field;
	private final String d_dlgTitle;
	private final List<UnitDouble> d_value;
	private final Unit d_unit;

	public ListValueEditor(final String quantName, final Unit unit) {
		d_dlgTitle = quantName;
		field = new guiTextField();
		field.setEditable(false);
		d_value = new ArrayList<>();
		d_unit = unit;

		// *****************************************************************************************
		// Link button to edit/view multi-values. So, we have a field that displays the value,
		// and this link button allowing editing
		// *****************************************************************************************
		linkButton = guiUtil.newHTMLLabel();
		linkButton.setText(String.format("<html><a href=\"blank\">%s</a></html>", Intl.intl("edit")));
		linkButton.setToolTipText(Intl.intl("Multiple values for multiple simulations"));
		linkButton.addHyperlinkListener(evt -> {
			// Hover events (ENTERED, EXITED) are ignored, and clicks do nothing while the link is
			// disabled.
			if (evt.getEventType() == HyperlinkEvent.EventType.ACTIVATED && linkButton.isEnabled()) {
				showEditorDlg();
			}
		});
	}

	/**
	 * Sets new values, replacing any current list of values.
	 *
	 * @param values new values to set
	 */
	public void setValue(final List<UnitDouble> values) {
		// Copies the elements, so the caller's list is not kept. Passing this editor's own list
		// (from getValue) empties it, because clear runs first.
		d_value.clear();
		d_value.addAll(values);
		update();
		// Marks the container modified on every call, including loads, so callers that load must
		// reset the flag afterwards.
		setContainerModified(true);
	}

	private void setContainerModified(boolean flag) {
		// Finds the nearest enclosing Modifiable; when the link is not inside such a container,
		// nothing is flagged.
		final Container container = SwingUtilities.getAncestorOfClass(Modifiable.class, linkButton);
		if (container != null) {
			((Modifiable) container).setModified(flag);
		}
	}

	/**
	 * Return current list of values.
	 *
	 * @return current list of values
	 */
	public List<UnitDouble> getValue() {
		// Returns the internal list itself, not a copy, so anyone holding it sees later setValue
		// changes.
		return d_value;
	}

	/**
	 * Updates the text shown in the text field.
	 */
	private void update() {

		String desc = d_value.stream().map(val -> {
			// Values keep their own unit and are converted only for display, e.g. 20 °C shows as
			// 68 when d_unit is Fahrenheit.
			UnitDouble converted_val = val.convert(d_unit);
			return Global.format(converted_val);
		}).collect(Collectors.joining(", "));

		field.setText(desc);
	}

	/**
	 * Displays an editor dialog for changing the list of values.
	 */
	private void showEditorDlg() {

		final String[] headers = new String[] { String.format(Intl.intl("Values (%s)"), d_unit.toString()) };
		final Class[] colClasses = new Class[] { UnitDouble.class };
		final guiTableEditor tableEditor = new guiTableEditor(
			guiTableUtil.fixedColumnTable(headers, colClasses, d_value.size(), 100, 24),
			30  // max rows visible within the panel before scrollbars appear
		);
		tableEditor.getTable().setNullValuesAllowed(false);
		tableEditor.getTable().autoSizeColumns(700);
		tableEditor.getTable().getColumnModel().getColumn(0).setPreferredWidth(150);  // size of editable value column
		tableEditor.getTable().getColumnModel().getColumn(0).setCellEditor(new guiTable.UnitDoubleEditor(d_unit));
		tableEditor.getTable().getColumnModel().getColumn(0).setCellRenderer(new guiTable.UnitDoubleRenderer(d_unit));
		// size the viewport to our liking
		tableEditor.getTable().setPreferredScrollableViewportSize(
			new Dimension(
				tableEditor.getTable().getPreferredSize().width,
				Math.max(300, tableEditor.getTable().getPreferredSize().height)
			)
		);

		guiDialog dlg = new guiDialog(SwingUtilities.getWindowAncestor(linkButton), d_dlgTitle, guiDialog.OK | guiDialog.CANCEL) {
			private static final long serialVersionUID = 1L;

			@Override
			public boolean validateData(boolean showWarn, boolean allowModify) {
				// On top of the base checks, OK is refused for an empty table, so this dialog
				// never produces an empty list.
				if (!super.validateData(showWarn, showWarn)) {
					return false;
				}
				// make sure there is at least one row of data.
				if (tableEditor.getTable().getModel().getRowCount() <= 0) {
					showMessageBox(Intl.intl("At least one value required."));
					return false;
				}
				return true;
			}
		};

		guiPanel dlgPane = dlg.getDialogPane();
		dlgPane.setLayout(new MigLayout());
		dlgPane.add(new guiLabel(Intl.intl("Enter multiple values to run multiple scenarios.")));
		dlgPane.add(tableEditor, "newline");

		// populate tbl
		for (int i=0; i<d_value.size(); i++) {
			tableEditor.getTable().setValueAt(d_value.get(i), i, 0);
		}

		// show dlg
		if (dlg.doModal() == guiDialog.OK) {

			// get updated values from editor table
			List<UnitDouble> updatedValues = new ArrayList<>();
			// Rows are read back in order into a new list, so Cancel leaves d_value unchanged.
			for (int i=0; i<tableEditor.getTable().getModel().getRowCount(); i++) {
				UnitDouble value = (UnitDouble) tableEditor.getTable().getModel().getValueAt(i, 0);
				// Nulls are refused while editing; should one still reach the model, this throws
				// NullPointerException before d_value changes.
				Objects.requireNonNull(value, "Null value in ListValEditor");
				updatedValues.add(value);
			}

			// update the editor field/etc.
			setValue(updatedValues);
		}

	}

}
