/*
 * Builds editors for one-dimensional functions as a MultiValEditor over a list of entries. Each
 * entry pairs a label and description with a sub-editor, a predicate that claims a value, an edit
 * action and a converter into the entry's own type. The types bit mask selects predefined
 * functions, a constant editor and a piecewise table editor, added in that order, and nullable
 * puts an entry for null first. Converters turn a constant into a two-point piecewise function and
 * back, and the null supplier gives a starting function when the current value is null.
 */
package evdator.gui.value;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Function;
import java.util.function.Supplier;

import melvotra.gui.value.IValEditor;

import evdator.Intl;
import evdator.data.property.Function1dProp;
import evdator.data.value.ConstFunction1d;
import evdator.data.value.IFunction1d;
import evdator.data.value.PiecewiseFunction1d;
import evdator.unitsystem.SIUS;
import evdator.util.BitOptions;

public class Function1dEditorFactory {
	/**
	 * The type flags are single bits combined with OR; ALL_TYPES is 7, and TYPE_CONSTANT |
	 * TYPE_VARYING = 3 gives only the constant and table entries.
	 */
	public static final int TYPE_CONSTANT = 1;
	public static final int TYPE_VARYING = 2;
	public static final int TYPE_PREDEF = 4;
	public static final int ALL_TYPES = TYPE_CONSTANT | TYPE_VARYING | TYPE_PREDEF; 
	
	
	/** Returns a non-nullable editor for the given value. If you want to return a non-null function for an 
	 *   uninitialized value, specify a converter for it using nullConverter.
	 *   <p>
	 *   Call this function directly if you're also providing your own nullable editor. Otherwise, use the
	 *     nullable overload.
	 *   </p>
	 */
	public static IValEditor<IFunction1d> nonNullable(final Function1dProp prop, final boolean verbose, 
			final Supplier<IFunction1d> nullConverter, int types) {
		return new MultiValEditor<IFunction1d>(IFunction1d.class, 
				getEntries(prop, verbose, nullConverter, types),
				false);
	}
	
	/** Returns a nullable editor for the given value. */
	public static IValEditor<IFunction1d> nullable(final Function1dProp prop, final boolean verbose, 
			String nullName, String nullDesc, Supplier<IFunction1d> nullConverter, int types) {
		List<MultiValEditor.Entry<IFunction1d, ? extends IFunction1d>> entries = new ArrayList<>();
		
		{
			// The null entry's editor always yields null; its predicate matches only null, and its
			// converter always returns null.
			FixedValEditor<IFunction1d> nullEditor = new FixedValEditor<IFunction1d>(IFunction1d.class, null);
			entries.add(new MultiValEditor.Entry<IFunction1d, IFunction1d>(nullName, nullDesc, 
				nullEditor, o -> null == o, () -> true, o -> null));
		}
		
		entries.addAll(getEntries(prop, verbose, nullConverter, types));
		
		return new MultiValEditor<IFunction1d>(IFunction1d.class, entries, false);
	}
	
	/** Returns the entries used for nullable and non-nullable editors. You may add your own entries to 
	 *   the list as needed.
	 */
	public static List<MultiValEditor.Entry<IFunction1d, ? extends IFunction1d>> getEntries(
			final Function1dProp prop, final boolean verbose, 
			final Supplier<IFunction1d> nullSupplier, int types) {
		List<MultiValEditor.Entry<IFunction1d, ? extends IFunction1d>> entries = new ArrayList<>();
		
		// Each TYPE_ flag is tested against btypes, and the entries are added in the order
		// predefined, constant, piecewise.
		BitOptions btypes = new BitOptions(types);
		
		// Insert predefined entries first so that the default constant value 0 entry isn't used if there
		//   are predefined entries present. Assumption: a predefined function will never be 0, so this is
		//   ok.
		if (btypes.get(TYPE_PREDEF))
			getPredefEntries(prop, entries);
		
		if (btypes.get(TYPE_CONSTANT))
			entries.add(getConstEntry(prop, nullSupplier));
		
		if (btypes.get(TYPE_VARYING))
			entries.add(getPiecewiseEntry(prop, !verbose, nullSupplier));
		
		return entries;
	}

	private static void getPredefEntries(Function1dProp prop, 
			List<MultiValEditor.Entry<IFunction1d, ? extends IFunction1d>> entries) {
		// Adds one fixed entry per predefined function, evaluated with a null component. Its
		// predicate matches a function equal to that result, via safeEquals.
		for (Function1dProp.PredefFunction predef : prop.predef) {
			FixedValEditor<IFunction1d> editor = 
					new FixedValEditor<IFunction1d>(IFunction1d.class, predef.func.apply(null));
			
			MultiValEditor.Entry<IFunction1d, IFunction1d> entry = 
				new MultiValEditor.Entry<IFunction1d, IFunction1d>(predef.shortDesc, predef.longDesc, 
					editor, f -> safeEquals(predef.func, f), () -> true, f -> predef.func.apply(null));
			
			entries.add(entry);
		}
	}
	
	/**
	 * A null-aware comparison: a null result from func matches only a null f, and otherwise the
	 * result's equals decides.
	 */
	private static boolean safeEquals(Function<Component, IFunction1d> func, IFunction1d f) {
		IFunction1d other = func.apply(null);
		if (other == null)
			return f == null;
		return other.equals(f);
	}

	private static MultiValEditor.Entry<IFunction1d, PiecewiseFunction1d> getPiecewiseEntry(
			Function1dProp prop, boolean popup, Supplier<IFunction1d> nullSupplier) {
		IValEditor<PiecewiseFunction1d> editor;
		BooleanSupplier edit;
		
		// The non-verbose mode uses a popup that shows the format summary and builds a
		// PiecewiseFunction1dEditor on demand. Its edit action returns whether the user accepted
		// the value, while the inline editor's edit action always returns true.
		if (popup) {
			PopupValEditor<PiecewiseFunction1d> popupEditor = 
					new PopupValEditor<PiecewiseFunction1d>(PopupValEditor.Mode.HTML, 
							PiecewiseFunction1d.class, prop.desc, 
							() -> new PiecewiseFunction1dEditor(prop),
							f -> format(prop, f));
			
			edit = () -> popupEditor.editValue();
			
			editor = popupEditor;
		} else {
			editor = new PiecewiseFunction1dEditor(prop);
			edit = () -> true;
		}
		
		return new MultiValEditor.Entry<IFunction1d, PiecewiseFunction1d>(Intl.intl("From Table"), 
			"<html>" + String.format(Intl.intl("Enter <b>%1$s</b> as a function of <b>%2$s</b>."), 
					prop.y.desc, prop.x.desc), 
			editor, v -> v != null, edit, f -> {
				// With no current function and no supplier there is nothing to convert, so null is
				// returned.
				if (null == f && null == nullSupplier)
					return null;
				if (null == f)
					f = nullSupplier.get();
				
				if (f instanceof PiecewiseFunction1d)
					return (PiecewiseFunction1d)f;
				else if(f instanceof ConstFunction1d) {
					// A constant becomes two points with the same y; constant 5 gives (0, 5) and
					// (1, 5) in the x unit type.
					ConstFunction1d cfunc = (ConstFunction1d)f;
					
					return PiecewiseFunction1d.newFunction(
						SIUS.newud(0.0, prop.x.unitType), cfunc.val,
						SIUS.newud(1.0, prop.x.unitType), cfunc.val);
				} else
					assert false;
					// ignore - not a function type we can handle
				return null;
			});
	}
	
	private static MultiValEditor.Entry<IFunction1d, ConstFunction1d> getConstEntry(Function1dProp prop,
			Supplier<IFunction1d> nullSupplier) {
		IValEditor<ConstFunction1d> editor = new ConstFunction1dEditor(prop);
		
		return new MultiValEditor.Entry<IFunction1d, ConstFunction1d>(Intl.intl("Constant"), 
			"<html>" + String.format(Intl.intl("Enter <b>%s</b> as a constant value."), prop.y.desc),
			editor, v -> v != null, () -> true, f -> {
				if (null == f && null == nullSupplier)
					return null;
				if (null == f)
					f = nullSupplier.get();
				
				if (f instanceof PiecewiseFunction1d) {
					PiecewiseFunction1d cfunc = (PiecewiseFunction1d)f;
					// A piecewise function becomes a constant holding its first point's y; points
					// (0, 2) and (3, 7) give the constant 2.
					return new ConstFunction1d(cfunc.entries[0].y);
				} else if(f instanceof ConstFunction1d) {
					return (ConstFunction1d)f;
				} else {
					assert false;
					// unknown func type
					return null;
				}
			});
	}
	
	/**
	 * Returns HTML-escaped text for the popup summary: &lt;mixed&gt; for null, &lt;shortDesc&gt;
	 * for a predefined match, and &lt;edit&gt; for anything else.
	 */
	public static String format(final Function1dProp prop, final IFunction1d val) {
		if (null == val)
			return Intl.intl("&lt;mixed&gt;");
		
		for (Function1dProp.PredefFunction predef : prop.predef)
			if (safeEquals(predef.func, val))
				return "&lt;" + predef.shortDesc + "&gt;";
		
		return Intl.intl("&lt;edit&gt;");
	}

}
