package melvotra.gui.table;

import java.util.function.BiConsumer;
import java.util.function.Function;

import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

/**
 * A column of an {@link ObjectTableModel}: how it is titled, read from and written to a row
 * object, edited and drawn.
 */
public class TableColProp<T> {
	public final String name;
	public final String tooltip;
	public final Class<?> type;
	public final Function<T, ?> getter;
	public final BiConsumer<T, Object> setter;
	/** Null for the table's default editor of the column's type. */
	public final TableCellEditor editor;
	/** Null for the table's default renderer of the column's type. */
	public final TableCellRenderer renderer;

	public TableColProp(String name, String tooltip, Class<?> type, Function<T, ?> getter, BiConsumer<T, Object> setter,
			TableCellEditor editor, TableCellRenderer renderer) {
		this.name = name;
		this.tooltip = tooltip;
		this.type = type;
		this.getter = getter;
		this.setter = setter;
		this.editor = editor;
		this.renderer = renderer;
	}
}
