/*
 * A named tag whose only property is its name. setProperty and getProperty act only on NAME.
 * surrogateEquals treats two tags as equal when they are the same object or their names match
 * ignoring case.
 */
package evdator.feature.tags;

import java.io.Serializable;
import java.util.LinkedHashSet;
import java.util.Set;

import melvotra.util.ISurrogate;

import evdator.data.ICompElement;
import evdator.data.NamedMerlinObj;

/**
 *	A named tag that can be applied to any number of objects.
 */
public class Tag extends NamedMerlinObj implements Serializable, ICompElement, ISurrogate {
	private static final long serialVersionUID = 1L;
	
	/**
	 * Holds only NAME. The same static instance is returned to every tag and caller.
	 */
	public static final Set<Object> PROP_TYPES = new LinkedHashSet<>();
	static {
		PROP_TYPES.add(NAME);
	}
	
	public Tag(String name) {
		super(name);
	}
	
	@Override
	public Set<Object> getPropTypes(int options) {
		return PROP_TYPES; // not tracking options
	}
	
	@Override
	public <T> void setProperty(Object property, T value) {
		if (property == NAME) {
			setName((String)value);
			return;
		}
		// With assertions disabled, any other property is silently ignored.
		assert false:"Unsupported Operation: <Tags>.setProperty(" + property + ")";
	}
	
	@Override
	public Object getProperty(Object property) {
		if (property == NAME)
			return getName();
		// Any property other than NAME answers NOT_SUPPORTED.
		return ICompElement.NOT_SUPPORTED;
	}
	
	@Override
	public String toString() {
		return getName();
	}
	
	// custom equality = identity or case-insensitive name equality
	
	@Override
	public boolean surrogateEquals(Object comparable) {
		if (comparable == this)
			return true;
		if (comparable == null)
			return false;
		if (comparable instanceof Tag otherTag) {
			// Both names are lowercased with the default locale, so "Urgent" and "URGENT" compare
			// equal.
			return getName().toLowerCase().equals(otherTag.getName().toLowerCase());
		}
		return false;
	}
}
