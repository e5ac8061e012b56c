package evdator.feature.flowpaths;

import java.awt.Color;
import java.util.Collection;
import java.util.function.Function;

import org.jscience.physics.units.SI;

import melvotra.units.UnitDouble;
import melvotra.util.NameGenerator;

import evdator.Intl;
import evdator.data.Composite;
import evdator.data.ICompElement;

/**
 * Root of the flow element tree. It starts with one element per Default constant and keeps its
 * name generator in step with the names of added elements.
 */
class FlowElementRoot extends Composite<FlowElement> {
	private static final long serialVersionUID = 1L;

	@SuppressWarnings("SpellCheckingInspection")
	public static enum Default {
		/**
		 * Each factory is handed its own constant, as addDefaults calls df.create.apply(df), and
		 * builds a fresh element on every call.
		 */
		AREA_AREA(dflt -> {
			FlowElement f = new FlowElement(
					Intl.intl("AREA/Area"),
					dflt,
					new Color(50, 175, 50),
					FlowElement.PowerlawModel.LEAKAGE_AREA
			);

			f.set(FlowElement.LEAKAGE_AREA_TYPE, FlowElement.LeakageAreaType.AREA);

			return f;
		}),
		AREA_ITEM(dflt -> {
			FlowElement f = new FlowElement(
					Intl.intl("AREA/Item"),
					dflt,
					new Color(175, 50, 50),
					FlowElement.PowerlawModel.LEAKAGE_AREA
			);

			f.set(FlowElement.LEAKAGE_AREA_TYPE, FlowElement.LeakageAreaType.ITEM);

			return f;
		}),
		STAIRWELL(dflt -> {
			FlowElement f = new FlowElement(
					Intl.intl("STAIRWELL"),
					dflt,
					new Color(50, 50, 175),
					FlowElement.PowerlawModel.STAIRWELL
			);

			f.set(FlowElement.CROSS_SECTIONAL_AREA, new UnitDouble<>(12.5, SI.METER.pow(2) ));
			f.set(FlowElement.PRESSURE_EXPONENT, 0.5 );

			return f;
		}),
		SHAFT(dflt -> {
			FlowElement f = new FlowElement(
					Intl.intl("SHAFT"),
					dflt,
					new Color(142, 50, 175),
					FlowElement.PowerlawModel.SHAFT
			);

			f.set(FlowElement.CROSS_SECTIONAL_AREA, new UnitDouble<>(6.0, SI.METER.pow(2) ));
			f.set(FlowElement.REYNOLDS_NUMBER, 1000.0 );

			return f;
		}),
		ORIFICE(dflt -> {
			FlowElement f = new FlowElement(
					Intl.intl("ORIFICE"),
					dflt,
					new Color(33, 45, 39),
					FlowElement.PowerlawModel.ORIFICE_AREA
			);

			f.set(FlowElement.CROSS_SECTIONAL_AREA, new UnitDouble<>(0.1, SI.METER.pow(2) ));
			f.set(FlowElement.PRESSURE_EXPONENT, 0.5 );

			return f;
		});

		public final Function<Default, FlowElement> create;

		Default(Function<Default, FlowElement> create) {
			this.create = create;
		}
	}

	private NameGenerator d_nameGen = new NameGenerator(Intl.intl("flowelement"));

	public FlowElementRoot() {
		super(Intl.intl("Flow Elements"));
		addDefaults();
	}

	/**
	 * Clear comes first so the name generator is reset before the defaults register their names
	 * again.
	 */
	public void reset() {
		clear();
		addDefaults();
	}

	@Override
	public void clear() {
		super.clear();
		// The generator is reset together with the members, so it never lags behind the emptied
		// list.
		d_nameGen.reset();
	}

	@Override
	public void restoreFrom(Object xmlData) {
		super.restoreFrom(xmlData);

		// Data that is not a FlowElementRoot keeps the current generator.
		if (!(xmlData instanceof FlowElementRoot)) return;

		// Takes over the restored root's generator object, so names registered there carry over.
		d_nameGen = ((FlowElementRoot)xmlData).d_nameGen;
	}

	@Override
	public void add(ICompElement obj) {
		super.add(obj);

		// Every element added this way, the defaults included, has its name registered.
		d_nameGen.registerName(obj.getName());
	}

	private void addDefaults() {
		// Updates stay paused while all defaults are added and are resumed once afterwards.
		pauseUpdates();
		for (Default df : Default.values()) {
			add(df.create.apply(df));
		}
		resumeUpdates();
	}

	/**
	 * Returns the first element, in iteration order, whose DEFAULT_TYPE is set. Otherwise it
	 * returns the first element. An empty collection fails the assertion when assertions are
	 * enabled and returns null otherwise.
	 */
	public FlowElement getDefault(Collection<FlowElement> comps) {
		FlowElement def = comps.stream().filter(o -> o.get(FlowElement.DEFAULT_TYPE) != null).findFirst().orElse(null);

		if (def != null) return def;

		// if no default --> return first element added
		if (comps.size() > 0) {
			return comps.iterator().next();
		}

		// We assume that the calling context has made sure there is at least one Flow Element
		assert false;

		return null; // in the event that assert is disabled
	}

	public FlowElement getDefault() {
		return getDefault(getDeepMembers(FlowElement.class));
	}

	/**
	 * The generated name is registered at once, so it counts as taken before any element uses it.
	 */
	public String nextName() {
		String s = getNameGenerator().generateName();

		getNameGenerator().registerName(s);

		return s;
	}

	public NameGenerator getNameGenerator() { return d_nameGen; }

	@Override
	public Composite<FlowElement> newGroup(String name) {
		return new FlowElementNode(name);
	}

	@Override
	public String getNewGroupName() {
		return Intl.intl("Flow Element Group");
	}

	static class FlowElementNode extends Composite<FlowElement> {

		public FlowElementNode(String name) {
			super(name);
		}

		@Override
		public String getNewGroupName() {
			return Intl.intl("Flow Element Group");
		}

		@Override
		public Composite<FlowElement> newGroup(String name) {
			return new FlowElementNode(name);
		}
	}
}
