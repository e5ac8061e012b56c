package eltabex.domain.geom;

import java.awt.Color;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

import eltabex.domain.ExSpec;
import eltabex.domain.IPyroObject;
import eltabex.domain.dependencies.DLink;
import eltabex.domain.dependencies.DepList;
import eltabex.domain.tasks.AReplaceRefTask;
import eltabex.util.Util;

import melvotra.geometry.objs.node.IGeomNode;
import melvotra.scene3d.geom.DisplayGeom;
import melvotra.scene3d.geom.IDisplayProps;
import melvotra.units.UnitDouble;
import melvotra.util.LinkedIdentityHashMap;
import melvotra.util.Task;

/**
 * A region whose gas starts with other conditions than the ambient ones (temperature, species mass
 * fractions), written as an INIT record.
 */
public class InitRegion extends AGeomFDSObject
{
	private static final long serialVersionUID = 1L;

	/** The color of a region that has none. */
	public static final Color DEF_COLOR = new Color(255, 128, 0, 96);

	private UnitDouble d_temperature;
	private Map<ExSpec, Double> d_massFracs = Collections.emptyMap();

	public InitRegion(String name, IGeomNode geom)
	{
		super(name, geom, "INIT");
	}

	@Override
	public InitRegion clone()
	{
		return (InitRegion) super.clone();
	}

	/** The initial temperature, null for the ambient one. */
	public UnitDouble getTemperature()
	{
		return d_temperature;
	}

	public void setTemperature(UnitDouble temperature)
	{
		d_temperature = temperature;
		changedEvt();
	}

	/** Species to initial mass fraction (unmodifiable; empty for the ambient composition). */
	public Map<ExSpec, Double> getMassFractions()
	{
		return Collections.unmodifiableMap(d_massFracs);
	}

	public void setMassFractions(Map<ExSpec, Double> massFracs)
	{
		d_massFracs = new LinkedIdentityHashMap<>(massFracs);
		changedEvt();
	}

	@Override
	public DisplayGeom getDisplayGeom(IDisplayProps props)
	{
		return new DisplayGeom(getGeom(), FDSUtil.newColorProps(getColors(), DEF_COLOR));
	}

	@Override
	public void takeDepSnapshot(DepList deps)
	{
		super.takeDepSnapshot(deps);
		deps.add(DLink.WEAK, d_massFracs);
	}

	@Override
	public <T extends IPyroObject> void removeInvalidReplacements(T old, Set<T> objs)
	{
		super.removeInvalidReplacements(old, objs);
		if (old instanceof ExSpec)
		{
			Util.keepIfNullOr(objs, ExSpec.class);
		}
	}

	/** A species replaced by none is taken out of the initial composition. */
	@Override
	public Task taskReplaceDep(IPyroObject old, IPyroObject replacement)
	{
		if (!(old instanceof ExSpec) || !d_massFracs.containsKey(old))
		{
			return super.taskReplaceDep(old, replacement);
		}
		Map<ExSpec, Double> fracs = new LinkedIdentityHashMap<>();
		d_massFracs.forEach((spec, frac) ->
		{
			ExSpec key = spec == old ? (ExSpec) replacement : spec;
			if (key != null)
			{
				fracs.merge(key, frac, Double::sum);
			}
		});
		return new AReplaceRefTask<Map<ExSpec, Double>>(d_massFracs, fracs)
		{
			@Override
			protected void set(Map<ExSpec, Double> obj)
			{
				setMassFractions(obj);
			}
		};
	}
}
