/*
 * A text field whose value is a set of tag names. It holds two TagFormat formatters, one for
 * editing and one for display, and rebuilds both whenever the empty or null setting changes. The
 * display formatter shows a null value as the mixed marker and parses the marker back to null.
 * Both delegate parsing to StringTagsUtil.parse and join tags with single spaces when formatting.
 */
package evdator.feature.tags;

import java.text.ParseException;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import javax.swing.JFormattedTextField;
import javax.swing.text.DefaultFormatterFactory;

import melvotra.gui.ValueField;
import melvotra.gui.format.AFormat;
import melvotra.gui.guiFormattedFld;

import evdator.Intl;

/**
 * Text field for entering a set of tags.
 */
public class TagsField extends ValueField<Set<String>> {
	private static final long serialVersionUID = 1L;
	
	private boolean d_emptyAllowed = true;
	private boolean d_nullAllowed = false;
	private final boolean d_allowPredef;
	private final Set<String> d_predefTags;
	
	public TagsField() {
		this(false);
	}
	
	public TagsField(boolean allowPredef) {
		this(allowPredef, StringTagsUtil.getDefaultPredefTags());
	}
	
	public TagsField(boolean allowPredef, Set<String> predefTags) {
		// The initial factory uses allowEmpty true and allowNull false, which match the field
		// defaults. The setters rebuild only when a setting actually changes.
		super(getFormatterFactory(true, false, allowPredef, predefTags), new LinkedHashSet<>());
		d_allowPredef = allowPredef;
		d_predefTags = predefTags;
		setToolTipText(Intl.intl("Enter a space-separated list of tags."));
		setColumns(20);
	}
	
	public void setEmptyAllowed(boolean allowed) {
		// Returning early avoids replacing the formatters when nothing changed.
		if (d_emptyAllowed == allowed)
			return;
		d_emptyAllowed = allowed;
		updateFormatterFactory();
	}
	
	public void setNullAllowed(boolean allowed) {
		if (allowed == d_nullAllowed)
			return;
		d_nullAllowed = allowed;
		updateFormatterFactory();
	}
	
	private void updateFormatterFactory() {
		// A whole new factory replaces the old one, because the TagFormat settings are final.
		setFormatterFactory(getFormatterFactory(d_emptyAllowed, d_nullAllowed, d_allowPredef, d_predefTags));
	}
	
	public boolean getNullAllowed() {
		return d_nullAllowed;
	}
	
	private static JFormattedTextField.AbstractFormatterFactory getFormatterFactory(boolean allowEmpty, boolean allowNull, boolean allowPredef, Set<String> predefTags) {
		guiFormattedFld.Formatter<Set<String>> defFormatter = new guiFormattedFld.Formatter<>(new TagFormat(allowPredef, allowEmpty, false, predefTags));
		defFormatter.setNullAllowed(allowNull);
		
		guiFormattedFld.Formatter<Set<String>> displayFormatter = new guiFormattedFld.Formatter<>(new TagFormat(allowPredef, allowEmpty, true, predefTags));
		displayFormatter.setNullAllowed(allowNull);
		
		// Under Swing's DefaultFormatterFactory, the second formatter applies while the field
		// lacks focus. So a null value reads as the mixed marker there, but as empty text while
		// the user is editing.
		return new DefaultFormatterFactory(defFormatter, displayFormatter);
	}
	
	public static class TagFormat extends AFormat<Set<String>> {
		private static final long serialVersionUID = 1L;
		private static final String s_mixed = Intl.intl("<mixed>");
		
		private final boolean d_allowPredefs;
		private final Set<String> d_predefTags;
		private final boolean d_display;
		private final boolean d_allowEmpty;
		
		private TagFormat(boolean allowPredefs, boolean allowEmpty, boolean display, Set<String> predefTags) {
			this.d_allowPredefs = allowPredefs;
			this.d_display = display;
			this.d_allowEmpty = allowEmpty;
			this.d_predefTags = predefTags;
		}
		
		/**
		 * Aliasing is unused in this class.
		 */
		protected Map<String, Set<String>> newAliasMap() {
			return new LinkedHashMap<>();
		}
		
		/**
		 * Converts the given string to a {@code Set<String>}, according to the rules of this format.
		 */
		@Override
		protected Set<String> parse(String text) throws ParseException {
			// The marker is recognized only in display mode and only as an exact match. Any other
			// text goes through the normal tag parsing.
			if (d_display && text.equals(s_mixed))
				return null;
			return StringTagsUtil.parse(text, d_allowEmpty, d_allowPredefs, d_predefTags);
		}
		
		@Override
		protected String toString(Set<String> val) {
			// A null value means the selection holds differing tag sets. It shows as the marker in
			// display mode and as empty text in edit mode.
			if (val == null)
				if (d_display)
					return s_mixed;
				else
					return "";
			else
				return StringTagsUtil.format(val);
		}
	}
}
