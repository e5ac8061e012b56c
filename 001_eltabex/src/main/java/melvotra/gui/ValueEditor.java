package melvotra.gui;

import java.awt.CardLayout;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Panel that edits one of several kinds of value, e.g. the first or the
 * second end of a tool's object: each kind ({@link Choice}) has its own
 * labelled field, and {@link #setValueType(String)} shows the field of a kind.
 */
public class ValueEditor extends guiPanel {
	private static final long serialVersionUID = 1L;

	/** A kind of value: its label and field. */
	public static class Choice {
		public final String label;
		public final guiFormattedFld<?> field;

		public Choice(String label, guiFormattedFld<?> field) {
			this.label = label;
			this.field = field;
		}
	}

	private final CardLayout d_cards = new CardLayout();
	private final Map<String, Choice> d_choices = new LinkedHashMap<>();
	private String d_type;

	public ValueEditor() {
		setLayout(d_cards);
	}

	public void addChoice(String type, Choice choice) {
		d_choices.put(type, choice);
		final guiPanel card = new guiPanel();
		final GridBagHelper gb = new GridBagHelper(card);
		gb.addRow(choice.label, choice.field, 1.0);
		add(card, type);
		if(d_type == null)
			d_type = type;
	}

	/** Show the field of the kind <tt>type</tt>. */
	public void setValueType(String type) {
		d_type = type;
		d_cards.show(this, type);
	}

	/** The value of the shown field. */
	public Object getValue() {
		return (d_type == null ? null : d_choices.get(d_type).field.getValue());
	}

	public void setValue(Object value) {
		if(d_type != null)
			d_choices.get(d_type).field.setValue(value);
	}
}
