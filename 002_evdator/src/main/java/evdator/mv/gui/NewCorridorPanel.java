package evdator.mv.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.function.DoubleFunction;
import java.util.function.ToDoubleFunction;

import javax.swing.JComponent;
import javax.swing.JTextField;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.Plane3d;
import melvotra.geometry.Util3D;
import melvotra.gui.GridBagHelper;
import melvotra.gui.LinkStatus;
import melvotra.gui.guiButtonGroup;
import melvotra.gui.guiRadioButton;
import melvotra.units.UnitDouble;

import evdator.Intl;
import evdator.builders.CorridorBuilder;
import evdator.builders.CorridorUtil;
import evdator.geom.Geometry;
import evdator.gui.APropEditPanel;
import evdator.gui.MerlinUDF;
import evdator.unitsystem.UnitSystem;

/**
 * Base of the panels of the stair and ramp tools: the corridor width, the panels of the kind of corridor,
 * and (in one point mode, where the corridor runs from the picked wall until they end it) the choice of the
 * termination criteria with their values.
 *
 * @param <T> the builder the panel edits
 */
public abstract class NewCorridorPanel<T extends CorridorBuilder> extends APropEditPanel<T>
{
	private static final long serialVersionUID = 1L;

	/**
	 * A termination criterion the user can choose: its type, the field of its value and its label.
	 *
	 * @param <CritT> the criteria type
	 * @param <FieldT> the field type
	 */
	public abstract static class ATermInfo<CritT extends CorridorUtil.ITermCriteria, FieldT extends JComponent>
	{
		private final Class<CritT> d_type;
		private final FieldT d_field;
		private final String d_label;

		public ATermInfo(Class<CritT> type, FieldT field, String label)
		{
			d_type = type;
			d_field = field;
			d_label = label;
		}

		public FieldT getComponent()
		{
			return d_field;
		}

		/** Shows the criteria's value in the field. */
		public abstract void load(CritT criteria);

		/** @return criteria of the field's value (for the builder of the panel) */
		public abstract CritT save(NewCorridorPanel<?> corrPnl);
	}

	/** Ends a corridor after a horizontal run from its start edge. */
	public record RunTermCrit(double run) implements CorridorUtil.ITermCriteria
	{
		@Override
		public Plane3d getTermPlane(Point3d p1, Point3d p2, Vector3d stairDir)
		{
			Vector3d h = new Vector3d(stairDir.x, stairDir.y, 0);
			Util3D.safeNormalize(h, 0);
			return new Plane3d(h, Util3D.linePoint(Util3D.getMidPoint(p1, p2), h, run));
		}
	}

	/** Ends a corridor after it has climbed (or gone down) a height. */
	public record RiseTermCrit(double rise) implements CorridorUtil.ITermCriteria
	{
		@Override
		public Plane3d getTermPlane(Point3d p1, Point3d p2, Vector3d stairDir)
		{
			double z = Util3D.getMidPoint(p1, p2).z + Math.copySign(Math.abs(rise), stairDir.z);
			return new Plane3d(0, 0, 1, -z);
		}
	}

	/** A criterion of a length value. */
	static class ALengthTerm<CritT extends CorridorUtil.ITermCriteria> extends ATermInfo<CritT, MerlinUDF>
	{
		private final DoubleFunction<CritT> d_make;
		private final ToDoubleFunction<CritT> d_length;

		ALengthTerm(Class<CritT> type, double defaultLength, String label, DoubleFunction<CritT> make, ToDoubleFunction<CritT> length)
		{
			super(type, new MerlinUDF(UnitSystem.LENGTH), label);
			d_make = make;
			d_length = length;
			getComponent().setValue(new UnitDouble(defaultLength, Geometry.LENGTH_UNIT));
		}

		@Override
		public void load(CritT criteria)
		{
			getComponent().setValue(new UnitDouble(d_length.applyAsDouble(criteria), Geometry.LENGTH_UNIT));
		}

		@Override
		public CritT save(NewCorridorPanel<?> corrPnl)
		{
			return d_make.apply(((UnitDouble)getComponent().getValue()).getValue(Geometry.LENGTH_UNIT));
		}
	}

	/** Ends the corridor after a horizontal run. */
	public static class RunTerm extends ALengthTerm<RunTermCrit>
	{
		public RunTerm()
		{
			super(RunTermCrit.class, 5, Intl.intl("Run:"), RunTermCrit::new, RunTermCrit::run);
		}
	}

	/** Ends the corridor after a rise. */
	public static class RiseTerm extends ALengthTerm<RiseTermCrit>
	{
		public RiseTerm()
		{
			super(RiseTermCrit.class, 3, Intl.intl("Rise:"), RiseTermCrit::new, RiseTermCrit::rise);
		}
	}

	/** Ends the corridor after a length along its slope. */
	public static class LengthTerm extends ALengthTerm<CorridorUtil.LengthTermCrit>
	{
		public LengthTerm()
		{
			super(CorridorUtil.LengthTermCrit.class, 5, Intl.intl("Length:"), CorridorUtil.LengthTermCrit::new, c -> c.length);
		}
	}

	/**
	 * @param mode the builder mode: in one point mode the termination criteria are shown
	 * @param panels the panels of the kind of corridor, each a section
	 * @param terms the termination criteria to choose from
	 */
	public NewCorridorPanel(CorridorBuilder.Mode mode, List<? extends APropEditPanel<T>> panels, List<? extends ATermInfo<?, ?>> terms)
	{
		super();
		addSection(new WidthPanel<T>());
		for (APropEditPanel<T> panel : panels)
		{
			addSeparator();
			addSection(panel);
		}
		if (mode == CorridorBuilder.Mode.ONE_POINT)
		{
			addSeparator();
			addSection(new TermPanel(terms));
		}
	}

	/** The corridor width (its side, the sign, is kept). */
	private static class WidthPanel<T extends CorridorBuilder> extends APropEditPanel<T>
	{
		private static final long serialVersionUID = 1L;
		private final MerlinUDF d_width = initValueField(new MerlinUDF(UnitSystem.LENGTH));

		WidthPanel()
		{
			super(CorridorBuilder.WIDTH_CHANGED);
			new GridBagHelper(this).addRow(Intl.intl("Width:"), d_width);
		}

		@Override
		protected void updateToProps(T props)
		{
			UnitDouble w = ((UnitDouble)d_width.getValue()).abs();
			props.setWidth(props.getWidth().getValueNoUnit() < 0 ? w.negate() : w);
		}

		@Override
		protected void updateFromProps(T props)
		{
			d_width.setValue(props.getWidth().abs());
		}
	}

	/** The choice of the termination criteria. */
	private class TermPanel extends APropEditPanel<T>
	{
		private static final long serialVersionUID = 1L;
		private final List<ATermInfo<?, ?>> d_terms = new ArrayList<>();
		private final List<guiRadioButton> d_buttons = new ArrayList<>();

		TermPanel(List<? extends ATermInfo<?, ?>> terms)
		{
			super(CorridorBuilder.TERM_CRITERIA_CHANGED);
			GridBagHelper gb = new GridBagHelper(this);
			gb.addRow(Intl.intl("End after:"));
			for (ATermInfo<?, ?> term : terms)
			{
				guiRadioButton btn = initButton(new guiRadioButton(term.d_label));
				if (term.getComponent() instanceof JTextField field)
					initValueField(field);
				LinkStatus.link(btn, term.getComponent());
				gb.addRow(btn, term.getComponent());
				d_terms.add(term);
				d_buttons.add(btn);
			}
			new guiButtonGroup(d_buttons.toArray(new guiRadioButton[0]));
		}

		@Override
		protected void updateToProps(T props)
		{
			for (int i = 0; i < d_terms.size(); i++)
				if (d_buttons.get(i).isSelected())
					props.setTermCriteria(d_terms.get(i).save(NewCorridorPanel.this));
		}

		@Override
		@SuppressWarnings({"unchecked", "rawtypes"})
		protected void updateFromProps(T props)
		{
			CorridorUtil.ITermCriteria crit = props.getTermCriteria();
			for (int i = 0; i < d_terms.size(); i++)
			{
				ATermInfo term = d_terms.get(i);
				if (term.d_type.isInstance(crit))
				{
					d_buttons.get(i).setSelected(true);
					term.load(crit);
				}
			}
		}
	}
}
