/*
 * Header that maps the column under the mouse to its model index before looking up the tooltip, so
 * dragged columns keep their tooltips.
 */
package melvotra.gui.table;

import java.awt.event.MouseEvent;

import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumnModel;

/** Table header showing a tooltip per column (by model column index). */
public class ToolTipTableHeader extends JTableHeader {
	private static final long serialVersionUID = 1L;

	private final String[] d_tooltips;

	public ToolTipTableHeader(TableColumnModel model, String[] tooltips) {
		super(model);
		d_tooltips = tooltips;
	}

	@Override
	public String getToolTipText(MouseEvent e) {
		int col = columnAtPoint(e.getPoint());
		if (col < 0)
			return null;
		int modelCol = getColumnModel().getColumn(col).getModelIndex();
		// Columns beyond the array get no tooltip.
		return modelCol < d_tooltips.length ? d_tooltips[modelCol] : null;
	}
}
