package evdator.gui.value;

import melvotra.gui.GridBagHelper;
import melvotra.gui.ValueField;
import melvotra.gui.value.AValEditor;

/**
 * Editor using a single field as editor.
 */
public class ValueFieldEditor<ValT> extends AValEditor<ValT> {
	private static final long serialVersionUID = -7510989654827293348L;

	private final ValueField<ValT> d_field;

	public ValueFieldEditor(Class<ValT> type, ValueField<ValT> fld) {
		super(type);
		d_field = fld;
		
		var gb = new GridBagHelper(this);
		// Runs from the superclass constructor path, so an override of add runs before the
		// subclass's own fields are set.
		add(gb);
		gb.finalizeRows();
	}
	
	/** Set up this panel -- called from constructor, allows overriding
	 * to add additional fields **/
	public void add(GridBagHelper gb) {
		gb.add(new Object[] { d_field, GridBagHelper.Fill.HORIZONTAL });
	}

	protected void loadValue(ValT value) {
		d_field.setValue(value);
	}

	@Override
	@SuppressWarnings("unchecked")
	protected ValT saveValue() {
		// Unchecked cast; assumes the field holds values of type ValT.
		return (ValT)d_field.getValue();
	}

}
