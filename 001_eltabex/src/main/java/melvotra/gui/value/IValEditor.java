package melvotra.gui.value;

import java.beans.PropertyChangeListener;

import javax.swing.JComponent;

/**
 * Editor of a value of one type. Value changes are announced as "value" property changes of
 * the editor's component.
 */
public interface IValEditor<T> {
	/** Name of the property change announcing a new value. */
	String VALUE = "value";

	Class<T> getType();

	JComponent getComponent();

	T getValue();

	void setValue(T value);

	default void addValueListener(PropertyChangeListener l) {
		getComponent().addPropertyChangeListener(VALUE, l);
	}

	default void removeValueListener(PropertyChangeListener l) {
		getComponent().removePropertyChangeListener(VALUE, l);
	}
}
