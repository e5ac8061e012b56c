package evdator.gui.value;

import org.jscience.physics.units.Unit;

import melvotra.gui.GridBagHelper;
import melvotra.gui.value.AValEditor;

import evdator.data.stat.DisabledCurve;

/** A non-interactive curve editor that always produces a disabled curve. */
public class DisabledCurveEditor extends AValEditor<DisabledCurve> {
	private static final long serialVersionUID = -6579436302858820714L;

	/**
	 * The unit is the only state. Every save builds a new DisabledCurve in this unit, whatever was
	 * loaded.
	 */
	private final Unit d_unit;
	
	/** Creates a new editor that returns a disabled curve in the given unit. */
	public DisabledCurveEditor(Unit unit) {
		super(DisabledCurve.class);
		d_unit = unit;
	}

	/**
	 * Adds no components, because there is nothing to edit.
	 */
	public void add(GridBagHelper gb) {
		// nothing to do
	}

	@Override
	protected void loadValue(DisabledCurve value) {
		// nothing to load
	}

	@Override
	protected DisabledCurve saveValue() {
		return new DisabledCurve(d_unit);
	}

}
