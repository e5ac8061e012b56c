package melvotra.gui;

import java.text.ParseException;
import java.util.function.Predicate;

import javax.swing.JFormattedTextField;
import javax.swing.text.DefaultFormatterFactory;

import melvotra.Intl;
import melvotra.gui.format.AFormat;

/**
 * Text field of a typed value, shown and read by an {@link AFormat}. The value
 * can be restricted by a filter; it may be null (an empty entry) only when the
 * formatter allows it. Typing marks the field modified.
 */
public class guiFormattedFld<T> extends JFormattedTextField implements Modifiable, Validateable {
	private static final long serialVersionUID = 1L;

	/** Formatter that shows and reads values with an {@link AFormat}. */
	public static class Formatter<T> extends JFormattedTextField.AbstractFormatter {
		private static final long serialVersionUID = 1L;

		private final AFormat<T> d_format;
		private boolean d_nullAllowed;

		public Formatter(AFormat<T> format) {
			d_format = format;
		}

		public AFormat<T> getFormat() {
			return d_format;
		}

		public void setNullAllowed(boolean allowed) {
			d_nullAllowed = allowed;
		}

		public boolean isNullAllowed() {
			return d_nullAllowed;
		}

		/** An empty text is the null value when allowed; other texts are parsed by the format. */
		@Override
		public Object stringToValue(String text) throws ParseException {
			if(text == null || text.isBlank()) {
				if(d_nullAllowed)
					return null;
				throw new ParseException("", 0);
			}
			return d_format.parseObject(text.trim());
		}

		@Override
		public String valueToString(Object value) {
			return d_format.format(value);
		}
	}

	private Predicate<T> d_filter;
	private final ModifiedState d_modified = new ModifiedState();
	private boolean d_focusOnFailedValidate = true;

	public guiFormattedFld(AFormat<T> format, T value) {
		this(new DefaultFormatterFactory(new Formatter<>(format)), value);
	}

	public guiFormattedFld(AbstractFormatterFactory factory, T value) {
		super(factory);
		setValue(value);
		setColumns(8);
		TextEdits.track(this);
	}

	@SuppressWarnings("unchecked")
	@Override
	public T getValue() {
		return (T)super.getValue();
	}

	/** The format of the current formatter, or null when it is not a {@link Formatter}. */
	@SuppressWarnings("unchecked")
	public AFormat<T> getFormat() {
		final AbstractFormatter f = getFormatter();
		return (f instanceof Formatter ? ((Formatter<T>)f).getFormat() : null);
	}

	/** Values that are accepted (null: all). */
	public Predicate<T> getFilter() {
		return d_filter;
	}

	public void setFilter(Predicate<? super T> filter) {
		d_filter = (filter == null ? null : filter::test);
	}

	/** Whether an empty entry (a null value) is accepted. */
	public void setNullAllowed(boolean allowed) {
		final AbstractFormatterFactory factory = getFormatterFactory();
		if(factory instanceof DefaultFormatterFactory f) {
			for(AbstractFormatter af: new AbstractFormatter[] {f.getDefaultFormatter(), f.getDisplayFormatter(),
				f.getEditFormatter(), f.getNullFormatter()})
			{
				if(af instanceof Formatter)
					((Formatter<?>)af).setNullAllowed(allowed);
			}
		}
	}

	private boolean isNullAllowed() {
		final AbstractFormatter f = getFormatter();
		return (f instanceof Formatter && ((Formatter<?>)f).isNullAllowed());
	}

	/** Whether a failed {@link #validateData(boolean, boolean)} puts the focus into the field. */
	public void setRequestFocusOnFailedValidate(boolean request) {
		d_focusOnFailedValidate = request;
	}

	@Override
	public boolean isModified() {
		return d_modified.get();
	}

	@Override
	public void setModified(boolean modified) {
		d_modified.set(this, modified);
	}

	/**
	 * Commit the text and check the value: it must parse, be non-null unless
	 * null is allowed, and pass the filter.
	 */
	@Override
	public boolean validateData(boolean showWarn, boolean allowModify) {
		try {
			commitEdit();
		} catch(ParseException e) {
			return invalid(showWarn, String.format(Intl.intl("\"%s\" is not a valid entry."), getText()));
		}
		final T v = getValue();
		if(v == null && !isNullAllowed())
			return invalid(showWarn, Intl.intl("Please enter a value."));
		if(v != null && d_filter != null && !d_filter.test(v))
			return invalid(showWarn, String.format(Intl.intl("The value %s is out of range."), getText()));
		return true;
	}

	private boolean invalid(boolean showWarn, String msg) {
		if(showWarn) {
			guiDialog.showInvalidEntryMessage(this, msg);
			if(d_focusOnFailedValidate) {
				requestFocusInWindow();
				selectAll();
			}
		}
		return false;
	}
}
