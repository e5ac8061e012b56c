/*
 * Keeps a measurement statistic tied to a set of surfaces, held in a LinkedIdentityHashSet that
 * the constructor, deserialization and setSurfaces fill. Equality and hashing add the surface set
 * to the parent's fields. The quantity filter limits choices to SOLID quantities. Dependency
 * snapshots and replacement tasks treat the surfaces as dependencies of the statistic.
 */
package eltabex.domain.output;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Collection;
import java.util.Collections;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;

import javax.vecmath.Point3d;

import eltabex.domain.IPyroObject;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.dependencies.DLink;
import eltabex.domain.dependencies.DepList;
import eltabex.domain.quantity.IQuantity;
import eltabex.domain.quantity.Quantity;
import eltabex.domain.quantity.QuantityType;
import eltabex.domain.quantity.QuantityUtil;
import eltabex.domain.tasks.SetReplacementTask;
import eltabex.util.Util;

import melvotra.geometry.objs.AABoxGeom;
import melvotra.geometry.objs.IGeom;
import melvotra.util.LinkedIdentityHashSet;
import melvotra.util.Task;
import melvotra.util.theUtil;

/**
 * A region that measures solid quantities over a set of surfaces (see {@link Surface
 * Surface}).
 */
public class SolidMsrStat extends AMsrStat {

	static final long			serialVersionUID	= 1L;

	/**
	 * Declared final, so readObject must use theUtil.assignFinalField to swap in a different set
	 * after default deserialization.
	 */
	private final Set<Surface>	d_surfaces;

	public SolidMsrStat(String name, IQuantity msr) {
		// Default region is the unit box from (0,0,0) to (1,1,1) with no surfaces and no stats.
		this(name, msr, new AABoxGeom(new Point3d(0, 0, 0), new Point3d(1, 1, 1)), Collections.EMPTY_LIST, Collections.EMPTY_LIST);
	}

	public SolidMsrStat(String name, IQuantity msr, IGeom geom, Collection<Surface> surfs, Collection<Long> stats) {
		super(name, msr, stats, geom);
		// Wraps the given surfaces in a fresh set owned by this statistic, which setSurfaces later
		// edits in place.
		d_surfaces = new LinkedIdentityHashSet<>(surfs);
	}
	
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException{
		in.defaultReadObject();
		// Older streams may hold a different set type; replace it with an identity set
		if(!(d_surfaces instanceof LinkedIdentityHashSet)){
			try {
				// Reflection is needed because the field is final; a failure is only printed,
				// leaving the deserialized set in place.
				theUtil.assignFinalField(this, SolidMsrStat.class, "d_surfaces", 
						new LinkedIdentityHashSet<>(d_surfaces));
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}
		
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		result = prime * result + Objects.hash(d_surfaces);
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) return true;
		if (obj == null || !super.equals(obj)) return false;
		if (getClass() != obj.getClass()) return false;
		SolidMsrStat other = (SolidMsrStat) obj;
		// Surfaces must match both by the identity comparison in Util and by the sets' own equals,
		// after the parent's fields have already matched.
		return Util.identitySetsEqual(((SolidMsrStat)obj).d_surfaces, this.d_surfaces)
				&& Objects.equals(d_surfaces, other.d_surfaces);
	}

	@Override
	public Predicate<Quantity> getQuantityFilter() {
		// Lets through only quantities of type SOLID.
		return new QuantityUtil.TypeFilter(1L, QuantityType.SOLID);
	}

	/**
	 * Returns an unmodifiable view of the surfaces that will be measured by this statistic
	 * @return An unmodifiable view of the surfaces that will be measured by this statistic
	 */
	public Set<Surface> getSurfaces() {
		return Collections.unmodifiableSet(d_surfaces);
	}

	public void setSurfaces(Collection<Surface> surfs) {
		// Clearing first makes this a replace, not a merge; changedEvt fires once, after the new
		// contents are in.
		d_surfaces.clear();
		d_surfaces.addAll(surfs);
		this.changedEvt();
	}

	@Override
	public void takeDepSnapshot(DepList deps) {
		super.takeDepSnapshot(deps);
		// Records the surfaces as a weak dependency on top of the links the parent adds.
		deps.add(DLink.WEAK, d_surfaces);
	}

	@Override
	public <T extends IPyroObject> void removeInvalidReplacements(T old, Set<T> objs) {
		super.removeInvalidReplacements(old, objs);
	}

	@Override
	public Task taskReplaceDep(IPyroObject old, IPyroObject replacement) {
		// Surface replacements are handled here by swapping the entry in d_surfaces; any other
		// dependency goes to the parent.
		if(old instanceof Surface){
			return new SetReplacementTask<>(this, d_surfaces, old, replacement);
		}else{
			return super.taskReplaceDep(old, replacement);
		}
	}

}
