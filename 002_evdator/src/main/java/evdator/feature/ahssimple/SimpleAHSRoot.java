/*
 * Holds the tree of air handling systems and makes sure a global default system exists after
 * construction and after clear. Each added element's name is registered with a name generator,
 * which supplies the suggested names for new systems. Restoring from another root takes over that
 * root's generator. getDefault picks the system marked with a default type, falling back to the
 * first one.
 */
package evdator.feature.ahssimple;

import java.util.Collection;
import java.util.function.Function;

import melvotra.util.NameGenerator;

import evdator.Intl;
import evdator.data.Composite;
import evdator.data.ICompElement;

public class SimpleAHSRoot extends Composite<SimpleAHS> {

	static final long serialVersionUID = 1L;

	/**
	 * Each constant builds one default system and passes itself in as that system's type; GLOBAL
	 * names its system '<global>'.
	 */
	public enum Default {
		GLOBAL(
				(type) -> {
					SimpleAHS global = new SimpleAHS("<global>", type);
					return global;
				});

		public final Function<Default, SimpleAHS> create;

		Default(Function<Default, SimpleAHS> create) {
			this.create = create;
		}
	}
	private NameGenerator d_nameGen = new NameGenerator(Intl.intl("SimpleAHS"));

	public SimpleAHSRoot() {
		super(Intl.intl("Air Handling Systems"));
		addDefaults();
	}

	public String getSuggestedName() {
		return d_nameGen.generateName();
	}

	@Override
	public void restoreFrom(Object obj) {
		super.restoreFrom(obj);
		if (!(obj instanceof SimpleAHSRoot))
			return;

		SimpleAHSRoot root = (SimpleAHSRoot) obj;
		// Takes the other root's generator after the base restore, so its registered names carry
		// over.
		d_nameGen = root.d_nameGen;
	}

	@Override
	public Composite<SimpleAHS> newGroup(String name) {
		return new SimpleAHSNode(name);
	}

	@Override
	public void clear() {
		super.clear();
		// Resets the generator before re-adding the defaults, so afterwards only the default names
		// are registered.
		d_nameGen.reset();
		addDefaults();
	}

	@Override
	public void add(ICompElement obj) {
		super.add(obj);
		d_nameGen.registerName(obj.getName());
	}

	private void addDefaults() {
		pauseUpdates();
		for (Default def : Default.values()) {
			// Goes through this class's add, so the default names are registered with the
			// generator as well.
			this.add(def.create.apply(def));
		}
		resumeUpdates();
	}

	/**
	 * Returns the first system whose DEFAULT_TYPE is set, or else the first system in the
	 * collection's iteration order; an empty collection hits the assertion and returns null.
	 */
	public SimpleAHS getDefault(Collection<SimpleAHS> systems) {
		SimpleAHS defSystem = systems
				.stream()
				.filter(e -> e.get(SimpleAHS.DEFAULT_TYPE) != null)
				.findFirst().orElse(null);

		if (defSystem != null)
			return defSystem;

		// if we don't have a global use whatever was first
		if (systems.size() > 0)
			return systems.iterator().next();

		// we should never reach this
		// as there should always be a global
		assert (false);
		return null;
	}
	public SimpleAHS getDefault() {
		return getDefault(getDeepMembers(SimpleAHS.class));
	}

	// =============================================================================
	// SimpleAHSNode
	// =============================================================================
	static class SimpleAHSNode extends Composite<SimpleAHS> {

		public SimpleAHSNode(String name) {
			super(name);
		}

		/**
		 * Groups created inside a group are again SimpleAHSNode, the same type the root's newGroup
		 * creates.
		 */
		@Override
		public Composite<SimpleAHS> newGroup(String name) {
			return new SimpleAHSNode(name);
		}

		@Override
		public String getNewGroupName() {
			return Intl.intl("Air Handling System Group");
		}
	}
}
