/*
 * Describes a solid surface as an ordered list of layers plus a burn-away flag. Each layer maps
 * materials to mass fractions. For dependency tracking, takeDepSnapshot adds each layer's material
 * map as a weak link. removeInvalidReplacements limits which objects may replace a material, and
 * taskReplaceDep builds the new layers first and then swaps them in with an undoable task.
 */
package eltabex.domain.boundcond.surf;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import eltabex.domain.IPyroObject;
import eltabex.domain.boundcond.mat.Material;
import eltabex.domain.dependencies.DLink;
import eltabex.domain.dependencies.DepList;
import eltabex.domain.dependencies.IDirectDependent;
import eltabex.util.Util;

import melvotra.units.UnitDouble;
import melvotra.util.AUndoableTask;
import melvotra.util.EmptyTask;
import melvotra.util.LinkedIdentityHashMap;
import melvotra.util.Task;

/**
 * A solid surface made of layers of materials (FDS MATL_ID, THICKNESS), front layer first, that may burn away
 * (BURN_AWAY) once its material is consumed. The layers refer to the model's materials.
 */
public final class LayeredSurfDesc implements ISurfDesc, IDirectDependent
{
	private static final long serialVersionUID = 1L;

	/** One layer: its thickness and the mass fractions of its materials. Immutable. */
	public static final class Layer implements Serializable
	{
		private static final long serialVersionUID = 1L;

		public final UnitDouble thickness;
		private final Map<Material, Double> d_fractions;

		public Layer(UnitDouble thickness, Map<Material, Double> fractions)
		{
			this.thickness = thickness;
			d_fractions = new LinkedIdentityHashMap<>(fractions);
		}

		/** Material to mass fraction (unmodifiable). */
		public Map<Material, Double> getFractions()
		{
			return Collections.unmodifiableMap(d_fractions);
		}

		@Override
		public boolean equals(Object obj)
		{
			return obj instanceof Layer l && Objects.equals(l.thickness, thickness) && Util.isObjMapEqual(l.d_fractions, d_fractions);
		}

		@Override
		public int hashCode()
		{
			// The hash uses only the thickness and the number of materials, not the fractions
			// themselves.
			return Objects.hashCode(thickness) + d_fractions.size();
		}
	}

	private List<Layer> d_layers;
	public final boolean d_burnAway;

	public LayeredSurfDesc(List<Layer> layers, boolean burnAway)
	{
		// List.copyOf gives an unmodifiable list and throws on a null layer, so getLayers can hand
		// the list out directly.
		d_layers = List.copyOf(layers);
		d_burnAway = burnAway;
	}

	public List<Layer> getLayers()
	{
		return d_layers;
	}

	@Override
	public boolean equals(Object obj)
	{
		return obj instanceof LayeredSurfDesc desc && desc.d_layers.equals(d_layers) && desc.d_burnAway == d_burnAway;
	}

	@Override
	public int hashCode()
	{
		return d_layers.hashCode() * 2 + (d_burnAway ? 1 : 0);
	}

	@Override
	public void takeDepSnapshot(DepList deps)
	{
		for (Layer layer : d_layers)
		{
			deps.add(DLink.WEAK, layer.d_fractions);
		}
	}

	@Override
	public <T extends IPyroObject> void removeInvalidReplacements(T old, Set<T> objs)
	{
		// Candidates are filtered only when the replaced object is a material; for any other
		// object the set is left as it is.
		if (old instanceof Material)
		{
			Util.keepIfNullOr(objs, Material.class);
		}
	}

	/** Makes the layers use the replacement instead of the material; a material replaced by none is left out. */
	@Override
	public Task taskReplaceDep(IPyroObject old, IPyroObject replacement)
	{
		if (!(old instanceof Material))
		{
			return EmptyTask.INSTANCE;
		}
		// The new layers are built now, before the task runs, so run and undo only swap lists.
		List<Layer> layers = new ArrayList<>();
		for (Layer layer : d_layers)
		{
			Map<Material, Double> fracs = new LinkedIdentityHashMap<>();
			layer.d_fractions.forEach((mat, frac) ->
			{
				Material key = mat == old ? (Material) replacement : mat;
				// A null replacement drops that material's entry, so the layer's fractions then
				// sum to less than before.
				if (key != null)
				{
					// Merging adds up fractions. If a layer holds A at 0.3 and B at 0.7 and A is
					// replaced by B, the new layer holds B at 1.0.
					fracs.merge(key, frac, Double::sum);
				}
			});
			layers.add(new Layer(layer.thickness, fracs));
		}
		return new AUndoableTask()
		{
			private List<Layer> d_old;

			@Override
			public void run()
			{
				// The current list is kept before the rebuilt layers are installed, so undo can
				// restore it.
				d_old = d_layers;
				d_layers = List.copyOf(layers);
			}

			@Override
			public void undo()
			{
				d_layers = d_old;
			}
		};
	}

	@Override
	public Task taskUpdateDep(IPyroObject dep, Collection<Object> changes)
	{
		// A change inside a dependency needs no update here; an empty task is returned.
		return EmptyTask.INSTANCE;
	}
}
