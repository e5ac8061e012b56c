package evdator.gui.value;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import melvotra.gui.guiPanel;
import melvotra.units.IUnitSrc;

import evdator.Intl;
import evdator.data.value.ConstVariant;
import evdator.data.value.DiscreteVariant;
import evdator.data.value.IVariant;

public class DiscreteVarEditor<ValType> implements IVariantEditor<ValType> {
	private final Map<ValType, String> d_vals;
	
	/** Creates a new discrete variant editor. Specify values in pairs, as [value, "alias"]. */
	public DiscreteVarEditor(Object... args) {
		this( toMap(args) );
	}
	
	/** Creates a new discrete variant editor that only allows the keys in vals to be used. The
	 *    values of the map are aliases to display in the GUI.
	 */
	public DiscreteVarEditor(Map<ValType, String> vals) {
		// The map is kept as given. Its keys are the only values offered and its values are their
		// aliases.
		d_vals = vals;
	}
	
	@SuppressWarnings("unchecked")
	private static <ValType> Map<ValType, String> toMap(Object... args) {
		// Arguments must come in value/alias pairs. With an odd count and asserts off, reading the
		// last alias throws ArrayIndexOutOfBoundsException.
		assert args.length % 2 == 0;
		
		// LinkedHashMap keeps the pair order, which sets the order of the combo box and table
		// options. A repeated value replaces the earlier alias but keeps its position.
		Map<ValType, String> map = new LinkedHashMap<>();
		
		for (int m = 0; m < args.length; ) {
			ValType val = (ValType)args[m++];
			String alias = (String)args[m++];
			map.put(val, alias);
		}
		
		return map;
	}

	@Override
	public String describe(IVariant<ValType> variant) {
		// Returns null for variant types other than const and discrete. A value with no alias
		// prints as "null".
		if (variant instanceof ConstVariant)
			return String.format(Intl.intl("Always %s"), d_vals.get(((ConstVariant<ValType>)variant).value));
		else if (variant instanceof DiscreteVariant)
			return String.format(Intl.intl("t(0) = %s, ..."), 
					d_vals.get(((DiscreteVariant<ValType>)variant).initVal));
		else
			return null;
	}

	@Override
	public guiPanel getEditorPanel(IUnitSrc timeUnit) {
		return DefaultVarEditorPnl.newPnl(timeUnit, d_vals, Collections.<String>emptyList());
	}

	@Override
	public void load(guiPanel editorPanel, IVariant<ValType> variant) {
		@SuppressWarnings("unchecked")
		DefaultVarEditorPnl<ValType> pnl = (DefaultVarEditorPnl<ValType>)editorPanel;
		pnl.load(variant);
	}

	@Override
	public IVariant<ValType> save(guiPanel editorPanel) {
		@SuppressWarnings("unchecked")
		DefaultVarEditorPnl<ValType> pnl = (DefaultVarEditorPnl<ValType>)editorPanel;
		return pnl.save();
	}

}
