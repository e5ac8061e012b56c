package evdator.gui.value;

import melvotra.gui.GridBagHelper;
import melvotra.gui.value.AValEditor;

/** 
 * A value editor which always returns the specified value. 
 */
public class FixedValEditor<T> extends AValEditor<T> {
	private static final long serialVersionUID = -5064462759670817961L;
	
	private final T d_value;
	
	public FixedValEditor(Class<T> type, T value) {
		super(type);
		
		d_value = value;
	}
	
	public void add(GridBagHelper gb) {
		// we're never displayed
	}

	protected void loadValue(T value) {
		// do nothing
	}

	@Override
	protected T saveValue() {
		// Returns the value given at construction, whatever was loaded. It may be null, as in the
		// nullable function entry.
		return d_value;
	}

}
